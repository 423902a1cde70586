/*
 * Runs the main screen of a music app: a libGDX note editor is embedded in a layout of Android
 * widgets, and every widget, dialog and MIDI device reports back to this activity, which applies
 * the change to the shared SoundEngine singleton and its static editingTrack and
 * keyboardInstrument. onCreate sets up resources, the engine, views and dialogs, restores saved
 * settings, and starts autosave and MIDI input. It then loads a project only after the agreement
 * and storage-permission gates pass, using a worker thread that posts view updates back to the UI
 * thread. Engine, editor and decoder callbacks send small message codes to UiHandler, which
 * applies them on the main looper. shutdownApp saves settings, stops the timer, the MIDI input and
 * the engine, then finishes.
 */
package com.solderia.bandone;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.BandOneApi;
import app.dialog.AgreementDialog;
import app.dialog.ImportPopup;
import app.dialog.MixerDialog;
import app.dialog.OptionDialog;
import app.dialog.PermissionDialog;
import app.dialog.PopupMenu;
import app.dialog.ProDialog;
import app.dialog.ServiceDialog;
import app.dialog.TempoDialog;
import gfx.EncodedImage;
import gfx.RgbaColor;
import storage.ProjectStorage;
import storage.StoragePaths;
import app.util.FileUtils;
import app.util.PrefsManager;
import util.TextRenderHost;
import util.TextStyle;
import app.util.ToastHelper;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.umeng.analytics.MobclickAgent;
import com.solderia.bandone.engine.Drum;
import com.solderia.bandone.engine.DrumChannel;
import com.solderia.bandone.engine.Instrument;
import com.solderia.bandone.engine.Note;
import com.solderia.bandone.engine.SoundEngine;
import com.solderia.bandone.engine.Track;
import com.solderia.bandone.midi.MidiEventAdapter;
import com.solderia.bandone.midi.MidiFile;
import com.solderia.bandone.midi.MidiFileException;
import com.solderia.bandone.midi.NoteEvent;
import com.solderia.bandone.midi.MidiTrack;
import com.solderia.bandone.view.DrumChannelList;
import com.solderia.bandone.view.KeyboardView;
import com.solderia.bandone.view.SequencerView;
import com.solderia.bandone.view.SideKeyboardView;
import com.solderia.bandone.widget.Button;
import com.solderia.bandone.widget.KeyboardSlider;
import com.solderia.bandone.widget.Knob;
import com.solderia.bandone.widget.Slider;
import com.solderia.bandone.widget.VerticalScroller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements every listener interface itself, so each widget, dialog and device registers this
 * same object. Callbacks that several sources share, such as onButtonClick, onToggle and
 * onValueChanged, tell the sources apart by comparing the sender with the fields below.
 */
