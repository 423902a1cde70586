/*
 * Runs the note editor inside a started MainActivity by touching points computed from tick and key
 * numbers. enter resets a track, adding three channels to a drum, opens the editor on it and
 * measures the side keyboard to get one row's height. x and y map a tick and a key to a point, and
 * tap, drag and click send touches and drain the main looper. The tests cover instrument note
 * editing, triplet and snap grid steps, drum rows and the ruler's bar labels.
 */
package com.solderia.bandone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.badlogic.gdx.graphics.Texture;
import com.solderia.bandone.engine.Drum;
import com.solderia.bandone.engine.Note;
import com.solderia.bandone.engine.SoundEngine;
import com.solderia.bandone.engine.Track;
import com.solderia.bandone.view.DrumChannelList;
import com.solderia.bandone.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The note editor as MainActivity runs it: touches on the engine view inside kernelView, the
 * editor's buttons, the side views whose rows the editor's rows follow.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest
{
    private MainActivity activity;
    private View editor;
    private float rowPitch;

    private Track enter(int trackIndex)
    {
        activity = TestApp.startMain();
        Track track = SoundEngine.instance().tracks.get(trackIndex);
        track.resetTrack();
        if (track instanceof Drum)
        {
            ((Drum) track).addChannel();
            ((Drum) track).addChannel();
            ((Drum) track).addChannel();
        }
        SoundEngine.editingTrack = track;
        activity.onOptionSelected(0, 0);
        editor = ((ViewGroup) activity.findViewById(R.id.kernelView)).getChildAt(0);
        // Rows are placed by the side keyboard's own height, so they must match the editor's.
        View keys = activity.findViewById(R.id.sideKeyboardView);
        keys.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // y places keys 0 to 84, so the keyboard holds 85 rows; a measured height of 850 px gives
        // 10 px per row.
        rowPitch = keys.getMeasuredHeight() / 85f;
        return track;
    }

    private static float x(int tick)
    {
        // One sideKeyHeight spans 120 ticks after the left padding, and the half pixel lands
        // inside the column; e.g. tick 240 is two sideKeyHeights past the padding.
        return NoteEditor.sideKeyPadding + tick * NoteEditor.sideKeyHeight / 120f + 0.5f;
    }

    private float y(int key)
    {
        // Key 84 is the top row under the ruler, and each lower key is one row further down. The
        // 0.5 aims at the row's middle, so key 60 lies 24.5 rows below the ruler.
        return NoteEditor.rulerHeight + (84 - key + 0.5f) * rowPitch;
    }

    private void touch(View view, int action, float x, float y)
    {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void drag(float x0, float y0, float x1, float y1)
    {
        touch(editor, MotionEvent.ACTION_DOWN, x0, y0);
        touch(editor, MotionEvent.ACTION_MOVE, x1, y1);
        touch(editor, MotionEvent.ACTION_UP, x1, y1);
        // Draining the main looper lets posted work run before the asserts; tap is a drag that
        // does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(float x, float y)
    {
        drag(x, y, x, y);
    }

    private void click(int id)
    {
        View button = activity.findViewById(id);
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        touch(button, MotionEvent.ACTION_UP, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String velocity()
    {
        return ((TextView) activity.findViewById(R.id.velocityLabel)).getText().toString();
    }

    @Test
    public void instrumentNotesAreAddedSelectedMovedLengthenedCopiedAndDeleted()
    {
        ArrayList<Note> notes = enter(0).clip.notes;
        ArrayList<Note> selection = SoundEngine.instance().selectingNotes;

        // A tap adds a sixteenth on the grid step it falls in, selected, and the velocity follows.
        tap(x(130), y(60));
        Note first = notes.get(0);
        // Tick 130 lies in the step from 120, so the note runs from 120 to 240 on key 60.
        assertEquals(Arrays.asList(120, 240, 60), Arrays.asList(first.startTick, first.endTick, first.pitch));
        assertEquals(Collections.singletonList(first), selection);
        assertEquals("80", velocity());
        // The velocity slider's thumb is drawn up from the bottom; grabbed there, it drags the
        // selection's velocity from 0.8 to 0.9.
        View slider = activity.findViewById(R.id.velocitySlider);
        slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
        // grab is where the thumb's centre sits for 0.8: 0.2 of the travel below the top plus half
        // the width. Moving up by 0.1 of the travel adds 0.1.
        float travel = slider.getHeight() - slider.getWidth(), grab = 0.2f * travel + slider.getWidth() / 2f;
        touch(slider, MotionEvent.ACTION_DOWN, 1, grab);
        touch(slider, MotionEvent.ACTION_MOVE, 1, grab - 0.1f * travel);
        touch(slider, MotionEvent.ACTION_UP, 1, grab - 0.1f * travel);
        assertEquals(0.9f, first.velocity, 0.01f);
        tap(x(500), y(62));
        Note second = notes.get(1);
        assertEquals(Collections.singletonList(second), selection);

        // The body moves the note two steps on and one key up; its end lengthens it.
        drag(x(490), y(62), x(730), y(63));
        // The grab at 490 moves by 240 ticks, two steps, so 480..600 becomes 720..840 with its
        // length kept, and key 62 becomes 63.
        assertEquals(Arrays.asList(720, 840, 63), Arrays.asList(second.startTick, second.endTick, second.pitch));
        drag(x(830), y(63), x(1075), y(63));
        // Grabbed at 830, near the end at 840, and released at 1075, the end lands on the step
        // boundary 1080.
        assertEquals(1080, second.endTick);

        // A tap on a note selects it; with multi select it is added.
        tap(x(130), y(60));
        assertEquals(Collections.singletonList(first), selection);
        click(R.id.multiSelectButton);
        tap(x(800), y(63));
        assertEquals(Arrays.asList(first, second), selection);

        // Copies land after the selection (120..1080) and become the selection; delete drops them.
        click(R.id.copyButton);
        assertEquals(4, notes.size());
        // The selection spans 960 ticks, so each copy is shifted by 960: 120 becomes 1080 and 720
        // becomes 1680.
        assertEquals(Arrays.asList(1080, 60, 1680, 63), Arrays.asList(selection.get(0).startTick, selection.get(0).pitch,
                selection.get(1).startTick, selection.get(1).pitch));
        click(R.id.deleteButton);
        assertEquals(Arrays.asList(first, second), notes);
        assertTrue(selection.isEmpty());
        assertEquals("--", velocity());
        click(R.id.allSelectButton);
        assertEquals(notes, selection);

        // One box selects what it covers, then the box mode ends.
        click(R.id.multiSelectButton);
        click(R.id.boxSelectButton);
        drag(x(100), y(61), x(300), y(59));
        // The box over ticks 100 to 300 and keys 61 to 59 covers the first note (120..240, key 60)
        // but not the second.
        assertEquals(Collections.singletonList(first), selection);
        assertFalse(((Button) activity.findViewById(R.id.boxSelectButton)).isChecked());
        drag(x(100), y(61), x(300), y(59));
        // The same drag again changes neither the selection nor the note count.
        assertEquals(Collections.singletonList(first), selection);
        assertEquals(2, notes.size());
    }

    @Test
    public void gridStepsFollowTripletAndSnap()
    {
        ArrayList<Note> notes = enter(1).clip.notes;
        // Triplet steps are 80 ticks, two thirds of 120, so tick 170 lies in the step from 160 and
        // the note lasts 80.
        click(R.id.tripletButton);
        tap(x(170), y(40));
        assertEquals(Arrays.asList(160, 80), Arrays.asList(notes.get(0).startTick, notes.get(0).getLength()));
        // Without snap a note starts where it is tapped and the end follows the finger.
        click(R.id.snapGridButton);
        tap(x(1010), y(40));
        // The tolerance is one pixel expressed in ticks, at 120 ticks per sideKeyHeight.
        assertEquals(1010, notes.get(1).startTick, 120f / NoteEditor.sideKeyHeight);
        drag(x(1085), y(40), x(1200), y(40));
        assertEquals(1200, notes.get(1).endTick, 120f / NoteEditor.sideKeyHeight);
    }

    @Test
    public void drumRowsFollowThePadsAndDeletingAChannelUpdatesThem()
    {
        Drum drum = (Drum) enter(6);
        DrumChannelList pads = (DrumChannelList) activity.findViewById(R.id.drumChannelList);
        pads.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        pads.layout(0, 0, 100, pads.getMeasuredHeight());
        View pad2 = pads.getChildAt(2);
        // One pad height below the third pad's bottom lies past the last channel row, so the tap
        // there adds no note.
        float below = NoteEditor.rulerHeight + pad2.getBottom() + pad2.getHeight();

        tap(x(0), NoteEditor.rulerHeight + pads.getChildAt(1).getTop() + 2);
        tap(x(480), NoteEditor.rulerHeight + pad2.getBottom() - 2);
        tap(x(960), below);
        assertEquals(2, drum.clip.notes.size());
        // The tap 2 px inside pad 1's top and the one 2 px inside pad 2's bottom give pitches 1
        // and 2, the pads' indexes.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(drum.clip.notes.get(0).pitch, drum.clip.notes.get(1).pitch));

        // Long press on the first pad, then "delete" in its menu.
        pads.getChildAt(0).performLongClick();
        activity.onOptionSelected(1, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, drum.channels.size());
        // Removing channel 0 renumbers the later channels, so the notes' pitches drop from 1 and 2
        // to 0 and 1.
        assertEquals(Arrays.asList(0, 1), Arrays.asList(drum.clip.notes.get(0).pitch, drum.clip.notes.get(1).pitch));
        assertEquals(2 + 1, pads.getChildCount());
    }

    @SuppressWarnings("unchecked")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void rulerHasMainActivityRenderItsBarNumbers() throws Exception
    {
        enter(0);
        // Three 4/4 bars start in the view, four 3/4 bars.
        int width = NoteEditor.sideKeyPadding + 48 * NoteEditor.sideKeyHeight - NoteEditor.sideKeyHeight / 2;
        editor.layout(0, 0, width, 300);
        Bitmap bitmap = Bitmap.createBitmap(width, 300, Bitmap.Config.ARGB_8888);
        editor.draw(new Canvas(bitmap));
        Field engineView = MainActivity.class.getDeclaredField("engineView");
        engineView.setAccessible(true);
        Field barLabels = NoteEditor.class.getDeclaredField("barLabels");
        barLabels.setAccessible(true);
        // The labels sit in a private map of the engine view, which is read by reflection and
        // keyed by bar number.
        Map<Integer, Texture> labels = (Map<Integer, Texture>) barLabels.get(engineView.get(activity));
        assertEquals(Arrays.asList(1, 2, 3), new ArrayList<>(labels.keySet()));
        Texture label = labels.get(1);
        assertTrue(label.getHeight() > 0);
        assertTrue(label.getWidth() > 0);

        SoundEngine.timeSignatureType = 1;
        SoundEngine.updateEngineTicks();
        // Ticks are recomputed and the activity is told of the change before the redraw, so the
        // ruler uses the new bar length and the map gains bar 4.
        activity.onSignatureChanged();
        editor.draw(new Canvas(bitmap));
        assertEquals(Arrays.asList(1, 2, 3, 4), new ArrayList<>(labels.keySet()));
    }
}
