/*
 * Drives the app's screens under Robolectric as a user reaches them. It builds activities, sends
 * touches and taps, and answers dialogs and menus, then checks started intents, saved preferences,
 * toasts, view visibility and the stub engine's state. Most input helpers dispatch an event and
 * then idle the main looper, so work the handlers posted has run before the next assertion. Most
 * tests start MainActivity through TestApp.startMain, which accepts the agreement and grants
 * storage first; the first-run tests use startMainAsIs so the agreement and permission dialogs
 * appear. Keyboard tests read played notes from the PlayedNotes shadow as strings of handle,
 * action, pitch and velocity.
 */
package com.solderia.bandone;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solderia.bandone.engine.SoundEngine;
import com.solderia.bandone.view.KeyboardView;
import com.solderia.bandone.widget.Button;
import com.solderia.bandone.widget.KeyboardSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import stubs.engine.EngineState;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** The screens around the engine (jobs 1, 2, 13, 14, 21, 22, 26) as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest
{
    /**
     * Holds the one permission that the storage flow requests. Tests use it both to check the last
     * request and as the permission list passed to onRequestPermissionsResult.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};

    /**
     * Builds a one-pointer event at (x, y) with zero down and event times and sends it through the
     * view's touch path. It then idles the main looper, so anything the handler posted has run
     * before the caller asserts.
     */
    private static void touch(View view, int action, float x, float y)
    {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One event of fingers 0, 1, ... at xs, all at height y. */
    private static void fingers(View view, int action, float y, float... xs)
    {
        // Pointer i gets id i and x = xs[i], so the array index, the pointer id and the finger
        // number agree. The caller puts the acting finger's index into the action, for example
        // ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT) for finger 1.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; ++i)
        {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = y;
        }
        // The trailing arguments are meta and button state 0, x and y precision 1, then device,
        // edge flags, source and flags 0. Unlike touch, this does not idle the looper, so a series
        // of calls reaches the view back to back.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * A press and a release at (1, 1), near the top-left corner, each followed by idling, so the
     * view's click handling has run when this returns.
     */
    private static void tap(View view)
    {
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    /**
     * Taps the views in the order given, which matters where one tap changes what a later one
     * does, as in the settings test.
     */
    private static void tap(MainActivity main, int... ids)
    {
        for (int id : ids)
            tap(main.findViewById(id));
    }

    /**
     * Looks the text up in the application's resources, so comparisons follow whatever locale the
     * run uses.
     */
    private static String text(int id)
    {
        return getApplication().getString(id);
    }

    /**
     * Reads the message of the newest alert dialog, which each confirm step in these tests checks
     * before answering.
     */
    private static String asked()
    {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Clicks the given button of the newest alert dialog and idles, so the answer's effects, such
     * as finishing the activity, have happened.
     */
    private static void answer(int button)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow queues started intents and this takes the next one off. Each call returns a
     * different intent, or null once none is left.
     */
    private static Intent next(android.app.Activity activity)
    {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private static boolean shown(MainActivity main, int id)
    {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The cast means the id must name one of the app's own Button widgets.
     */
    private static boolean checked(MainActivity main, int id)
    {
        return ((Button) main.findViewById(id)).isChecked();
    }

    /**
     * Reads the stub engine's static metronome flag by reflection and unboxes it to a boolean.
     */
    private static boolean metronome()
    {
        return ReflectionHelpers.getStaticField(EngineState.class, "metronome");
    }

    /**
     * Builds MainActivity with none of TestApp's preparation, so preferences and permissions are
     * whatever the test set and the first-run dialogs show.
     */
    private static MainActivity startMainAsIs()
    {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void splashOpensMainAfterHalfASecondPassingTheProjectOn()
    {
        Intent intent = new Intent().putExtra("projectName", "Song");
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, intent).create().get();
        // At 499 ms nothing has started; one more millisecond reaches 500 and the main screen's
        // intent appears, so the delay is exactly half a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(next(loading));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent main = next(loading);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Song", main.getStringExtra("projectName"));
        assertTrue(loading.isFinishing());

        // putExtra changes the same intent, so this launch carries both projectName and
        // newProject. The forwarded intent keeps newProject and drops projectName.
        loading = Robolectric.buildActivity(LoadingActivity.class, intent.putExtra("newProject", true)).create().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        main = next(loading);
        assertTrue(main.getBooleanExtra("newProject", false) && !main.hasExtra("projectName"));
    }

    @Test
    public void agreeingThenGrantingStorageLoadsTheDemo()
    {
        MainActivity main = startMainAsIs();
        // Agreeing stores versionCode 1 and then shows the storage permission dialog, whose button
        // makes the system request.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.agreeButton));
        assertEquals(1, TestApp.prefs().getInt("versionCode", 0));
        Dialog permission = ShadowDialog.getLatestDialog();
        tap(permission.findViewById(R.id.storagePermButton));
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));

        // The result is not delivered on its own here, so the grant is applied and the result is
        // passed in by hand; 0 in the results array is PERMISSION_GRANTED.
        shadowOf(getApplication()).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(0, STORAGE, new int[] {0});
        assertFalse(permission.isShowing());
        // The demo project loads on one of the app's threads, so settle waits for it before
        // lastProject is checked.
        TestApp.settle();
        assertEquals("示例工程-1", TestApp.prefs().getString("lastProject", null));
    }

    @Test
    public void agreementPagesAndDisagreeQuit()
    {
        // Type 1 clicks the user agreement label and type 2 the privacy policy label. Each click
        // finishes MainActivity and passes the type on as showType.
        for (int type = 1; type <= 2; ++type)
        {
            MainActivity main = startMainAsIs();
            ShadowDialog.getLatestDialog().findViewById(type == 1 ? R.id.userAgreementLabel : R.id.privacyPolicyLabel).performClick();
            assertTrue(main.isFinishing());
            assertEquals(type, next(main).getIntExtra("showType", 0));
        }
        MainActivity main = startMainAsIs();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.notAgreeButton));
        assertTrue(main.isFinishing() && next(main) == null && !TestApp.prefs().contains("versionCode"));
    }

    @Test
    public void proSkipsTheAgreementAndDenialExplainsOnlyWhenTheSystemWillNotAsk()
    {
        // With ctft set, start-up records versionCode 1 without the agreement dialog, so the
        // newest dialog is already the storage permission one.
        TestApp.prefs().edit().putBoolean("ctft", true).commit();
        MainActivity main = startMainAsIs();
        assertEquals(1, TestApp.prefs().getInt("versionCode", 0));
        Dialog permission = ShadowDialog.getLatestDialog();
        assertTrue(permission.findViewById(R.id.storagePermButton) != null);

        // An empty results array counts as a denial. With the rationale flag false, the app shows
        // a failure toast and opens the storage explanation alert.
        main.onRequestPermissionsResult(0, STORAGE, new int[0]);
        assertEquals(text(R.string.permission_grant_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.storage_perm_info), asked());
        Dialog explained = ShadowAlertDialog.getLatestAlertDialog();
        // Once the system will show its own rationale, a further denial (-1 is PERMISSION_DENIED)
        // opens no new alert and leaves the permission dialog up.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        main.onRequestPermissionsResult(0, STORAGE, new int[] {-1});
        assertSame(explained, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(permission.isShowing());
    }

    @Test
    @Config(shadows = PlayedNotes.class)
    public void keyboardsPlayScrollZoomSlideAndFillTheScreen()
    {
        MainActivity main = TestApp.startMain();
        KeyboardView keys = main.findViewById(R.id.mainKeyboardView);
        // The keyboard opens at twelve white keys per screen, so x = white * 1.5 is the middle of
        // the second white key, which plays pitch 2. In the same way, white * 4.5 plays 7 and
        // white * 2.5 plays 4.
        int white = Math.round(main.getResources().getDisplayMetrics().widthPixels / 12f);
        PlayedNotes.notes.clear();
        // At the bottom edge of the view the notes come out at velocity 120; the handle names the
        // instrument that got the note.
        touch(keys, MotionEvent.ACTION_DOWN, white * 1.5f, keys.getHeight());
        touch(keys, MotionEvent.ACTION_UP, white * 1.5f, keys.getHeight());
        long handle = SoundEngine.instance().keyboardInstrument.nativeHandle;
        assertEquals(Arrays.asList(handle + " on 2 120", handle + " off 2"), PlayedNotes.notes);
        // A second finger lifts on another key before any move, then a cancel ends two fingers.
        PlayedNotes.notes.clear();
        float low = keys.getHeight();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        fingers(keys, MotionEvent.ACTION_DOWN, low, white * 1.5f);
        fingers(keys, MotionEvent.ACTION_POINTER_DOWN | second, low, white * 1.5f, white * 4.5f);
        // Finger 1 lifts over the key at white * 5.5, yet the off is for 7, the key that finger
        // went down on.
        fingers(keys, MotionEvent.ACTION_POINTER_UP | second, low, white * 1.5f, white * 5.5f);
        fingers(keys, MotionEvent.ACTION_POINTER_DOWN | second, low, white * 1.5f, white * 2.5f);
        // The cancel releases both fingers still down, in the order 2 then 4.
        fingers(keys, MotionEvent.ACTION_CANCEL, low, white * 1.5f, white * 2.5f);
        assertEquals(Arrays.asList(handle + " on 2 120", handle + " on 7 120", handle + " off 7", handle + " on 4 120",
                handle + " off 2", handle + " off 4"), PlayedNotes.notes);
        // track effects opened from the track options: the keyboard plays the edited track
        SoundEngine.editingTrack = SoundEngine.instance().tracks.get(3);
        main.onOptionSelected(0, 4);
        touch(keys, MotionEvent.ACTION_DOWN, white * 0.5f, keys.getHeight());
        // The index is 6 because the earlier sequence left six entries; the first white key gives
        // pitch 0, now on the edited track's handle.
        assertEquals(SoundEngine.editingTrack.nativeHandle + " on 0 120", PlayedNotes.notes.get(6));

        // Dual mode shows the second keyboard together with its control bar.
        tap(main, R.id.dualModeButton);
        assertTrue(shown(main, R.id.subKeyboardView) && shown(main, R.id.subKeyboardBar));

        KeyboardSlider slider = main.findViewById(R.id.mainKeyboardSlider);
        tap(main, R.id.mainKeyboardRight);
        // One tap on the right arrow scrolls by seven white keys, and the overview slider's
        // position equals the keyboard's offset ratio exactly.
        assertEquals(7 * white, keys.getScrollX());
        assertEquals(keys.getOffsetRatio(), slider.getPosRatio(), 0f);
        tap(main, R.id.mainKeyboardPlus);
        // Plus adds one white key per screen, taking 12 to 13. Seven taps on minus from 13 end at
        // 7, not 6.
        assertEquals(13, keys.getWhiteKeysPerScreen());
        for (int i = 0; i < 7; ++i)
            tap(main, R.id.mainKeyboardMinus);
        assertEquals(7, keys.getWhiteKeysPerScreen());

        // drag the overview's window to the middle of its travel
        float travel = slider.getWidth() * (1 - keys.getRangeRatio());
        touch(slider, MotionEvent.ACTION_DOWN, 1, 1);
        touch(slider, MotionEvent.ACTION_MOVE, 1 + travel / 2, 1);
        assertEquals(0.5f, keys.getOffsetRatio(), 0.01f);

        // Full mode keeps only the main keyboard, hiding the sequencer, instrument and effects
        // panels.
        tap(main, R.id.fullModeButton);
        assertTrue(checked(main, R.id.fullModeButton) && shown(main, R.id.mainKeyboardView));
        assertFalse(shown(main, R.id.sequencerView) || shown(main, R.id.instrumentLayout) || shown(main, R.id.fxLayout));
    }

    @Test
    public void metronomeButtonSwitchesTheEngineMetronome()
    {
        MainActivity main = TestApp.startMain();
        // Each tap flips the engine's flag, which is read straight from the stub after the click.
        tap(main, R.id.metronomeButton);
        assertTrue(metronome());
        tap(main, R.id.metronomeButton);
        assertFalse(metronome());
    }

    @Test
    public void settingsSavedOnQuitComeBackOnTheNextStart()
    {
        MainActivity main = TestApp.startMain();
        // One tap each: one more white key, a scroll right, the instrument panel, dual mode, the
        // metronome and snap grid. The slider position is read before quitting, to compare after
        // the restart.
        tap(main, R.id.mainKeyboardPlus, R.id.mainKeyboardRight, R.id.instrumentButton, R.id.dualModeButton,
                R.id.metronomeButton, R.id.snapGridButton);
        float position = ((KeyboardSlider) main.findViewById(R.id.mainKeyboardSlider)).getPosRatio();
        // Back asks with the quit warning. The negative answer keeps the screen; only the positive
        // one finishes it.
        main.onBackPressed();
        assertEquals(text(R.string.quit_warning), asked());
        answer(BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        answer(BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        // Everything comes back except snap grid, which starts off both on its button and in
        // NoteEditor.
        main = TestApp.startMain();
        KeyboardView keys = main.findViewById(R.id.mainKeyboardView);
        assertEquals(13, keys.getWhiteKeysPerScreen());
        assertEquals(position, keys.getOffsetRatio(), 0.01f);
        assertTrue(shown(main, R.id.instrumentLayout) && checked(main, R.id.instrumentButton));
        assertTrue(shown(main, R.id.subKeyboardView) && checked(main, R.id.dualModeButton));
        assertTrue(checked(main, R.id.metronomeButton) && metronome());
        assertFalse(checked(main, R.id.snapGridButton) || NoteEditor.snapGrid);

        // the editor is left for the sequencer on the next start
        main.onOptionSelected(0, 0);
        main.onBackPressed();
        answer(BUTTON_POSITIVE);
        assertTrue(shown(TestApp.startMain(), R.id.sequencerView));
    }

    private static ListView menu(MainActivity main)
    {
        // Opens the menu popup and hands back its list, so rows can be clicked by position.
        tap(main, R.id.menuButton);
        PopupWindow popup = shadowOf(getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(R.id.menuList);
    }

    /** A menu row that leaves the app asks first; OK opens its target. */
    private static Intent leaveBy(int row)
    {
        // Each call starts a fresh MainActivity, since the previous one has finished.
        MainActivity main = TestApp.startMain();
        // Clicking a row closes the popup before the quit warning shows.
        shadowOf(menu(main)).performItemClick(row);
        assertFalse(shadowOf(getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(text(R.string.quit_warning), asked());
        answer(BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        return next(main);
    }

    @Test
    public void menuLeavesForDocumentsAboutAndTutorialAndOpensContact()
    {
        // Rows 1 and 3 open the documents and about screens, and row 4 opens a view intent; row 2
        // stays in the app.
        assertEquals(DocumentActivity.class.getName(), leaveBy(1).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), leaveBy(3).getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, leaveBy(4).getAction());

        MainActivity main = TestApp.startMain();
        shadowOf(menu(main)).performItemClick(2);
        Dialog service = ShadowDialog.getLatestDialog();
        // Without ctft the group row is hidden. The email button starts a wrapper intent whose
        // EXTRA_INTENT carries the mailto address.
        assertFalse(service.findViewById(R.id.qqGroupLayout).isShown());
        tap(service.findViewById(R.id.sendEmailButton));
        assertEquals("mailto", next(main).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getScheme());

        // The same dialog instance is shown again when the menu row is clicked a second time, and
        // with ctft set it now shows the group row.
        TestApp.prefs().edit().putBoolean("ctft", true).commit();
        shadowOf(menu(main)).performItemClick(2);
        assertTrue(service.findViewById(R.id.qqGroupLayout).isShown());
        tap(service.findViewById(R.id.copyQQGroupButton));
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        // Copying puts the group number string on the clipboard and shows a success toast.
        assertEquals(text(R.string.qq_group_number), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(text(R.string.copy_clipboard_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webPagesComeFromAssets() throws Exception
    {
        String[] pages = {"user_agreement.html", "privacy_policy.html"};
        for (int type = 1; type <= 2; ++type)
        {
            Intent intent = new Intent().putExtra("showType", type);
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            WebView web = page.findViewById(R.id.webView);
            // Type 1 loads the user agreement and type 2 the privacy policy, both from the app's
            // assets.
            assertEquals("file:////android_asset/" + pages[type - 1], shadowOf(web).getLastLoadedUrl());
            // Opening an asset throws if the file is not among the assets, so this also checks
            // that the page exists.
            page.getAssets().open(pages[type - 1]).close();
        }
    }
}
