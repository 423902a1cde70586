/*
 * Drives MainActivity under Robolectric by sending touch events and clicks to its real views,
 * dialogs and popup, then checks what lands in SoundEngine, the tracks, the keyboard instrument
 * and private fields read by reflection. The input helpers (touch, drag, tap, slide, turn, pick,
 * confirm, answer) run the main looper after each event or click, so work the views posted is done
 * before the next assertion. The lookup helpers inDialog, popup and confirm always read the most
 * recent dialog or popup window, so a test must open the window it inspects just before reading
 * from it. Every test starts the activity afresh through TestApp.startMain.
 */
package com.solderia.bandone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solderia.bandone.engine.*;
import com.solderia.bandone.widget.Button;
import com.solderia.bandone.widget.Knob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import storage.StoragePaths;
import stubs.engine.EngineState;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 6, 9, 10, 11, 12 and 15: MainActivity's dialogs and panels, driven by touches on the app's views. */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest
{
    /**
     * Set at the start of each test; view(id) looks ids up in it and field reads its private
     * members.
     */
    private MainActivity activity;

    /**
     * Builds an event at (x, y) in the view's own coordinates with down and event times of 0,
     * sends it through dispatchTouchEvent, then idles the main looper so callbacks the view posted
     * have run before the caller asserts.
     */
    private static void touch(View view, int action, float x, float y)
    {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One DOWN, a single MOVE straight to the end point and an UP at that same point, so the
     * widget sees the whole change as one step and the release adds no further movement.
     */
    private static void drag(View view, float x0, float y0, float x1, float y1)
    {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    /**
     * Press and release at the same point (1, 1) with no move between, so the view sees a click
     * rather than a drag.
     */
    private static void tap(View view)
    {
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    /** Value x / 250. */
    private static void slide(View slider, float x)
    {
        // Lays the slider out 260 px wide and 10 px high, then drags from x = 200 along y = 5, its
        // middle row; by the rule above x = 50 gives 50 / 250 = 0.2 and x = 150 gives 0.6.
        slider.layout(0, 0, 260, 10);
        drag(slider, 200, 5, x, 5);
    }

    /** 1000 px up is the full range. */
    private static void turn(View knob, float amount)
    {
        // Drags straight up from y = 500 by amount × 1000 px, with x fixed at 10: 0.2 ends at y =
        // 300, and a negative amount such as -0.3 drags down to y = 800.
        drag(knob, 10, 500, 10, 500 - amount * 1000);
    }

    private View view(int id)
    {
        return activity.findViewById(id);
    }

    /**
     * Reads from whichever dialog was shown last, so a dialog opened by a later action hides
     * earlier ones; the result is cast to the view type the caller assigns it to.
     */
    private static <T extends View> T inDialog(int id)
    {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void pick(ListView list, int position)
    {
        // Passes no row view and uses the position as the row id too, then idles the looper so
        // what the item listener started, such as another dialog, is done.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(ListView list)
    {
        // Asks the adapter for each row with no view to reuse and reads its itemLabel text, giving
        // the labels in adapter order; a row without that TextView makes the lookup or cast fail.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); ++i)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.itemLabel)).getText().toString());
        return texts;
    }

    private ListView trackOptions(int track)
    {
        ((ViewGroup) view(R.id.sequencerView)).getChildAt(track).performLongClick();
        // The child index of the sequencer view is taken as the track index; the long press opens
        // that track's option dialog and its optionList is returned.
        return inDialog(R.id.optionList);
    }

    private static PopupWindow popup()
    {
        // The font chooser shows in a popup window, so this is where its list and labels are
        // found.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void confirm(int button)
    {
        // Takes one of AlertDialog's BUTTON_ constants, clicks that button of the latest alert
        // dialog and idles the looper so its handler has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(String name)
    {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
        confirm(AlertDialog.BUTTON_POSITIVE);
    }

    private static Object field(Object owner, String name) throws Exception
    {
        // When owner is a Class the field is static and read with a null target, otherwise it is
        // an instance field of the owner's runtime class; getDeclaredField sees only fields
        // declared on that exact class, so an inherited field throws NoSuchFieldException.
        boolean type = owner instanceof Class;
        Field field = (type ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(type ? null : owner);
    }

    private static String text(View label)
    {
        return ((TextView) label).getText().toString();
    }

    @Test
    public void tempoDialogSetsTempoOnReleaseAndSignaturesSetTicksAndGrid() throws Exception
    {
        activity = TestApp.startMain();
        // Tapping the beat indicator opens the tempo dialog, whose label starts at the engine's
        // current tempo.
        tap(view(R.id.beatIndicator));
        View slider = inDialog(R.id.tempoSlider);
        View label = inDialog(R.id.tempoLabel);
        int tempo = SoundEngine.tempo;
        assertEquals(tempo + " BPM", text(label));
        // Same layout as slide, but the events go one at a time so the state can be checked
        // between MOVE and UP.
        slider.layout(0, 0, 260, 10);
        touch(slider, MotionEvent.ACTION_DOWN, 200, 5);
        touch(slider, MotionEvent.ACTION_MOVE, 125, 5);
        // At x = 125 the slider stands at 125 / 250 = 0.5, and 175 is the middle of 50..300; the
        // label follows the finger before release.
        assertEquals("175 BPM", text(label));
        // While the finger is down neither the engine's tempo nor EngineState's private tempo
        // changes; both become 175 only on the UP.
        assertEquals(Arrays.asList(tempo, tempo), Arrays.asList(SoundEngine.tempo, field(EngineState.class, "tempo")));
        touch(slider, MotionEvent.ACTION_UP, 125, 5);
        assertEquals(Arrays.asList(175, 175), Arrays.asList(SoundEngine.tempo, field(EngineState.class, "tempo")));

        // Plus and minus step by one within 50..300.
        tap(inDialog(R.id.plusTempoButton));
        assertEquals("176 BPM", text(label));
        // The static is set directly to test the edges: plus at 300 stays 300, and two minuses
        // from 51 stop at 50 instead of reaching 49.
        SoundEngine.tempo = 300;
        tap(inDialog(R.id.plusTempoButton));
        assertEquals(300, SoundEngine.tempo);
        SoundEngine.tempo = 51;
        tap(inDialog(R.id.minusTempoButton));
        tap(inDialog(R.id.minusTempoButton));
        assertEquals(50, SoundEngine.tempo);

        // 3/4, 6/8, 4/4: the engine's ticks per beat and bar and the editor's grid follow.
        Object grid = field(activity, "engineView");
        int[] buttons = {R.id.signatureButton2, R.id.signatureButton3, R.id.signatureButton1};
        // Each pair is ticks per beat and per bar: 3 × 480 = 1440, 6 × 240 = 1440 and 4 × 480 =
        // 1920.
        int[][] ticks = {{480, 1440}, {240, 1440}, {480, 1920}};
        for (int i = 0; i < 3; ++i)
        {
            tap(inDialog(buttons[i]));
            // The checked list runs engine beat, engine bar, editor bar, editor beat, hence each
            // pair spread as [0], [1], [1], [0].
            assertEquals(Arrays.asList(ticks[i][0], ticks[i][1], ticks[i][1], ticks[i][0]), Arrays.asList(field(EngineState.class, "ticksPerBeat"),
                    field(EngineState.class, "barTicks"), field(grid, "barTicks"), field(grid, "beatTicks")));
        }
        // Tapping the already chosen 4/4 again leaves it checked and 3/4 unchecked, so the
        // signature buttons behave as one group.
        tap(inDialog(R.id.signatureButton1));
        assertTrue(((Button) inDialog(R.id.signatureButton1)).isChecked() && !((Button) inDialog(R.id.signatureButton2)).isChecked());
    }

    @Test
    public void trackOptionsEditLoadMixEffectsRenameAndReset()
    {
        activity = TestApp.startMain();
        Track track = SoundEngine.instance().tracks.get(1);
        // Row 0 makes track 1 the editing track and shows the editor's control bar; back leaves
        // the editor before the next option.
        pick(trackOptions(1), 0);
        assertSame(track, SoundEngine.editingTrack);
        assertEquals(View.VISIBLE, view(R.id.editorControlBar).getVisibility());
        tap(view(R.id.backButton));
        // Rows 1 to 3 (load instrument, mixer, effects) are driven in the tests of jobs 9 to 11.
        pick(trackOptions(1), 4);
        // The first rename sets the label; the second, with an empty name, only toasts
        // request_name and keeps "Bass".
        answer("Bass");
        pick(trackOptions(1), 4);
        answer("");
        assertEquals(activity.getString(R.string.request_name), ShadowToast.getTextOfLatestToast());
        assertEquals("Bass", track.label);

        // Reset only after confirmation.
        track.clip.insertNote(0, 120, 60, 0.8f);
        // One note is added so the reset has something to clear, and the count is taken after it.
        int notes = track.clip.notes.size();
        pick(trackOptions(1), 5);
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(notes, track.clip.notes.size());
        pick(trackOptions(1), 5);
        confirm(AlertDialog.BUTTON_POSITIVE);
        // A confirmed reset also drops the label from the rename, back to null.
        assertTrue(track.clip.notes.isEmpty());
        assertNull(track.label);
        // A drum track has no instrument to load.
        assertEquals(5, trackOptions(7).getCount());
        // Dismissed so the isShowing check below can only pass if the long press opens a dialog of
        // its own.
        ShadowDialog.getLatestDialog().dismiss();

        // A long press opens the options and leaves the track as it was; a tap still queues it.
        View cell = ((ViewGroup) view(R.id.sequencerView)).getChildAt(3);
        touch(cell, MotionEvent.ACTION_DOWN, 1, 1);
        // Holding for the long-press timeout plus 100 ms lets the posted long-press check fire
        // before the UP arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(cell, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The long press makes track 3 the editing track, while its state stays 0.
        assertSame(SoundEngine.instance().tracks.get(3), SoundEngine.editingTrack);
        assertEquals(0, SoundEngine.instance().tracks.get(3).getState());
        ShadowDialog.getLatestDialog().dismiss();
        tap(cell);
        // queued, or already playing if the engine's clock has reached the next bar
        assertNotEquals(0, SoundEngine.instance().tracks.get(3).getState());
    }

    @Test
    public void chooserBrowsesFiltersAndLoadsFontsForKeyboardAndTrack() throws Exception
    {
        activity = TestApp.startMain();
        // Four files with the same text go next to the fonts already in the instrument folder: one
        // not ending in .sf2, one hidden, one broken and one in a new subfolder; mkdir fails the
        // test if sub already exists.
        File fonts = new File(StoragePaths.instrumentDir);
        assertTrue(new File(fonts, "sub").mkdir());
        for (String name : new String[] {"notes.txt", ".hidden.sf2", "bad.sf2", "sub/Extra.sf2"})
            Files.write(new File(fonts, name).toPath(), "not a sound font".getBytes());

        tap(view(R.id.loadInstrumentButton));
        View root = popup().getContentView();
        ListView files = root.findViewById(R.id.assetList);
        List<String> fontRows = Arrays.asList("sub", "Basic Synth.sf2", "Sine Lead.sf2", "bad.sf2");
        // The folder comes first, and notes.txt and .hidden.sf2 are left out of the listing.
        assertEquals(fontRows, rows(files));
        // Row 0 opens sub, which lists only Extra.sf2, and the folder label shows its name.
        pick(files, 0);
        assertEquals(Arrays.asList("Extra.sf2"), rows(files));
        assertEquals("sub", text(root.findViewById(R.id.currentFolderLabel)));
        tap(root.findViewById(R.id.backButton));
        assertEquals(fontRows, rows(files));
        // Two more back taps climb above the instrument folder to the root, labelled with
        // root_path; picking the row named after that folder goes back into it.
        tap(root.findViewById(R.id.backButton));
        tap(root.findViewById(R.id.backButton));
        assertEquals(activity.getString(R.string.root_path), text(root.findViewById(R.id.currentFolderLabel)));
        pick(files, rows(files).indexOf(fonts.getName()));

        // A file that is no sound font leaves the chooser open, and its label then shows the error.
        pick(files, 3);
        assertTrue(popup().isShowing());
        // The file label is read from the root view fetched at the start, so the chooser's views
        // are expected to be reused when it opens again.
        tap(view(R.id.loadInstrumentButton));
        // The label ends with the third entry of AppConfig.resultTexts in brackets.
        assertTrue(text(root.findViewById(R.id.fileNameLabel)).endsWith("(" + AppConfig.resultTexts[2] + ")"));

        // One preset applies at once to the keyboard instrument.
        pick(files, 2);
        Instrument keyboard = SoundEngine.instance().keyboardInstrument;
        // Row 2 is Sine Lead.sf2; with one preset the chooser closes and both the instrument and
        // its label take the name without the .sf2 ending.
        assertFalse(popup().isShowing());
        assertEquals(Arrays.asList("Sine Lead", "Sine Lead"), Arrays.asList(keyboard.presetName, text(view(R.id.instrumentLabel))));

        // Several presets open the chooser list; the pick selects that preset of the track.
        Instrument track = (Instrument) SoundEngine.instance().tracks.get(2);
        // Row 1 of track 2's options opens the chooser for the track, and the files list fetched
        // earlier is used again.
        pick(trackOptions(2), 1);
        // Row 1 is Basic Synth.sf2, which brings up a dialog listing its three presets.
        pick(files, 1);
        assertFalse(popup().isShowing());
        ListView presets = inDialog(R.id.optionList);
        assertEquals(3, presets.getCount());
        String second = rows(presets).get(1);
        pick(presets, 1);
        // The track keeps the font's file name, the picked index and that row's text, while the
        // keyboard keeps Sine Lead.
        assertEquals(Arrays.asList("Basic Synth.sf2", 1, second), Arrays.asList(track.soundFontName, track.presetIndex, track.presetName));
        assertEquals("Sine Lead", keyboard.presetName);
    }

    @Test
    public void mixerSetsVolumeAndPanOfTrackOrDrumChannel()
    {
        activity = TestApp.startMain();
        Track track = SoundEngine.instance().tracks.get(0);
        pick(trackOptions(0), 2);
        // Row 2 opened the mixer; x = 50 gives volume 50 / 250 = 0.2, and the 300 px drag down
        // moves pan 0.3 below where it started, to 0.2.
        slide(inDialog(R.id.volumeSlider), 50);
        turn(inDialog(R.id.panKnob), -0.3f);
        assertEquals(0.2f, track.getVolume(), 1e-4);
        assertEquals(0.2f, track.getPan(), 1e-4);

        Drum drum = (Drum) SoundEngine.instance().tracks.get(6);
        // The drum is reset before one channel is added, so that channel is child 0 of the channel
        // list that row 0 shows.
        drum.resetTrack();
        DrumChannel channel = drum.addChannel();
        pick(trackOptions(6), 0);
        ((ViewGroup) view(R.id.drumChannelList)).getChildAt(0).performLongClick();
        // Row 1 of the channel's own options opens the mixer bound to the channel: x = 150 gives
        // 0.6, and a 250 px drag up moves pan by 0.25 to 0.75.
        pick(inDialog(R.id.optionList), 1);
        slide(inDialog(R.id.volumeSlider), 150);
        turn(inDialog(R.id.panKnob), 0.25f);
        assertEquals(0.6f, channel.getVolume(), 1e-4);
        assertEquals(0.75f, channel.getPan(), 1e-4);
        // The drum's own volume stays at 1.
        assertEquals(1f, drum.getVolume(), 1e-4);
    }

    @Test
    public void effectsPanelCyclesTogglesAndSetsKeyboardOrTrackParameters()
    {
        activity = TestApp.startMain();
        Instrument keyboard = SoundEngine.instance().keyboardInstrument;
        Track track = SoundEngine.instance().tracks.get(3);
        tap(view(R.id.fxButton));
        // The panel opens on the keyboard instrument's reverb, with all four knobs shown.
        assertEquals(View.VISIBLE, view(R.id.fxKnob4).getVisibility());

        // Left from reverb wraps to tremolo (three knobs, parameter 14 first); right wraps back.
        tap(view(R.id.fxLeftButton));
        assertEquals(View.GONE, view(R.id.fxKnob4).getVisibility());
        // Knob 1 up by 0.2 moves parameter 14 to 0.7, and the state button turns effect 4 on.
        turn(view(R.id.fxKnob1), 0.2f);
        tap(view(R.id.fxStateButton));
        assertEquals(0.7f, keyboard.getFxParam(14), 1e-4);
        assertTrue(keyboard.getFxState(4));
        tap(view(R.id.fxRightButton));
        assertEquals(View.VISIBLE, view(R.id.fxKnob4).getVisibility());
        // The reverb's state button shows unchecked; knob 4 sets parameter 3, which 0.1 down
        // leaves at 0.4.
        assertFalse(((Button) view(R.id.fxStateButton)).isChecked());
        turn(view(R.id.fxKnob4), -0.1f);
        assertEquals(0.4f, keyboard.getFxParam(3), 1e-4);

        // From the track options the panel reads and writes the track.
        pick(trackOptions(3), 3);
        assertEquals(View.VISIBLE, view(R.id.trackFxButton).getVisibility());
        // Knob 4 shows the track's 0.5, not the 0.4 just set on the keyboard.
        assertEquals(0.5f, ((Knob) view(R.id.fxKnob4)).getValue(), 1e-4);
        turn(view(R.id.fxKnob2), 0.3f);
        tap(view(R.id.fxStateButton));
        // Knob 2 up by 0.3 puts 0.8 on the track's parameter 1 and the state button turns the
        // track's effect 0 on; the keyboard's parameter 1 stays 0.5 and its effect 0 off.
        assertEquals(0.8f, track.getFxParam(1), 1e-4);
        assertTrue(track.getFxState(0));
        assertEquals(0.5f, keyboard.getFxParam(1), 1e-4);
        assertFalse(keyboard.getFxState(0));
    }

    @Test
    public void instrumentKnobsWriteKeyboardInstrumentAndShowEachValue()
    {
        activity = TestApp.startMain();
        Instrument keyboard = SoundEngine.instance().keyboardInstrument;
        // Distinct starting values, so each knob is shown to read its own setting when the panel
        // opens.
        keyboard.setGain(0.1f);
        keyboard.setAttack(0.2f);
        keyboard.setDecay(0.3f);
        keyboard.setSustain(0.4f);
        keyboard.setRelease(0.6f);
        tap(view(R.id.instrumentButton));
        int[] knobs = {R.id.instrumentGainKnob, R.id.instrumentAttackKnob, R.id.instrumentDecayKnob,
                R.id.instrumentSustainKnob, R.id.instrumentReleaseKnob};
        float[] shown = {0.1f, 0.2f, 0.3f, 0.4f, 0.6f};
        for (int i = 0; i < knobs.length; ++i)
        {
            assertEquals(shown[i], ((Knob) view(knobs[i])).getValue(), 1e-4);
            // Knob i turns by 0.1 × (i + 1): 0.1 + 0.1 = 0.2, 0.2 + 0.2 = 0.4, 0.3 + 0.3 = 0.6,
            // 0.4 + 0.4 = 0.8, and release 0.6 + 0.5 = 1.1, which is expected to stop at 1.
            turn(view(knobs[i]), 0.1f * (i + 1));
        }
        float[] set = {keyboard.getGain(), keyboard.getAttack(), keyboard.getDecay(), keyboard.getSustain(), keyboard.getRelease()};
        assertArrayEquals(new float[] {0.2f, 0.4f, 0.6f, 0.8f, 1f}, set, 1e-4f);
    }

    @Test
    public void recordingIsGatedThenSavedAsMp3ByName() throws Exception
    {
        activity = TestApp.startMain();
        Button record = (Button) view(R.id.recordButton);
        // Before ctft is set, record opens the dialog with the buy button and stays unchecked.
        tap(record);
        Dialog pro = ShadowDialog.getLatestDialog();
        assertTrue(pro.isShowing() && pro.findViewById(R.id.buyProButton) != null && !record.isChecked());
        pro.dismiss();

        // commit writes the preference at once, so the next tap sees it.
        TestApp.prefs().edit().putBoolean("ctft", true).commit();
        tap(record);
        assertTrue(record.isChecked());
        // Lets 100 ms of real time pass between start and stop, so the take spans some time.
        Thread.sleep(100);
        tap(record);
        answer("take1");
        // The mp3 is checked only after TestApp.settle returns.
        TestApp.settle();
        assertTrue(new File(StoragePaths.mp3Dir, "take1.mp3").length() > 0);

        // A second take, started and stopped at once and given an empty name, toasts request_name
        // and writes nothing, so take1.mp3 stays the only file.
        tap(record);
        tap(record);
        answer("");
        assertEquals(activity.getString(R.string.request_name), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("take1.mp3"), Arrays.asList(new File(StoragePaths.mp3Dir).list()));
    }
}