public class MainActivity extends AndroidApplication implements TextRenderHost.TextRenderListener, NoteEditor.EditorListener,
        SideKeyboardView.KeyListener, KeyboardView.KeyboardKeyListener,
        Knob.KnobListener, KeyboardSlider.SliderListener, Button.ButtonListener,
        SequencerView.SequencerCallback, DrumChannelList.DrumChannelCallback,
        SoundEngine.EngineListener, MidiEventAdapter.MidiEventListener,
        PopupMenu.MenuListener, AgreementDialog.AgreementListener, ServiceDialog.ServiceListener,
        PermissionDialog.PermissionListener, ProDialog.ProListener, OptionDialog.OptionListener,
        ImportPopup.FileSelectListener, TempoDialog.TempoListener
{
    // 基本界面
    private View mainControlBar;
    private View editorControlBar;
    private View editorLayout;
    private View sideViewLayout;
    private View velocityLayout;
    private View mainKeyboardBar;
    private View subKeyboardBar;
    private View instrumentLayout;
    private View fxLayout;

    private View rootView;
    private Button menuButton;
    private Button sequencerButton;
    private Button instrumentButton;
    private Button fxButton;
    private Button fullModeButton;
    private Button trackFxButton;
    private Button metronomeButton;
    private Button dualModeButton;
    private Button recordButton;
    private Button backButton;
    private Button boxSelectButton;
    private Button multiSelectButton;
    private Button allSelectButton;
    private Button copyButton;
    private Button deleteButton;
    private Button moreButton;
    private Button tripletButton;
    private Button snapGridButton;
    private Button mainKeyboardLeftButton;
    private Button mainKeyboardRightButton;
    /**
     * The libGDX listener that draws the note editor inside kernelView. It is driven by numeric
     * commands through sendCommand, and it calls back through EditorListener and renderText.
     */
    private NoteEditor engineView;
    private Button mainKeyboardPlusButton;
    private Button mainKeyboardMinusButton;
    private Button subKeyboardLeftButton;
    private Button subKeyboardRightButton;
    private Button subKeyboardPlusButton;
    private Button subKeyboardMinusButton;
    private Slider velocitySlider;
    private TextView velocityLabel;
    private TextView instrumentLabel;
    private SideKeyboardView sideKeyboardView;
    private DrumChannelList drumChannelList;
    private VerticalScroller sideViewScroller;

    private KeyboardView mainKeyboardView;
    private KeyboardView subKeyboardView;
    private KeyboardSlider mainKeyboardSlider;
    private KeyboardSlider subKeyboardSlider;

    private SequencerView sequencerView;

    private Button loadInstrumentButton;
    private Button fxLeftButton;
    private Button fxRightButton;
    private Button fxStateButton;
    private Knob instrumentGainKnob;
    private Knob instrumentAttackKnob;
    private Knob instrumentDecayKnob;
    private Knob instrumentSustainKnob;
    private Knob instrumentReleaseKnob;
    private Knob fxKnob1;
    private Knob fxKnob2;
    private Knob fxKnob3;
    private Knob fxKnob4;
    private Knob beatIndicator;

    /**
     * A single non-cancelable dialog shared by every long task. showProgress replaces the message
     * of a dialog that is already open, and hideProgress dismisses it whichever task started it.
     */
    private ProgressDialog progressDialog;
    private OptionDialog optionDialog;
    private MixerDialog mixerDialog;
    private TempoDialog tempoDialog;
    /**
     * One popup serves three file types. The type passed to showForType decides which branch of
     * onFileSelected runs, and the popup stays open until that branch dismisses it.
     */
    private ImportPopup fileChooser;
    private ServiceDialog serviceDialog;
    private PermissionDialog permissionDialog;
    private ProDialog proDialog;
    private AgreementDialog agreementDialog;
    private PopupMenu menuDialog;

    private ToastHelper toast;

    // 设置
    private int appVersionCode;
    /**
     * Holds the drum sample's file name relative to StoragePaths.drumDir. onFileSelected sets it,
     * either directly or after decoding, and applyEditingChannel then loads it into
     * SoundEngine.editingChannel.
     */
    private String pendingAudioFile;

    // 自动保存
    private AutoSaveHandler autoSaveHandler;
    /**
     * Runs on its own thread and is cancelled in shutdownApp. Its ticks reach the activity only
     * through autoSaveHandler.
     */
    private Timer autoSaveTimer;

    // 外部输入
    private MidiEventAdapter midiInput;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before the engine is initialized, because this activity is handed to
        // SoundEngine.initialize as its listener and the engine callbacks post to uiHandler.
        uiHandler = new UiHandler(this);
        toast = new ToastHelper(this);

        // 初始化资源
        initResources();

        // 初始化声音引擎
        SoundEngine.instance().initialize(getAssets(), this);

        // 初始化布局
        setContentView(R.layout.activity_main);
        // Keeps the screen on while the activity is shown, and lets the hardware volume keys
        // control the music stream the engine plays on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Needs the NoteEditor static sizes that initResources sets, and the kernelView frame from
        // the layout set just above.
        initKernelView();

        // bindViews must come before initHelpers, because ImportPopup is anchored on rootView and
        // PopupMenu on menuButton, and both are looked up here.
        bindViews();
        initHelpers();

        // 环境恢复
        restoreSettings();

        // 打开自动保存
        startAutoSaveTimer();

        // 打开外部输入
        midiInput = new MidiEventAdapter(this);
        // The listener is set before start, so device events from the moment input starts already
        // reach onDeviceAttached and onNoteOn.
        midiInput.setListener(this);
        midiInput.start();

        // Startup gates, in order: the agreement after a version change, then the storage
        // permission. The project is only loaded once both have passed, possibly later from
        // onChoice or onRequestPermissionsResult.
        if (checkAppUpgrade())
        {
            agreementDialog.show();
        }
        else if (hasStoragePermission())
        {
            loadInitialProject();
        }
        else
        {
            permissionDialog.show();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop()
    {
        // Every track is stopped and the sequencer is redrawn before the activity stops.
        for (Track track : SoundEngine.instance().tracks)
        {
            track.setState(Track.STATE_STOPPED);
        }
        sequencerView.refresh();
        super.onStop();
    }

    /**
     * Runs all of startup storage work on a new thread. It sets up storage paths, refreshes the
     * stored "ctft" flag for a logged-in id, installs pro sounds once, picks the project name, and
     * loads that project. Dialogs, toasts and view refreshes are posted to the UI thread. It is
     * called from onCreate, onRequestPermissionsResult and onChoice, and only after both startup
     * gates have passed.
     */
    private void loadInitialProject()
    {
        // 调整路径
        new Thread()
        {
            @Override
            public void run()
            {
                // Must run first, because every later path, such as instrumentDir, drumDir and
                // projectDir, comes from StoragePaths.
                StoragePaths.init(MainActivity.this);
                // An id above zero counts as logged in. The default of -1 skips the server query
                // entirely.
                int id = PrefsManager.getInstance().getInt("id", -1);
                if (id > 0)
                {
                    showProgressAsync(R.string.configuring);
                    int isPro = BandOneApi.getUserVip(id);
                    // A negative result leaves the stored flag as it was. A result of 1 sets
                    // "ctft", and 0 clears it.
                    if (isPro >= 0)
                    {
                        PrefsManager.getInstance().edit();
                        PrefsManager.getInstance().putBoolean("ctft", isPro == 1);
                        PrefsManager.getInstance().commit();
                    }
                    hideProgress();
                }

                if (PrefsManager.getInstance().getBoolean("ctft", false))
                {
                    // The "verified" flag is written right after the pro assets are copied. This
                    // makes the copy and the temp.bop recovery run only on the first start with
                    // "ctft" on.
                    if (!PrefsManager.getInstance().getBoolean("verified", false))
                    {
                        // 安装音色
                        showProgressAsync(R.string.install_pro_sound);
                        FileUtils.copyAsset(getAssets(), "Instrument", StoragePaths.instrumentDir);
                        FileUtils.copyAsset(getAssets(), "DrumSound", StoragePaths.drumDir);
                        hideProgress();
                        PrefsManager.getInstance().edit();
                        PrefsManager.getInstance().putBoolean("verified", true);
                        PrefsManager.getInstance().commit();

                        // 恢复已保存的工程
                        if (new File(StoragePaths.projectDir + "temp.bop").exists())
                        {
                            // onBuyPro saves the project as "temp" before leaving. The first start
                            // with the pro flag on copies that file under a fixed project name and
                            // opens it. Because projectName is now set, the branch below deletes
                            // temp.bop.
                            FileUtils.copyFile(StoragePaths.projectDir + "temp.bop", StoragePaths.projectDir + "临时工程.bop");
                            projectName = "临时工程";
                        }
                    }
                }

                // 读取新建的工程
                if (projectName == null)
                {
                    // The order of precedence is: an explicit "projectName" intent extra, reduced
                    // by FileUtils.getFileName; then, unless the "newProject" extra is true, the
                    // "lastProject" preference. When "newProject" is true, projectName stays null
                    // and nothing is loaded.
                    projectName = getIntent().getStringExtra("projectName");
                    if (projectName == null)
                    {
                        if (!getIntent().getBooleanExtra("newProject", false))
                        {
                            // 获取上次打开的工程
                            String lastProject = PrefsManager.getInstance().getString("lastProject", null);
                            // "lastProject" is written only after a successful load or save. A
                            // null value is therefore treated as the first run: free instruments,
                            // drum sounds and the demo project are copied, and the demo is opened.
                            if (lastProject == null)
                            {
                                // 首次安装免费音色
                                showProgressAsync(R.string.install_basic_sound);
                                FileUtils.copyAsset(getAssets(), "Free Instrument", StoragePaths.instrumentDir);
                                FileUtils.copyAsset(getAssets(), "Free DrumSound", StoragePaths.drumDir);
                                FileUtils.copyAsset(getAssets(), "Demo Project", StoragePaths.projectDir);
                                hideProgress();
                                projectName = "示例工程-1";
                            } else
                            {
                                projectName = lastProject;
                            }
                        }
                    }
                    else
                    {
                        projectName = FileUtils.getFileName(projectName, true, true);
                    }
                } else
                {
                    // This branch runs when projectName was already set, for example by the temp
                    // recovery above, so the copied temp.bop is removed.
                    FileUtils.deleteFile(StoragePaths.projectDir + "temp.bop");
                }

                // 不是新工程，读取
                if (projectName != null)
                {
                    showProgressAsync(R.string.loading_project);
                    // The project is loaded on this worker thread. "lastProject" is updated only
                    // when the load succeeds, so a failed name is not stored for the next start.
                    if (ProjectStorage.load(projectName))
                    {
                        showToastResource(R.string.load_success);
                        PrefsManager.getInstance().edit();
                        PrefsManager.getInstance().putString("lastProject", projectName);
                        PrefsManager.getInstance().commit();

                        // View refreshes have to run on the UI thread, so the sequencer labels and
                        // both panels are refreshed through runOnUiThread.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                sequencerView.updateLabels();
                                refreshFxPanel();
                                refreshInstrumentPanel();
                            }
                        });
                    } else
                    {
                        showToastResource(R.string.load_failed);
                    }
                }
                // Reached whether or not a project was loaded, so every path through this thread
                // ends with the progress dialog closed.
                hideProgress();
            }
        }.start();
    }

    // 结束应用
    private void shutdownApp()
    {
        // Settings are saved first, while the views still report their state. The autosave timer
        // and the MIDI input stop before the engine is released. finish() only asks the activity
        // to close, so callers such as onBuyPro can still start another activity afterwards.
        saveSettings();

        autoSaveTimer.cancel();

        midiInput.stop();

        // 清理声音资源
        SoundEngine.instance().releaseEngine();

        // 退出应用
        finish();
    }

    // 每1分钟自动保存
    private void startAutoSaveTimer()
    {
        // A TimerTask runs on the timer thread, so it only posts message 1 to autoSaveHandler.
        // That handler is created here on the main thread and starts a save thread. The first tick
        // comes after 60 s, then one every 60 s until shutdownApp cancels the timer.
        autoSaveHandler = new AutoSaveHandler(this);
        autoSaveTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                autoSaveHandler.sendEmptyMessage(1);
            }
        };
        autoSaveTimer.schedule(task, 60000L, 60000L);
    }

    private boolean checkAppUpgrade()
    {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        try
        {
            // If NameNotFoundException is thrown, appVersionCode stays 0 and the method returns
            // false, so no agreement is shown. On a fresh install the stored code defaults to 0,
            // so any nonzero versionCode makes it count as changed.
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            appVersionCode = packageInfo.versionCode;
            int lastCode = PrefsManager.getInstance().getInt("versionCode", 0);
            // This returns true only when the version changed and the "ctft" flag is off. Pro
            // users get the new versionCode stored silently. For others it is only stored when the
            // agreement is accepted (onChoice action 3), so the agreement reappears on
            // every start until then.
            if (appVersionCode != lastCode)
            {
                if (PrefsManager.getInstance().getBoolean("ctft", false))
                {
                    PrefsManager.getInstance().edit();
                    PrefsManager.getInstance().putInt("versionCode", appVersionCode);
                    PrefsManager.getInstance().commit();
                }
                else
                {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fills the static fields of AppConfig and NoteEditor that the editor and widgets read. It
     * runs before initKernelView and bindViews. The three editor mode flags are reset on every
     * create because statics keep their values across activity instances in the same process.
     */
    private void initResources()
    {
        // 获取字符串
        AppConfig.density = getResources().getDisplayMetrics().density;
        AppConfig.screenWidth = getResources().getDisplayMetrics().widthPixels;
        AppConfig.resultTexts = getResources().getStringArray(R.array.result);

        // 获取尺寸
        NoteEditor.rulerHeight = getResources().getDimensionPixelSize(R.dimen.ruler_height);
        NoteEditor.sideKeyHeight = getResources().getDimensionPixelSize(R.dimen.sidekey_height);
        NoteEditor.sideButtonHeight = getResources().getDimensionPixelSize(R.dimen.sidebutton_height);
        NoteEditor.lineThin = getResources().getDimensionPixelSize(R.dimen.line_thin);
        NoteEditor.lineNormal = getResources().getDimensionPixelSize(R.dimen.line_normal);
        NoteEditor.lineBold = getResources().getDimensionPixelSize(R.dimen.line_bold);
        NoteEditor.tripletEnabled = false;
        NoteEditor.boxSelectEnabled = false;
        NoteEditor.multiSelectEnabled = false;
        NoteEditor.sideKeyPadding = AppConfig.dpToPx(20);
    }

    /**
     * Creates each dialog once and registers this activity as its listener, except MixerDialog,
     * which gets none. The progress dialog is non-cancelable, so the back key cannot close it
     * while a worker task is running.
     */
    private void initHelpers()
    {
        // 等待关闭的对话框
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        // 权限申请
        permissionDialog = new PermissionDialog(this);
        permissionDialog.setListener(this);

        // 选项
        optionDialog = new OptionDialog(this);
        optionDialog.setListener(this);

        // 打拍子
        tempoDialog = new TempoDialog(this);
        tempoDialog.setListener(this);

        // 选择音色文件
        fileChooser = new ImportPopup(this, rootView);
        fileChooser.setListener(this);

        // 客服
        serviceDialog = new ServiceDialog(this);
        serviceDialog.setListener(this);

        // 专业版提示
        proDialog = new ProDialog(this);
        proDialog.setListener(this);

        mixerDialog = new MixerDialog(this);

        // 协议
        agreementDialog = new AgreementDialog(this);
        agreementDialog.setListener(this);

        // 菜单
        menuDialog = new PopupMenu(this, menuButton);
        menuDialog.setListener(this);
    }

    /**
     * initializeForView is the libGDX Android backend call that returns a view running
     * NoteEditor's render loop. That view is added to the kernelView frame. Accelerometer and
     * gyroscope input are switched off in the config.
     */
    private void initKernelView()
    {
        engineView = new NoteEditor();
        engineView.setListener(this);
        engineView.setTextRenderListener(this);

        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useAccelerometer = false;
        config.useGyroscope = false;
        View editorView = initializeForView(engineView, config);
        FrameLayout kernelView = findViewById(R.id.kernelView);
        kernelView.addView(editorView);
    }

    /**
     * Looks up every widget and registers this activity as its listener. trackFxButton is fixed as
     * checked and cannot be clicked; setMode only shows it as a marker when the FX panel edits a
     * track. beatIndicator cannot be turned by the user, but its listener still receives release
     * events, which open the tempo dialog.
     */
    private void bindViews()
    {
        mainControlBar = findViewById(R.id.mainControlBar);
        editorControlBar = findViewById(R.id.editorControlBar);
        editorLayout = findViewById(R.id.editorLayout);
        sideViewLayout = findViewById(R.id.sideViewLayout);
        velocityLayout = findViewById(R.id.velocityLayout);
        mainKeyboardBar = findViewById(R.id.mainKeyboardBar);
        subKeyboardBar = findViewById(R.id.subKeyboardBar);
        instrumentLayout = findViewById(R.id.instrumentLayout);
        fxLayout = findViewById(R.id.fxLayout);

        rootView = findViewById(R.id.rootView);

        menuButton = findViewById(R.id.menuButton);
        sequencerButton = findViewById(R.id.sequencerButton);
        instrumentButton = findViewById(R.id.instrumentButton);
        fxButton = findViewById(R.id.fxButton);
        fullModeButton = findViewById(R.id.fullModeButton);
        trackFxButton = findViewById(R.id.trackFxButton);
        trackFxButton.setChecked(true);
        trackFxButton.setClickable(false);
        trackFxButton.setInteractable(false);
        metronomeButton = findViewById(R.id.metronomeButton);
        dualModeButton = findViewById(R.id.dualModeButton);
        recordButton = findViewById(R.id.recordButton);
        beatIndicator = findViewById(R.id.beatIndicator);
        beatIndicator.setInteractable(false);
        beatIndicator.setListener(this);

        backButton = findViewById(R.id.backButton);
        boxSelectButton = findViewById(R.id.boxSelectButton);
        multiSelectButton = findViewById(R.id.multiSelectButton);
        allSelectButton = findViewById(R.id.allSelectButton);
        copyButton = findViewById(R.id.copyButton);
        deleteButton = findViewById(R.id.deleteButton);
        moreButton = findViewById(R.id.moreButton);
        tripletButton = findViewById(R.id.tripletButton);
        snapGridButton = findViewById(R.id.snapGridButton);
        mainKeyboardLeftButton = findViewById(R.id.mainKeyboardLeft);
        mainKeyboardRightButton = findViewById(R.id.mainKeyboardRight);
        mainKeyboardPlusButton = findViewById(R.id.mainKeyboardPlus);
        mainKeyboardMinusButton = findViewById(R.id.mainKeyboardMinus);
        subKeyboardLeftButton = findViewById(R.id.subKeyboardLeft);
        subKeyboardRightButton = findViewById(R.id.subKeyboardRight);
        subKeyboardPlusButton = findViewById(R.id.subKeyboardPlus);
        subKeyboardMinusButton = findViewById(R.id.subKeyboardMinus);

        menuButton.setListener(this);
        sequencerButton.setListener(this);
        instrumentButton.setListener(this);
        fxButton.setListener(this);
        fullModeButton.setListener(this);
        trackFxButton.setListener(this);
        metronomeButton.setListener(this);
        dualModeButton.setListener(this);
        recordButton.setListener(this);
        backButton.setListener(this);
        boxSelectButton.setListener(this);
        multiSelectButton.setListener(this);
        allSelectButton.setListener(this);
        copyButton.setListener(this);
        deleteButton.setListener(this);
        moreButton.setListener(this);
        tripletButton.setListener(this);
        snapGridButton.setListener(this);
        mainKeyboardLeftButton.setListener(this);
        mainKeyboardRightButton.setListener(this);
        mainKeyboardPlusButton.setListener(this);
        mainKeyboardMinusButton.setListener(this);
        subKeyboardLeftButton.setListener(this);
        subKeyboardRightButton.setListener(this);
        subKeyboardPlusButton.setListener(this);
        subKeyboardMinusButton.setListener(this);

        velocityLabel = findViewById(R.id.velocityLabel);
        velocitySlider = findViewById(R.id.velocitySlider);
        velocitySlider.setListener(new Slider.SliderListener()
        {
            @Override
            public void onValueChanged(Slider target, float value)
            {
                // The label shows the slider value times 100, truncated. For example, 0.755 shows
                // as "75". The raw 0..1 value goes to the engine.
                velocityLabel.setText(String.valueOf((int)(100f * value)));
                SoundEngine.instance().setNoteVelocity(value);
            }

            @Override
            public void onTouchReleased(Slider target, float value)
            {

            }
        });

        sideViewScroller = findViewById(R.id.sideViewScroller);
        sideViewScroller.setCallback(new VerticalScroller.ScrollCallback()
        {
            @Override
            public void onScrolled(int scrollY, int extent)
            {
                // The editor reads this static to keep the piano-roll rows in line with the side
                // keys or drum pads as they scroll.
                NoteEditor.sideScrollY = scrollY;
            }
        });
        sideKeyboardView = findViewById(R.id.sideKeyboardView);
        sideKeyboardView.setListener(this);
        drumChannelList = findViewById(R.id.drumChannelList);
        drumChannelList.setCallback(this);

        mainKeyboardView = findViewById(R.id.mainKeyboardView);
        mainKeyboardView.setListener(this);
        subKeyboardView = findViewById(R.id.subKeyboardView);
        subKeyboardView.setListener(this);

        // The overview keyboards only display keys: narrow 6 dp white keys, no key names, and no
        // touch. The sliders below are given the same white-key width.
        KeyboardView mainKeyboardOverview = findViewById(R.id.mainKeyboardOverview);
        mainKeyboardOverview.setWhiteKeyWidth(AppConfig.dpToPx(6));
        mainKeyboardOverview.setShowKeyName(false);
        mainKeyboardOverview.setTouchable(false);

        KeyboardView subKeyboardOverview = findViewById(R.id.subKeyboardOverview);
        subKeyboardOverview.setWhiteKeyWidth(AppConfig.dpToPx(6));
        subKeyboardOverview.setShowKeyName(false);
        subKeyboardOverview.setTouchable(false);

        mainKeyboardSlider = findViewById(R.id.mainKeyboardSlider);
        mainKeyboardSlider.setWhiteKeyWidth(AppConfig.dpToPx(6));
        mainKeyboardSlider.setListener(this);
        subKeyboardSlider = findViewById(R.id.subKeyboardSlider);
        subKeyboardSlider.setWhiteKeyWidth(AppConfig.dpToPx(6));
        subKeyboardSlider.setListener(this);

        sequencerView = findViewById(R.id.sequencerView);
        sequencerView.setCallback(this);

        instrumentLabel = findViewById(R.id.instrumentLabel);
        // Stays at this text until refreshInstrumentPanel writes the keyboard instrument's preset
        // name.
        instrumentLabel.setText(R.string.sound_not_loaded);
        loadInstrumentButton = findViewById(R.id.loadInstrumentButton);
        fxStateButton = findViewById(R.id.fxStateButton);
        fxLeftButton = findViewById(R.id.fxLeftButton);
        fxRightButton = findViewById(R.id.fxRightButton);
        loadInstrumentButton.setListener(this);
        fxStateButton.setListener(this);
        fxLeftButton.setListener(this);
        fxRightButton.setListener(this);

        instrumentGainKnob = findViewById(R.id.instrumentGainKnob);
        instrumentAttackKnob = findViewById(R.id.instrumentAttackKnob);
        instrumentDecayKnob = findViewById(R.id.instrumentDecayKnob);
        instrumentSustainKnob = findViewById(R.id.instrumentSustainKnob);
        instrumentReleaseKnob = findViewById(R.id.instrumentReleaseKnob);
        fxKnob1 = findViewById(R.id.fxKnob1);
        fxKnob2 = findViewById(R.id.fxKnob2);
        fxKnob3 = findViewById(R.id.fxKnob3);
        fxKnob4 = findViewById(R.id.fxKnob4);
        instrumentGainKnob.setListener(this);
        instrumentAttackKnob.setListener(this);
        instrumentDecayKnob.setListener(this);
        instrumentSustainKnob.setListener(this);
        instrumentReleaseKnob.setListener(this);
        fxKnob1.setListener(this);
        fxKnob2.setListener(this);
        fxKnob3.setListener(this);
        fxKnob4.setListener(this);
    }

    /**
     * Switches between the full-screen note editor and the four main panels. Editor mode hides the
     * main controls and gives editorLayout all remaining height. Other modes shrink it to 1 px
     * instead of removing it, so the libGDX view stays in the layout. The mode buttons are then
     * checked or cleared to match.
     */
    private void setMode(int mode)
    {
        this.mode = mode;

        if (this.mode == MODE_EDITOR)
        {
            mainControlBar.setVisibility(View.GONE);
            sequencerView.setVisibility(View.GONE);
            instrumentLayout.setVisibility(View.GONE);
            fxLayout.setVisibility(View.GONE);
            mainKeyboardBar.setVisibility(View.GONE);
            mainKeyboardView.setVisibility(View.GONE);
            subKeyboardBar.setVisibility(View.GONE);
            subKeyboardView.setVisibility(View.GONE);

            editorControlBar.setVisibility(View.VISIBLE);
            sideViewLayout.setVisibility(View.VISIBLE);
            velocityLayout.setVisibility(View.VISIBLE);
            // A height of 0 with weight 1 lets editorLayout take all the space the hidden bars
            // left.
            editorLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

            // The note selection is cleared each time the editor is entered, before the velocity
            // control is refreshed.
            SoundEngine.instance().selectingNotes.clear();

            // 轨道类型：0为乐器，1为鼓
            sideKeyboardView.setVisibility(SoundEngine.editingTrack.trackType == Track.TRACK_TYPE_INSTRUMENT ? View.VISIBLE : View.GONE);
            drumChannelList.setVisibility(SoundEngine.editingTrack.trackType == Track.TRACK_TYPE_DRUM ? View.VISIBLE : View.GONE);
            if (SoundEngine.editingTrack.trackType == Track.TRACK_TYPE_DRUM)
            {
                drumChannelList.rebuild();
            }
            // Both the scroller and the static value are reset, because sideScrollY changes only
            // through the scroll callback.
            sideViewScroller.scrollTo(0, 0);
            NoteEditor.sideScrollY = 0;

            refreshVelocityControl();

            engineView.setEditorMode(true);
        } else
        {
            editorControlBar.setVisibility(View.GONE);
            engineView.setEditorMode(false);
            sideViewLayout.setVisibility(View.GONE);
            velocityLayout.setVisibility(View.GONE);
            // Height 1 with weight 0 keeps the editor view attached at 1 px while the panels below
            // fill the screen.
            editorLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1, 0));

            mainControlBar.setVisibility(View.VISIBLE);
            mainKeyboardBar.setVisibility(View.VISIBLE);
            mainKeyboardView.setVisibility(View.VISIBLE);
            // The sub keyboard follows dualMode rather than the mode, so its visibility is set
            // separately.
            updateDualModeVisibility();

            sequencerView.setVisibility(mode == MODE_SEQUENCER ? View.VISIBLE : View.GONE);
            instrumentLayout.setVisibility(mode == MODE_INSTRUMENT ? View.VISIBLE : View.GONE);
            fxLayout.setVisibility(mode == MODE_FX ? View.VISIBLE : View.GONE);

            if (mode == MODE_INSTRUMENT)
            {
                refreshInstrumentPanel();
            }
            else if (mode == MODE_FX)
            {
                refreshFxPanel();
            }
        }

        // The mode buttons are checked only when the panel is not editing a track. For example,
        // the track menu's FX choice sets useEditingTrack and MODE_FX, which leaves all four
        // buttons unchecked and shows trackFxButton instead.
        sequencerButton.setChecked(mode == MODE_SEQUENCER && !useEditingTrack);
        instrumentButton.setChecked(mode == MODE_INSTRUMENT && !useEditingTrack);
        fxButton.setChecked(mode == MODE_FX && !useEditingTrack);
        fullModeButton.setChecked(mode == MODE_FULL && !useEditingTrack);
        trackFxButton.setVisibility(mode == MODE_FX && useEditingTrack ? View.VISIBLE : View.GONE);

    }

    private void updateDualModeVisibility()
    {
        subKeyboardBar.setVisibility(dualMode ? View.VISIBLE : View.GONE);
        subKeyboardView.setVisibility(dualMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Note velocity is stored from 0 to 1. A selected note with 0.5 sets the slider to 0.5 and the
     * label to "50". With no note selected, the slider goes to 0 and the label to "--".
     */
    private void refreshVelocityControl()
    {
        Note note = SoundEngine.instance().lastSelectedNote();
        if (note != null)
        {
            velocitySlider.setValue(note.velocity);
            int velocity = (int) (note.velocity * 100f);
            velocityLabel.setText(String.valueOf(velocity));
        }
        else
        {
            velocitySlider.setValue(0f);
            velocityLabel.setText("--");
        }
    }

    /**
     * Always reads keyboardInstrument, the instrument played from the on-screen keyboard, whatever
     * track is being edited.
     */
    private void refreshInstrumentPanel()
    {
        Instrument instrument = SoundEngine.instance().keyboardInstrument;
        instrumentLabel.setText(instrument.presetName);
        instrumentGainKnob.setValue(instrument.getGain());
        instrumentAttackKnob.setValue(instrument.getAttack());
        instrumentDecayKnob.setValue(instrument.getDecay());
        instrumentSustainKnob.setValue(instrument.getSustain());
        instrumentReleaseKnob.setValue(instrument.getRelease());
    }

    /**
     * Relabels the four knobs for the current effect and loads their values. Delay, filter and
     * tremolo have three parameters, so fxKnob4 is hidden for them. The values come from
     * editingTrack when useEditingTrack is set, otherwise from keyboardInstrument.
     */
    private void refreshFxPanel()
    {
        if (fxIndex == FX_REVERB)
        {
            fxStateButton.setText(R.string.reverb);
            fxKnob1.setLabelText(R.string.size);
            fxKnob2.setLabelText(R.string.time);
            fxKnob3.setLabelText(R.string.predelay);
            fxKnob4.setLabelText(R.string.mix);
            fxKnob4.setVisibility(View.VISIBLE);
        }
        else if (fxIndex == FX_DELAY)
        {
            fxStateButton.setText(R.string.delay);
            fxKnob1.setLabelText(R.string.time);
            fxKnob2.setLabelText(R.string.feedback);
            fxKnob3.setLabelText(R.string.mix);
            fxKnob4.setVisibility(View.GONE);
        }
        else if (fxIndex == FX_FILTER)
        {
            fxStateButton.setText(R.string.filter);
            fxKnob1.setLabelText(R.string.frequency);
            fxKnob2.setLabelText(R.string.resonance);
            fxKnob3.setLabelText(R.string.drive);
            fxKnob4.setVisibility(View.GONE);
        }
        else if (fxIndex == FX_FLANGER)
        {
            fxStateButton.setText(R.string.flanger);
            fxKnob1.setLabelText(R.string.predelay);
            fxKnob2.setLabelText(R.string.depth);
            fxKnob3.setLabelText(R.string.frequency);
            fxKnob4.setLabelText(R.string.regen);
            fxKnob4.setVisibility(View.VISIBLE);
        }
        else if (fxIndex == FX_TREMOLO)
        {
            fxStateButton.setText(R.string.tremolo);
            fxKnob1.setLabelText(R.string.depth);
            fxKnob2.setLabelText(R.string.frequency);
            fxKnob3.setLabelText(R.string.shape);
            fxKnob4.setVisibility(View.GONE);
        }

        Track track;
        if (useEditingTrack)
        {
            track = SoundEngine.editingTrack;
        }
        else
        {
            track = SoundEngine.instance().keyboardInstrument;
        }

        fxStateButton.setChecked(track.getFxState(fxIndex));
        // Rows of fxParamTable are knobs and columns are effects. For FX_FILTER (2), the second
        // knob reads parameter fxParamTable[1][2] = 8.
        fxKnob1.setValue(track.getFxParam(fxParamTable[0][fxIndex]));
        fxKnob2.setValue(track.getFxParam(fxParamTable[1][fxIndex]));
        fxKnob3.setValue(track.getFxParam(fxParamTable[2][fxIndex]));
        fxKnob4.setValue(track.getFxParam(fxParamTable[3][fxIndex]));
    }

    /**
     * Storage permission is checked at runtime only from Android 6.0 (M). Older versions grant it
     * at install time, so the method returns true.
     */
    private boolean hasStoragePermission()
    {
        // 6.0之前默认具有所有权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else
        {
            return true;
        }
    }

    /**
     * Must run on the UI thread. Worker threads use showProgressAsync, which posts this call.
     */
    public void showProgress(int message)
    {
        progressDialog.setMessage(getString(message));
        progressDialog.show();
    }

    public void hideProgress()
    {
        progressDialog.dismiss();
    }

    /**
     * Posts the toast to the UI thread, so worker threads can report results with this method.
     */
    private void showToastResource(final int resId)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                toast.showLong(resId);
            }
        });
    }

    private void showToast(final String msg)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                toast.showLong(msg);
            }
        });
    }

    /**
     * Lets worker threads open the shared progress dialog through runOnUiThread.
     */
    private void showProgressAsync(final int resId)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showProgress(resId);
            }
        });
    }

    /**
     * Restores the keyboard and mode settings that saveSettings writes. Defaults are 12 white keys
     * per screen, position 0, sequencer mode, dual mode off, metronome off and snap grid on. Each
     * view's offset is taken from its restored slider, and each slider's range is taken from its
     * view once its key count is set.
     */
    private void restoreSettings()
    {
        mainKeyboardView.setWhiteKeysPerScreen(PrefsManager.getInstance().getInt("mkWhiteKeys", 12));
        subKeyboardView.setWhiteKeysPerScreen(PrefsManager.getInstance().getInt("skWhiteKeys", 12));
        mainKeyboardSlider.setPosRatio(PrefsManager.getInstance().getFloat("mkPosRatio", 0f));
        subKeyboardSlider.setPosRatio(PrefsManager.getInstance().getFloat("skPosRatio", 0f));
        mainKeyboardView.setOffsetRatio(mainKeyboardSlider.getPosRatio());
        subKeyboardView.setOffsetRatio(subKeyboardSlider.getPosRatio());
        mainKeyboardSlider.setRangeRatio(mainKeyboardView.getRangeRatio());
        subKeyboardSlider.setRangeRatio(subKeyboardView.getRangeRatio());

        int originalMode = PrefsManager.getInstance().getInt("mode", MODE_SEQUENCER);
        // A saved MODE_EDITOR is replaced by MODE_SEQUENCER, because the editor branch of setMode
        // reads SoundEngine.editingTrack.
        originalMode = originalMode == MODE_EDITOR ? MODE_SEQUENCER : originalMode;
        setMode(originalMode);

        // setMode above already ran updateDualModeVisibility with dualMode still false, so
        // visibility is applied again once the stored value is read.
        dualMode = PrefsManager.getInstance().getBoolean("dualMode", false);
        dualModeButton.setChecked(dualMode);
        updateDualModeVisibility();

        metronomeButton.setChecked(PrefsManager.getInstance().getBoolean("metronomeState", false));
        SoundEngine.setMetronomeState(metronomeButton.isChecked());

        snapGridButton.setChecked(PrefsManager.getInstance().getBoolean("snapGrid", true));
        NoteEditor.snapGrid = snapGridButton.isChecked();
    }

    /**
     * Uses the same keys that restoreSettings reads. The mode is stored as it is, including
     * MODE_EDITOR, which restoreSettings maps back to the sequencer.
     */
    private void saveSettings()
    {
        PrefsManager.getInstance().edit();
        PrefsManager.getInstance().putInt("mkWhiteKeys", mainKeyboardView.getWhiteKeysPerScreen());
        PrefsManager.getInstance().putInt("skWhiteKeys", subKeyboardView.getWhiteKeysPerScreen());
        PrefsManager.getInstance().putFloat("mkPosRatio", mainKeyboardSlider.getPosRatio());
        PrefsManager.getInstance().putFloat("skPosRatio", subKeyboardSlider.getPosRatio());
        PrefsManager.getInstance().putInt("mode", mode);
        PrefsManager.getInstance().putBoolean("dualMode", dualMode);
        PrefsManager.getInstance().putBoolean("metronomeState", metronomeButton.isChecked());
        PrefsManager.getInstance().putBoolean("snapGrid", NoteEditor.snapGrid);
        PrefsManager.getInstance().commit();
    }

    /**
     * Puts the text on the system clipboard under the label "text", then confirms with a toast.
     */
    private void copyToClipboard(String text)
    {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        toast.showLong(R.string.copy_clipboard_success);
    }

    /**
     * Runs the same server check as loadInitialProject, but on request from the service dialog.
     * Without a stored id it only asks the user to log in. The finish toast is shown even when the
     * result is negative and the flag is left unchanged.
     */
    private void refreshProLicense()
    {
        final int id = PrefsManager.getInstance().getInt("id", -1);
        if (id > 0)
        {
            showProgress(R.string.verifying);
            new Thread()
            {
                @Override
                public void run()
                {
                    int isPro = BandOneApi.getUserVip(id);
                    if (isPro >= 0)
                    {
                        PrefsManager.getInstance().edit();
                        PrefsManager.getInstance().putBoolean("ctft", isPro == 1);
                        PrefsManager.getInstance().commit();
                    }
                    hideProgress();
                    showToastResource(R.string.refreshing_pro_finish);
                }
            }.start();
        }
        else
        {
            toast.showLong(R.string.request_login);
        }
    }

    /**
     * Packs 0..1 float channels into an Android ARGB int. For example, alpha 1, red 1, green 0.5
     * and blue 0 give 255<<24 | 255<<16 | 127<<8 | 0, which is 0xFFFF7F00.
     */
    private int colorToInt(RgbaColor color)
    {
        int value = 0;
        value |= (int)(color.alpha * 255f) << 24;
        value |= (int)(color.red * 255f) << 16;
        value |= (int)(color.green * 255f) << 8;
        value |= (int)(color.blue * 255f);
        return value;
    }

    /**
     * Returns a path relative to dir for the engine to load. If src already starts with dir and is
     * longer, the remainder is returned. For example, with dir "D/" and src "D/kick.pcm" it
     * returns "kick.pcm". Otherwise the file is copied into dir under the name
     * FileUtils.getFileName gives, and that name is returned. The test compares strings, so dir
     * needs its trailing separator for the remainder to be a bare name.
     */
    private String resolveProjectFile(String src, String dir)
    {
        if (src.length() > dir.length() && src.substring(0, dir.length()).equals(dir))
        {
            return src.substring(dir.length(), src.length());
        }
        else
        {
            String name = FileUtils.getFileName(src, false, true);
            FileUtils.copyFile(src, dir + name);
            return name;
        }
    }

    /**
     * Loads pendingAudioFile into the current drum channel and plays it once as a preview if it
     * loads. The chooser is closed and the list rebuilt either way. It is called directly for .pcm
     * files, and through UiHandler message 1 after a decode on a worker thread.
     */
    private void applyEditingChannel()
    {
        DrumChannel channel = SoundEngine.editingChannel;
        if (channel.loadSample(pendingAudioFile))
        {
            channel.playSample();
        }
        fileChooser.dismiss();
        drumChannelList.rebuild();
    }

    /**
     * Sends a key to the edited track when useEditingTrack is set, otherwise to the keyboard
     * instrument. On a drum track, keys map to channels from key 60 up. With two channels, key 60
     * plays channel 0, key 61 plays channel 1, and key 62 or key 59 is ignored.
     */
    private void playNote(int key, int velocity)
    {
        if (useEditingTrack)
        {
            if (SoundEngine.editingTrack.trackType == Track.TRACK_TYPE_INSTRUMENT)
            {
                Instrument instrument = (Instrument) SoundEngine.editingTrack;
                instrument.noteOn(key, velocity);
            }
            else if (SoundEngine.editingTrack.trackType == Track.TRACK_TYPE_DRUM)
            {
                Drum drum = (Drum) SoundEngine.editingTrack;
                // 鼓通道从键60开始依次排列
                int index = key - 60;
                if (index >= 0 && index < drum.channels.size())
                {
                    drum.channels.get(index).playSample();
                }
            }
        }
        else
        {
            SoundEngine.instance().keyboardInstrument.noteOn(key, velocity);
        }
    }

    /**
     * Only instruments get a note-off. Drum samples triggered by playNote are not stopped by
     * releasing the key.
     */
    private void releaseNote(int key)
    {
        if (useEditingTrack)
        {
            if (SoundEngine.editingTrack.trackType == Track.TRACK_TYPE_INSTRUMENT)
            {
                Instrument instrument = (Instrument) SoundEngine.editingTrack;
                instrument.noteOff(key);
            }
        }
        else
        {
            SoundEngine.instance().keyboardInstrument.noteOff(key);
        }
    }

    /**
     * Back asks for confirmation first. OK runs the full shutdown, and Cancel leaves everything as
     * it is.
     */
    @Override
    public void onBackPressed()
    {
        new AlertDialog.Builder(this).setTitle(R.string.quit).
                setMessage(R.string.quit_warning).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        shutdownApp();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }

    // /////////////////////////////////////////////////////////////////////////
    // 接口方法
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onGrantRequested()
    {
        // Request code 0 is the only code onRequestPermissionsResult handles.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // On a grant, the permission dialog closes and the project load continues. On a denial,
        // permissionDialog stays open for another try. If the system will no longer show its
        // prompt, for example after "don't ask again", an extra dialog explains why the permission
        // is needed.
        if (requestCode == 0)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                permissionDialog.dismiss();
                toast.showLong(R.string.permission_grant_success);
                loadInitialProject();
            } else
            {
                toast.showShort(R.string.permission_grant_failed);
                // 用户打了不再提醒，或者是手机的问题
                boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (!rationale)
                {
                    new AlertDialog.Builder(this).setTitle(R.string.caution).
                            setMessage(getString(R.string.storage_perm_info)).
                            setPositiveButton(R.string.known, null).create().show();
                }
            }
        }
    }

    /**
     * Handles plain, non-toggle buttons. The editor commands used here are 3 from allSelectButton,
     * 2 from copyButton and 1 from deleteButton; onOptionSelected also sends 0 from the channel
     * menu.
     */
    @Override
    public void onButtonClick(Button sender)
    {
        if (sender == menuButton)
        {
            menuDialog.showBelow();
        } else if (sender == backButton)
        {
            setMode(MODE_SEQUENCER);
        } else if (sender == allSelectButton)
        {
            engineView.sendCommand(3);
        } else if (sender == copyButton)
        {
            engineView.sendCommand(2);
        } else if (sender == deleteButton)
        {
            engineView.sendCommand(1);
        } else if (sender == moreButton)
        {
            optionDialog.showOptions(OptionDialog.MODE_MIDI_FILE);
        } else if (sender == mainKeyboardLeftButton)
        {
            // After each scroll or zoom, the matching slider is set from the keyboard view so the
            // two stay in step. onPositionChanged handles the opposite direction.
            mainKeyboardView.scrollLeft();
            mainKeyboardSlider.setPosRatio(mainKeyboardView.getOffsetRatio());
        } else if (sender == mainKeyboardRightButton)
        {
            mainKeyboardView.scrollRight();
            mainKeyboardSlider.setPosRatio(mainKeyboardView.getOffsetRatio());
        } else if (sender == mainKeyboardPlusButton)
        {
            mainKeyboardView.zoomIn();
            mainKeyboardSlider.setRangeRatio(mainKeyboardView.getRangeRatio());
        } else if (sender == mainKeyboardMinusButton)
        {
            mainKeyboardView.zoomOut();
            mainKeyboardSlider.setRangeRatio(mainKeyboardView.getRangeRatio());
        } else if (sender == subKeyboardLeftButton)
        {
            subKeyboardView.scrollLeft();
            subKeyboardSlider.setPosRatio(subKeyboardView.getOffsetRatio());
        } else if (sender == subKeyboardRightButton)
        {
            subKeyboardView.scrollRight();
            subKeyboardSlider.setPosRatio(subKeyboardView.getOffsetRatio());
        } else if (sender == subKeyboardPlusButton)
        {
            subKeyboardView.zoomIn();
            subKeyboardSlider.setRangeRatio(subKeyboardView.getRangeRatio());
        } else if (sender == subKeyboardMinusButton)
        {
            subKeyboardView.zoomOut();
            subKeyboardSlider.setRangeRatio(subKeyboardView.getRangeRatio());
        } else if (sender == loadInstrumentButton)
        {
            // onFileSelected with TYPE_INSTRUMENT casts editingTrack to Instrument, so it is pointed
            // at the keyboard instrument before opening the chooser.
            SoundEngine.editingTrack = SoundEngine.instance().keyboardInstrument;
            fileChooser.showForType(ImportPopup.TYPE_INSTRUMENT);
        } else if (sender == fxLeftButton)
        {
            // The effect index wraps: left from FX_REVERB (0) goes to FX_TREMOLO (4), and right
            // from 4 goes back to 0.
            if (--fxIndex < 0)
            {
                fxIndex =  FX_TREMOLO;
            }
            refreshFxPanel();
        } else if (sender == fxRightButton)
        {
            if (++fxIndex > FX_TREMOLO)
            {
                fxIndex = FX_REVERB;
            }
            refreshFxPanel();
        }
    }

    @Override
    public void onToggle(Button sender, boolean toggle)
    {
        // Choosing one of the four mode buttons always ends track editing, so the panels go back
        // to the keyboard instrument.
        if (sender == sequencerButton)
        {
            useEditingTrack = false;
            setMode(MODE_SEQUENCER);
        } else if (sender == instrumentButton)
        {
            useEditingTrack = false;
            setMode(MODE_INSTRUMENT);
        } else if (sender == fxButton)
        {
            useEditingTrack = false;
            setMode(MODE_FX);
        } else if (sender == fullModeButton)
        {
            useEditingTrack = false;
            setMode(MODE_FULL);
        } else if (sender == metronomeButton)
        {
            SoundEngine.setMetronomeState(toggle);
        } else if (sender == dualModeButton)
        {
            dualMode = toggle;
            updateDualModeVisibility();
        } else if (sender == recordButton)
        {
            if (PrefsManager.getInstance().getBoolean("ctft", false))
            {
                // Recording needs the "ctft" flag. It writes to StoragePaths.tempAudioFile until
                // the button is toggled off.
                if (toggle)
                {
                    SoundEngine.startRecording(StoragePaths.tempAudioFile);
                }
                else
                {
                    // 等待停止录音
                    while(SoundEngine.stopRecording())
                    {
                        try
                        {
                            Thread.sleep(20L);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // stopRecording is polled every 20 ms until it returns false, so the temp file
                    // is complete before the name prompt opens. The name defaults to a timestamp.
                    // On OK, the temp audio is encoded to mp3Dir/name.mp3 on a worker thread, and
                    // an empty name only shows a toast.
                    final EditText nameInput = new EditText(this);
                    nameInput.setText(FileUtils.getTimestamp());

                    new AlertDialog.Builder(this).setTitle(R.string.save_recording).
                            setView(nameInput).
                            setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    final String name = nameInput.getText().toString();
                                    if (!name.equals(""))
                                    {
                                        showProgress(R.string.saving);
                                        new Thread()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                SoundEngine.encodeMp3(StoragePaths.tempAudioFile, StoragePaths.mp3Dir + name + ".mp3");
                                                hideProgress();
                                            }
                                        }.start();
                                    }
                                    else
                                    {
                                        toast.showLong(R.string.request_name);
                                    }
                                }
                            }).setNegativeButton(R.string.cancel, null).create().show();
                }
            }
            else
            {
                // The toggle has already flipped the button, so it is unchecked again when the pro
                // dialog is shown instead.
                proDialog.show();
                recordButton.setChecked(false);
            }
        } else if (sender == boxSelectButton)
        {
            // These editor options are statics that NoteEditor reads directly.
            NoteEditor.boxSelectEnabled = toggle;
        } else if (sender == multiSelectButton)
        {
            NoteEditor.multiSelectEnabled = toggle;
        } else if (sender == tripletButton)
        {
            NoteEditor.tripletEnabled = toggle;
        } else if (sender == snapGridButton)
        {
            NoteEditor.snapGrid = toggle;
        } else if (sender == fxStateButton)
        {
            if (useEditingTrack)
            {
                // The effect on or off switch goes to the same track the FX panel is showing.
                SoundEngine.editingTrack.setFxState(fxIndex, toggle);
            }
            else
            {
                SoundEngine.instance().keyboardInstrument.setFxState(fxIndex, toggle);
            }
        }
    }

    /**
     * Adds every note of the chosen MIDI track to the edited clip. For a file at 96 ticks per
     * beat, the scale is 5: a note at tick 192 lasting 48 becomes start 960, length 240. MIDI note
     * 60 becomes key 36, and velocity 100 becomes about 0.787. Casting to int truncates fractional
     * ticks.
     */
    @Override
    public void onMidiTrackSelected(MidiFile midi, int trackIndex)
    {
        MidiTrack midiTrack = midi.tracks.get(trackIndex);
        // 换算到每拍480的分辨率
        float scale = (float) SoundEngine.MIDI_RESOLUTION / midi.resolution;
        for (NoteEvent midiNote : midiTrack.notes)
        {
            int start = (int) (midiNote.startTick * scale);
            int length = (int) (midiNote.duration * scale);
            int key = midiNote.note - 24;
            float velocity = midiNote.velocity / 127f;
            SoundEngine.editingTrack.clip.insertNote(start, length, key, velocity);
        }
    }

    @Override
    public void onTrackStateChanged()
    {
        // Message 0 makes UiHandler redraw the sequencer on the main looper.
        uiHandler.sendEmptyMessage(0);
    }

    @Override
    public void onBeatHit(int barBeat)
    {
        // The bar's beat, counted from 0, travels in arg1 of message 2.
        Message msg = uiHandler.obtainMessage(2, barBeat, 0);
        uiHandler.sendMessage(msg);
    }

    /**
     * Effect knobs write parameter fxParamTable[knob][fxIndex] on the same track that
     * refreshFxPanel reads. The five envelope and gain knobs always write to the keyboard
     * instrument. The event argument matters only for beatIndicator.
     */
    @Override
    public void onValueChanged(Knob sender, int event, float value)
    {
        if (sender == fxKnob1 || sender == fxKnob2 || sender == fxKnob3 || sender == fxKnob4)
        {
            Track track;
            if (useEditingTrack)
            {
                track = SoundEngine.editingTrack;
            }
            else
            {
                track = SoundEngine.instance().keyboardInstrument;
            }

            if (sender == fxKnob1)
            {
                track.setFxParam(fxParamTable[0][fxIndex], value);
            }
            else if (sender == fxKnob2)
            {
                track.setFxParam(fxParamTable[1][fxIndex], value);
            }
            else if (sender == fxKnob3)
            {
                track.setFxParam(fxParamTable[2][fxIndex], value);
            }
            else if (sender == fxKnob4)
            {
                track.setFxParam(fxParamTable[3][fxIndex], value);
            }
        }
        else if(sender == instrumentGainKnob || sender == instrumentAttackKnob || sender == instrumentDecayKnob ||
                sender == instrumentSustainKnob || sender == instrumentReleaseKnob)
        {
            Instrument instrument = SoundEngine.instance().keyboardInstrument;

            if (sender == instrumentGainKnob)
            {
                instrument.setGain(value);
            }
            else if (sender == instrumentAttackKnob)
            {
                instrument.setAttack(value);
            }
            else if (sender == instrumentDecayKnob)
            {
                instrument.setDecay(value);
            }
            else if (sender == instrumentSustainKnob)
            {
                instrument.setSustain(value);
            }
            else if (sender == instrumentReleaseKnob)
            {
                instrument.setRelease(value);
            }
        }
        else if (sender == beatIndicator)
        {
            // A release of the beat indicator opens the tempo dialog. Other events are ignored.
            if (event == Knob.EVENT_RELEASE)
            {
                tempoDialog.show();
            }
        }
    }

    @Override
    public void onEditRequested()
    {
        // The track menu's choice comes back in onOptionSelected with MODE_TRACK.
        optionDialog.showOptions(OptionDialog.MODE_TRACK);
    }

    /**
     * Menu entries: 0 saves the project, which needs the "ctft" flag; 1 opens the document screen;
     * 2 opens the service dialog; 3 opens the about screen; 4 opens an external page. Entries 1, 3
     * and 4 warn first, because they call shutdownApp, which ends this activity and releases the
     * engine.
     */
    @Override
    public void onItemSelected(int index)
    {
        menuDialog.dismiss();

        if (index == 0)
        {
            if (PrefsManager.getInstance().getBoolean("ctft", false))
            {
                final EditText nameInput = new EditText(this);
                if (projectName != null)
                {
                    nameInput.setText(projectName);
                }

                new AlertDialog.Builder(this).setTitle(R.string.save_project).
                        setView(nameInput).
                        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                final String name = nameInput.getText().toString();
                                if (!name.equals(""))
                                {
                                    // The save runs on a worker thread. projectName and
                                    // "lastProject" are set to the entered name whichever way the
                                    // save ends, and the toast reports the result.
                                    showProgress(R.string.saving);
                                    new Thread()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (ProjectStorage.save(name))
                                            {
                                                showToastResource(R.string.save_success);
                                            }
                                            else
                                            {
                                                showToastResource(R.string.save_failed);
                                            }
                                            projectName = name;
                                            PrefsManager.getInstance().edit();
                                            PrefsManager.getInstance().putString("lastProject", name);
                                            PrefsManager.getInstance().commit();
                                            hideProgress();
                                        }
                                    }.start();
                                }
                                else
                                {
                                    toast.showLong(R.string.request_name);
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();

            } else
            {
                proDialog.show();
            }
        } else if (index == 1)
        {
            new AlertDialog.Builder(this).setTitle(R.string.caution)
                    .setMessage(getString(R.string.quit_warning))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The next screen is started before shutdownApp, and finish() within
                            // it only closes this activity.
                            Intent intent = new Intent(MainActivity.this, DocumentActivity.class);
                            startActivity(intent);
                            shutdownApp();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        } else if (index == 2)
        {
            serviceDialog.show();
        } else if (index == 3)
        {
            new AlertDialog.Builder(this).setTitle(R.string.caution)
                    .setMessage(getString(R.string.quit_warning))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                            startActivity(intent);
                            shutdownApp();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        } else if (index == 4)
        {
            new AlertDialog.Builder(this).setTitle(R.string.caution)
                    .setMessage(getString(R.string.quit_warning))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Uri uri = Uri.parse("https://profile.example/page");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            shutdownApp();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    @Override
    public void onBuyPro()
    {
        // The project is saved as "temp" before shutdownApp releases the engine.
        // loadInitialProject recovers that file on the first start with the pro flag on.
        ProjectStorage.save("temp");
        shutdownApp();

        Intent intent = new Intent(this, BuyProActivity.class);
        startActivity(intent);
    }

    @Override
    public void onContact()
    {
        serviceDialog.show();
    }

    @Override
    public void onRestorePurchase()
    {
        // Unlike onBuyPro, nothing is saved before leaving for the restore screen.
        shutdownApp();

        Intent intent = new Intent(this, RestoreActivity.class);
        startActivity(intent);
    }

    @Override
    public void onAction(int action)
    {
        // Opens a chooser for email apps with a fixed recipient and subject. ACTION_SENDTO with a
        // "mailto:" URI limits the chooser to apps that handle email.
        if (action == ServiceDialog.ACTION_SEND_EMAIL)
        {
            Uri uri = Uri.parse("mailto:");
            String subject = "电子琴乐队-问题咨询";
            String[] emails = {"feedback@mail.example"};

            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra(Intent.EXTRA_EMAIL, emails);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);

            startActivity(Intent.createChooser(intent, "请选择邮件类应用"));
        }
        else if (action == ServiceDialog.ACTION_COPY_QQ_GROUP)
        {
            String groupNumber = getString(R.string.qq_group_number);
            copyToClipboard(groupNumber);
        }
        else if (action == ServiceDialog.ACTION_REFRESH_PRO)
        {
            refreshProLicense();
        }
    }

    @Override
    public void onDeviceAttached(ca.b_2 device)
    {
        // showToastResource posts to the UI thread, so these device callbacks can come from any
        // thread.
        showToastResource(R.string.midi_attached);
    }

    @Override
    public void onDeviceDetached(ca.b_2 device)
    {
        showToastResource(R.string.midi_detached);
    }

    @Override
    public void onNoteOn(ca.b_2 device, int note, int velocity)
    {
        // MIDI键号比内部键号大24
        playNote(note - 24, velocity);
    }

    @Override
    public void onNoteOff(ca.b_2 device, int note)
    {
        // Uses the same offset of 24 as note-on, so each note-off reaches the key its note-on
        // started. MIDI note 60 maps to key 36 both times.
        releaseNote(note - 24);
    }

    /**
     * Draws text into a bitmap for the libGDX editor and returns it as PNG bytes. The width comes
     * from measureText, and the height from descent minus ascent. Drawing at y = -ascent puts the
     * top of the ascent at the bitmap's top edge. One Paint is created lazily and reused for every
     * call.
     */
    @Override
    public EncodedImage renderText(String text, TextStyle style)
    {
        if (textPaint == null)
        {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
        }
        textPaint.setTextSize(style.size);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        int width = (int) textPaint.measureText(text);
        int height = (int) (fontMetrics.descent - fontMetrics.ascent);
        // 宽度为0时以字号作为尺寸
        if (width == 0)
        {
            width = style.size;
            height = width;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // With a stroke color, a bold FILL_AND_STROKE pass is drawn first, and the fill color is
        // drawn over it below, which leaves an outline. Underline, strikethrough and bold are set
        // only when there is no stroke.
        if (style.strokeColor != null)
        {
            // 先绘制描边
            textPaint.setColor(colorToInt(style.strokeColor));
            textPaint.setStrokeWidth(style.strokeWidth);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setFakeBoldText(true);
            canvas.drawText(text, 0f, -fontMetrics.ascent, textPaint);
            textPaint.setFakeBoldText(false);
        }
        else
        {
            textPaint.setUnderlineText(style.underline);
            textPaint.setStrikeThruText(style.strikethrough);
            textPaint.setFakeBoldText(style.bold);
        }
        textPaint.setStrokeWidth(0f);
        textPaint.setColor(colorToInt(style.color));
        canvas.drawText(text, 0f, -fontMetrics.ascent, textPaint);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect. The whole byte array is
        // wrapped from offset 0.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bytes = stream.toByteArray();
        return new EncodedImage(bytes, 0, bytes.length);
    }

    /**
     * Either document choice, or a disagree, shuts the activity down, and the document choices
     * then open a web view of that document. Agree stores appVersionCode, so checkAppUpgrade
     * returns false from the next start. It then takes the same permission gate onCreate uses.
     */
    @Override
    public void onChoice(int action)
    {
        if (action == AgreementDialog.USER_AGREEMENT)
        {
            shutdownApp();
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("showType", WebViewActivity.USER_AGREEMENT_TYPE);
            startActivity(intent);
        }
        else if (action == AgreementDialog.PRIVACY_POLICY)
        {
            shutdownApp();
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("showType", WebViewActivity.PRIVACY_POLICY_TYPE);
            startActivity(intent);
        }
        else if (action == AgreementDialog.DISAGREE)
        {
            shutdownApp();
        }
        else if (action == AgreementDialog.AGREE)
        {
            PrefsManager.getInstance().edit();
            PrefsManager.getInstance().putInt("versionCode", appVersionCode);
            PrefsManager.getInstance().commit();
            if (hasStoragePermission())
            {
                loadInitialProject();
            }
            else
            {
                permissionDialog.show();
            }
        }
    }

    @Override
    public void onPositionChanged(KeyboardSlider sender, float ratio)
    {
        // A slider drag moves its keyboard view. The arrow and zoom buttons move the slider
        // instead, in onButtonClick.
        if (sender == mainKeyboardSlider)
        {
            mainKeyboardView.setOffsetRatio(ratio);
        }
        else if (sender == subKeyboardSlider)
        {
            subKeyboardView.setOffsetRatio(ratio);
        }

    }

    @Override
    public void onKeyPressed(int keyIndex)
    {
        // The side keyboard always plays editingTrack at the fixed velocity 120. The type check
        // guards the cast, because this pane is shown only for instrument tracks.
        if (SoundEngine.editingTrack.trackType == Track.TRACK_TYPE_INSTRUMENT)
        {
            Instrument instrument = (Instrument) SoundEngine.editingTrack;
            instrument.noteOn(keyIndex, 120);
        }
    }

    @Override
    public void onKeyReleased(int keyIndex)
    {
        if (SoundEngine.editingTrack.trackType == Track.TRACK_TYPE_INSTRUMENT)
        {
            Instrument instrument = (Instrument) SoundEngine.editingTrack;
            instrument.noteOff(keyIndex);
        }
    }

    @Override
    public void onKeyboardKeyPressed(int keyIndex)
    {
        // On-screen keys always use velocity 120. playNote chooses the target track.
        playNote(keyIndex, 120);
    }

    @Override
    public void onKeyboardKeyReleased(int keyIndex)
    {
        releaseNote(keyIndex);
    }

    @Override
    public void onSelectionChanged()
    {
        // Message 3 refreshes the velocity slider from the new selection on the main looper.
        uiHandler.sendEmptyMessage(3);
    }

    @Override
    public void onBoxSelectFinished()
    {
        // Message 4 unchecks boxSelectButton once a box selection ends, so each box selection
        // needs the button pressed again.
        uiHandler.sendEmptyMessage(4);
    }

    @Override
    public void onDrumListChanged(int count)
    {
        // Any change of the list rebuilds the pads, so none is left for a deleted channel.
        uiHandler.sendEmptyMessage(5);
    }

    @Override
    public void onAddChannel()
    {
        // Reached from drumChannelList, which is shown only for drum tracks. The new channel
        // becomes SoundEngine.editingChannel, and the audio file chosen next is loaded into it by
        // applyEditingChannel.
        Drum drum = (Drum) SoundEngine.editingTrack;
        SoundEngine.editingChannel = drum.addChannel();
        drumChannelList.rebuild();
        fileChooser.showForType(ImportPopup.TYPE_AUDIO);
    }

    @Override
    public void onEditChannel()
    {
        optionDialog.showOptions(OptionDialog.MODE_CHANNEL);
    }

    /**
     * Imports a drum sample, an instrument sound font or a MIDI file, depending on the chooser's
     * type. A file without an extension returns at once and leaves the chooser open.
     */
    @Override
    public void onFileSelected(int type, final String file)
    {
        // 导入鼓音\音色\MIDI
        if (type == ImportPopup.TYPE_AUDIO)
        {
            final String ext = FileUtils.getFileExtension(file);
            if (ext == null)
            {
                return;
            }
            else if (ext.equals("pcm"))
            {
                // A .pcm file needs no decoding. It is used where it is if it is already under
                // drumDir, otherwise it is copied there first.
                pendingAudioFile = resolveProjectFile(file, StoragePaths.drumDir);
                applyEditingChannel();
            }
            else
            {
                // Other extensions are decoded on a worker thread into tempAudioFile. The decoder
                // returns the sample rate. An extension other than mp3 or wav keeps -1, so the
                // error text for -1 is shown.
                showProgress(R.string.processing);
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        int sampleRate = -1;
                        switch (ext)
                        {
                            case "mp3":
                            {
                                sampleRate = SoundEngine.decodeMp3(file, StoragePaths.tempAudioFile);
                                break;
                            }
                            case "wav":
                            {
                                sampleRate = SoundEngine.decodeWav(file, StoragePaths.tempAudioFile);
                                break;
                            }
                        }

                        if (sampleRate > 0)
                        {
                            String name = FileUtils.getFileName(file, true, true);
                            pendingAudioFile = name + ".pcm";

                            // 音频文件重采样
                            if (SoundEngine.resampleAudio(StoragePaths.tempAudioFile, StoragePaths.drumDir + pendingAudioFile, sampleRate) != 0)
                            {
                                FileUtils.copyFile(StoragePaths.tempAudioFile, StoragePaths.drumDir + pendingAudioFile);
                            }
                            uiHandler.sendEmptyMessage(1);
                        }
                        else
                        {
                            showToast(AppConfig.getTextOrDefault(sampleRate));
                        }

                        hideProgress();
                    }
                }.start();
            }
        }
        else if (type == ImportPopup.TYPE_INSTRUMENT)
        {
            // The cast depends on editingTrack being an Instrument: loadInstrumentButton sets it
            // to the keyboard instrument, and the track menu leaves it as the track being edited.
            String soundFontFile = resolveProjectFile(file, StoragePaths.instrumentDir);
            Instrument instrument = (Instrument) SoundEngine.editingTrack;
            if (instrument.loadSoundFont(soundFontFile))
            {
                ArrayList<String> presetNames = instrument.listPresets();
                // A sound font with one key group is applied at once. Several groups open the
                // picker, which is answered in onOptionSelected with MODE_PRESET. With none, nothing
                // happens and the chooser stays open.
                if (presetNames.size() == 1)
                {
                    String name = FileUtils.getFileName(soundFontFile, true, true);
                    instrument.selectPreset(0, name);
                    instrument.playTestNote();
                    fileChooser.dismiss();
                    refreshInstrumentPanel();
                }
                else if (presetNames.size() > 1)
                {
                    fileChooser.dismiss();
                    optionDialog.showInstrumentList(OptionDialog.MODE_PRESET, presetNames);
                }
            }
        }
        else if (type == ImportPopup.TYPE_MIDI)
        {
            try
            {
                // The import toast is shown as soon as the file parses. The chosen track is added
                // later, in onMidiTrackSelected.
                MidiFile midi = new MidiFile();
                midi.read(file);
                fileChooser.dismiss();
                optionDialog.showMidiTracks(midi);
                toast.showLong(R.string.import_success);
            }
            catch (MidiFileException e)
            {
                e.printStackTrace();
                toast.showLong(R.string.import_failed);
            }
        }
    }

    @Override
    public void onOptionSelected(int mode, int value)
    {
        // Option modes: 0 is the track menu (onEditRequested), 1 the drum channel menu
        // (onEditChannel), 2 the "more" menu, 3 pattern options and 4 the key-group choice for a
        // sound font.
        if (mode == OptionDialog.MODE_TRACK)
        {
            // Choices 0 and 1 both open the note editor for the current track.
            if (value == 0 || value == 1)
            {
                setMode(MODE_EDITOR);
            }
            else if (value == 2)
            {
                fileChooser.showForType(ImportPopup.TYPE_INSTRUMENT);
            }
            else if (value == 3)
            {
                mixerDialog.show(false);
            }
            else if (value == 4)
            {
                // useEditingTrack is set before setMode, so the FX panel and trackFxButton already
                // refer to the track.
                useEditingTrack = true;
                setMode(MODE_FX);
            }
            else if (value == 5)
            {
                // An empty name is rejected with a toast and the label stays unchanged.
                final EditText nameInput = new EditText(this);
                new AlertDialog.Builder(this).setTitle(R.string.rename).setView(nameInput).
                        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                String name = nameInput.getText().toString();
                                if (!name.equals(""))
                                {
                                    SoundEngine.editingTrack.label = name;
                                    sequencerView.updateLabels();
                                }
                                else
                                {
                                    toast.showLong(R.string.request_name);
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();
            }
            else if (value == 6)
            {
                // Resetting asks for confirmation, then redraws labels and the sequencer for the
                // cleared track.
                new AlertDialog.Builder(this).setTitle(R.string.reset).
                        setMessage(R.string.operate_cannot_reverse).
                        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SoundEngine.editingTrack.resetTrack();
                                sequencerView.updateLabels();
                                sequencerView.refresh();
                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();
            }
        }
        else if (mode == OptionDialog.MODE_CHANNEL)
        {
            if (value == 0)
            {
                fileChooser.showForType(ImportPopup.TYPE_AUDIO);
            }
            else if (value == 1)
            {
                mixerDialog.show(true);
            }
            else if (value == 2)
            {
                // The third channel option is sent to the editor as command 0.
                engineView.sendCommand(0);
            }
        }
        else if (mode == OptionDialog.MODE_MIDI_FILE)
        {
            if (value == 0)
            {
                fileChooser.showForType(ImportPopup.TYPE_MIDI);
            }
            else if (value == 1)
            {
                if (PrefsManager.getInstance().getBoolean("ctft", false))
                {
                    final EditText nameInput = new EditText(this);
                    new AlertDialog.Builder(this).
                            setTitle(R.string.export_midi).
                            setView(nameInput).
                            setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    String name = nameInput.getText().toString();
                                    if (!name.equals(""))
                                    {
                                        MidiFile midi = new MidiFile();
                                        // Written at 480 ticks per beat, the same scale
                                        // onMidiTrackSelected converts to, so an exported pattern
                                        // re-imports at the same timing.
                                        midi.resolution = SoundEngine.MIDI_RESOLUTION;
                                        midi.format = 1;
                                        midi.setTempo(SoundEngine.tempo);
                                        // Only the clip of the edited track is exported, together
                                        // with the engine's tempo, as midiDir/name.mid.
                                        midi.addTrack(SoundEngine.editingTrack.clip.notes);
                                        midi.write(StoragePaths.midiDir + name + ".mid");
                                    }
                                }
                            }).setNegativeButton(R.string.cancel, null).create().show();
                }
                else
                {
                    proDialog.show();
                }
            }
            else if (value == 2)
            {
                // The same dialog instance is reused, so it is dismissed before it reopens in
                // quantize mode.
                optionDialog.dismiss();
                optionDialog.showOptions(OptionDialog.MODE_QUANTIZE);
            }
        }
        else if (mode == OptionDialog.MODE_QUANTIZE)
        {
            // The chosen item's position is passed straight to quantize.
            SoundEngine.editingTrack.clip.quantize(value);
        }
        else if (mode == OptionDialog.MODE_PRESET)
        {
            // Reached only after a sound font with several key groups has been loaded into the
            // edited instrument. The value is the chosen group's position in that list.
            Instrument instrument = (Instrument) SoundEngine.editingTrack;
            instrument.selectPreset(value, optionDialog.getItemText(value));
            instrument.playTestNote();
            fileChooser.dismiss();
            refreshInstrumentPanel();
        }
    }

    @Override
    public void onSignatureChanged()
    {
        // Redraws the editor grid whenever the sequencer reports a new bar signature.
        engineView.refreshGrid();
    }

    // /////////////////////////////////////////////////////////////////////////
    // 自动保存
    // /////////////////////////////////////////////////////////////////////////

    private static class AutoSaveHandler extends Handler
    {
        /**
         * A weak reference, so a pending message does not keep a finished activity alive. Messages
         * that arrive after it is collected are dropped.
         */
        WeakReference<MainActivity> activityRef;

        AutoSaveHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message)
        {
            final MainActivity activity = activityRef.get();
            if (activity == null)
            {
                return;
            }

            switch (message.what)
            {
                case 1:
                {
                    // Autosave runs only with the "ctft" flag. Each tick starts its own thread and
                    // saves under the name from the autosave_file string resource.
                    if (PrefsManager.getInstance().getBoolean("ctft", false))
                    {
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                ProjectStorage.save(activity.getString(R.string.autosave_file));
                            }
                        }.start();
                    }
                    break;
                }
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // 消息处理
    // /////////////////////////////////////////////////////////////////////////

    private static class UiHandler extends Handler
    {
        /**
         * Message codes: 0 redraws the sequencer, 1 applies the pending drum sample, 2 moves the
         * beat indicator, 3 refreshes velocity, 4 clears box select, and 5 rebuilds the drum list.
         */
        WeakReference<MainActivity> activityRef;

        UiHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message)
        {
            MainActivity activity = activityRef.get();
            if (activity == null)
            {
                return;
            }

            switch (message.what)
            {
                case 0:
                {
                    activity.sequencerView.refresh();
                    break;
                }
                case 1:
                {
                    activity.applyEditingChannel();
                    break;
                }
                case 2:
                {
                    int barBeat = message.arg1;
                    // barBeat is counted from 0. With 4 beats per bar, beat 0 gives ratio 0.25 and
                    // label "1", and beat 3 gives 1.0 and "4".
                    float ratio = 1f * (barBeat + 1) / SoundEngine.barBeats();
                    activity.beatIndicator.setValue(ratio);
                    activity.beatIndicator.setLabelText(String.valueOf(barBeat + 1));
                    break;
                }
                case 3:
                {
                    activity.refreshVelocityControl();
                    break;
                }
                case 4:
                {
                    activity.boxSelectButton.setChecked(false);
                    break;
                }
                case 5:
                {
                    activity.drumChannelList.rebuild();
                }
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // 参数
    // /////////////////////////////////////////////////////////////////////////

    // 五种模式
    private static final int MODE_SEQUENCER = 0;
    /**
     * These values are stored under the "mode" preference, so renumbering them changes which panel
     * a saved setting restores.
     */
    private static final int MODE_INSTRUMENT = 1;
    private static final int MODE_FX = 2;
    private static final int MODE_FULL = 3;
    private static final int MODE_EDITOR = 4;
    private static final int MODE_COUNT = 5;

    /**
     * These indexes select columns of fxParamTable. fxLeftButton and fxRightButton wrap between
     * FX_REVERB and FX_TREMOLO, so a new effect needs a new column and a change to that wrap.
     */
    private static final int FX_REVERB = 0;
    private static final int FX_DELAY = 1;
    private static final int FX_FILTER = 2;
    private static final int FX_FLANGER = 3;
    private static final int FX_TREMOLO = 4;

    // 效果参数表，-1表示该效果没有此参数
    private static final int[][] fxParamTable =
    {
        { 0, 4, 7, 10, 14 },
        { 1, 5, 8, 11, 15 },
        { 2, 6, 9, 12, 16 },
        { 3, -1, -1, 13, -1 }
    };

    /**
     * Created at the very start of onCreate, on the main thread, so its messages are handled on
     * the main looper.
     */
    private UiHandler uiHandler;

    /**
     * Set by loadInitialProject and by each save from the menu, and shown as the default name in
     * the save dialog. It stays null when a new project was requested or nothing was loaded.
     */
    private String projectName = null;

    // 当前模式
    private int mode;
    // 当前效果器
    private int fxIndex;
    // 双键盘模式
    private boolean dualMode;
    // 正编辑FX的轨道
    private boolean useEditingTrack;
    // 绘制文字的画笔
    private Paint textPaint = null;

}
