/*
 * Draws and edits the notes of the track being edited, and plugs into libGDX as both the
 * application listener and the input processor. create and resize set up the renderers and the
 * bottom-left projection, and render redraws the whole grid each frame. A touch is handled as a
 * small state machine: touchDown picks a mode, touchDragged applies it and touchUp finishes it.
 * Edits change the clip's Note objects and the shared SoundEngine.instance().selectingNotes list
 * directly, then tell the listener. Pixel and tick conversions all go through rowTop, pitchAt, xOf
 * and tickAt, which read the static sizes and flags set from outside.
 */
package com.solderia.bandone;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.solderia.bandone.engine.Drum;
import com.solderia.bandone.engine.MidiClip;
import com.solderia.bandone.engine.Note;
import com.solderia.bandone.engine.SoundEngine;
import com.solderia.bandone.engine.Track;
import com.solderia.bandone.view.KeyboardView;

import java.util.ArrayList;
import java.util.HashMap;

import gfx.EncodedImage;
import gfx.RgbaColor;
import util.TextRenderHost;
import util.TextStyle;

/**
 * The note editor run in the engine view: the notes of SoundEngine.editingTrack on a grid under a
 * ruler with bar numbers, one row per key (85, key 84 at the top) or per drum channel. Touches come
 * in pixels from the top left; the rows scroll with the side view (sideScrollY), the ticks with a
 * drag on an empty place.
 */
public class NoteEditor extends InputAdapter implements ApplicationListener
{
    /**
     * Callbacks to the hosting UI. select, selectBox and sendCommand call them with no null check,
     * so a listener must be set before the first touch or command.
     */
    public interface EditorListener
    {
        void onSelectionChanged();

        void onBoxSelectFinished();

        /**
         * count is the number of drum channels left after the removal.
         */
        void onDrumListChanged(int count);
    }

    // Sizes in pixels, set by MainActivity. A key row is a side key and its line, a drum row a pad
    // and its margin, so the rows line up with SideKeyboardView and DrumChannelList.
    public static int rulerHeight;
    public static int sideKeyHeight;
    public static int sideButtonHeight;
    public static int lineThin;
    public static int lineNormal;
    public static int lineBold;
    public static int sideKeyPadding;
    /**
     * Vertical scroll in pixels, shared with the side view: pitchAt adds it and rowTop subtracts
     * it, so the grid rows and the side keys move together.
     */
    public static int sideScrollY;

    /**
     * Switches gridTicks between sixteenths and sixteenth triplets, which changes the grid lines,
     * snapping and the length of new notes.
     */
    public static boolean tripletEnabled;
    public static boolean boxSelectEnabled;
    public static boolean multiSelectEnabled;
    /**
     * When false, snap only rounds to whole ticks, and a dragged note end may come within one tick
     * of its start.
     */
    public static boolean snapGrid;

    /**
     * Key pitches run from 0 to 84, and rowOf turns pitch 84 into row 0.
     */
    private static final int KEY_COUNT = 85;
    /**
     * Velocity on the clip's 0..1 scale.
     */
    private static final float NEW_NOTE_VELOCITY = 0.8f;

    /**
     * Modes of the current touch: EMPTY scrolls or adds a note, MOVE shifts the selection, LENGTH
     * drags a note's end and BOX marks a selection rectangle.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_EMPTY = 1;
    private static final int TOUCH_MOVE = 2;
    private static final int TOUCH_LENGTH = 3;
    private static final int TOUCH_BOX = 4;

    private static final RgbaColor LINE_COLOR = new RgbaColor(0.3f, 0.3f, 0.32f, 1f);
    private static final RgbaColor ROW_COLOR = new RgbaColor(0.18f, 0.18f, 0.2f, 1f);
    private static final RgbaColor BLACK_ROW_COLOR = new RgbaColor(0.13f, 0.13f, 0.15f, 1f);
    private static final RgbaColor NOTE_COLOR = new RgbaColor(0.2f, 0.6f, 0.9f, 1f);
    private static final RgbaColor SELECTED_COLOR = new RgbaColor(1f, 0.6f, 0.2f, 1f);
    private static final RgbaColor BOX_COLOR = new RgbaColor(1f, 1f, 1f, 0.2f);
    private static final RgbaColor RULER_COLOR = new RgbaColor(0.24f, 0.24f, 0.26f, 1f);
    private static final RgbaColor TEXT_COLOR = new RgbaColor(0.85f, 0.85f, 0.85f, 1f);
    private static final RgbaColor PLAYHEAD_COLOR = new RgbaColor(1f, 0.3f, 0.3f, 1f);

    private EditorListener listener;
    private TextRenderHost.TextRenderListener textRenderListener;
    private boolean editorMode;
    private ShapeRenderer shapes;
    private SpriteBatch batch;
    private final HashMap<Integer, Texture> barLabels = new HashMap<>();
    private int width;
    private int height;
    /**
     * Copied from SoundEngine by refreshGrid, and used only to choose grid line weights and bar
     * label positions.
     */
    private int barTicks;
    private int beatTicks;
    /**
     * Horizontal scroll in pixels, never below 0, so tick 0 can sit no further right than
     * sideKeyPadding.
     */
    private int scrollX;

    // The touch in progress: what it does, where it went down and how far it moved the selection.
    private int touchMode;
    private Note touchedNote;
    private boolean dragged;
    private int downX;
    private int downY;
    private int lastX;
    private int lastY;
    /**
     * How far the selection has already moved in this touch, so each drag step applies only the
     * difference from the total offset.
     */
    private int movedTicks;
    private int movedPitches;

    public void setListener(EditorListener listener)
    {
        this.listener = listener;
    }

    public void setTextRenderListener(TextRenderHost.TextRenderListener listener)
    {
        textRenderListener = listener;
    }

    /**
     * Entering or leaving the editor drops any touch in progress, scrolls back to tick 0 and
     * rereads the bar length.
     */
    public void setEditorMode(boolean on)
    {
        editorMode = on;
        touchMode = TOUCH_NONE;
        scrollX = 0;
        refreshGrid();
    }

    public void refreshGrid()
    {
        barTicks = SoundEngine.barTicks;
        // For example, a bar of 1920 ticks in 4 beats gives beatTicks 480.
        beatTicks = barTicks / SoundEngine.barBeats();
    }

    /**
     * Command 0 removes a drum channel, 1 deletes the selection, 2 duplicates it and 3 selects all
     * notes; every command ends by notifying the listener, even if it changed nothing.
     */
    public void sendCommand(int command)
    {
        ArrayList<Note> selection = SoundEngine.instance().selectingNotes;
        MidiClip clip = SoundEngine.editingTrack.clip;
        if (command == 0)
        {
            // Removing the editing channel also drops its notes, selected ones included.
            Drum drum = (Drum) SoundEngine.editingTrack;
            drum.removeChannel();
            listener.onDrumListChanged(drum.channels.size());
        }
        else if (command == 1)
        {
            for (Note note : selection)
            {
                clip.removeNote(note);
            }
            selection.clear();
        }
        else if (command == 2 && !selection.isEmpty())
        {
            // The copies start where the selection ends, and become the selection.
            int first = Integer.MAX_VALUE;
            int last = 0;
            for (Note note : selection)
            {
                first = Math.min(first, note.startTick);
                last = Math.max(last, note.endTick);
            }
            ArrayList<Note> copies = new ArrayList<>();
            for (Note note : selection)
            {
                copies.add(clip.insertNote(note.startTick + last - first, note.getLength(), note.pitch, note.velocity));
            }
            selection.clear();
            selection.addAll(copies);
        }
        else if (command == 3)
        {
            selection.clear();
            selection.addAll(clip.notes);
        }
        listener.onSelectionChanged();
    }

    @Override
    public void create()
    {
        shapes = new ShapeRenderer();
        batch = new SpriteBatch();
        // Makes the touch methods below receive the events.
        Gdx.input.setInputProcessor(this);
    }

    @Override
    public void resize(int width, int height)
    {
        this.width = width;
        this.height = height;
        // The projection's origin is the bottom left, while touches come from the top left; fill
        // converts between the two.
        Matrix4 projection = new Matrix4().setToOrtho2D(0, 0, width, height);
        shapes.setProjectionMatrix(projection);
        batch.setProjectionMatrix(projection);
    }

    @Override
    public void render()
    {
        // The full-screen fill uses the line colour, so the gaps left between rows and above the
        // grid show as lines.
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        fill(LINE_COLOR, 0, 0, width, height);
        if (!editorMode)
        {
            shapes.end();
            return;
        }
        // The rows leave their gap to the line colour below; rows of black keys are darker.
        for (int row = 0; row < rowCount(); ++row)
        {
            boolean blackKey = !isDrum() && !KeyboardView.IS_WHITE_KEY[rowOf(row) % KeyboardView.KEYS_PER_OCTAVE];
            fill(blackKey ? BLACK_ROW_COLOR : ROW_COLOR, 0, rowTop(rowOf(row)), width, rowHeight() - rowGap());
        }
        int step = gridTicks();
        // Starts at the grid line at or before the left edge, never below tick 0, and stops at the
        // first line past the right edge.
        for (int tick = (int) Math.max(0, tickAt(0)) / step * step; xOf(tick) < width; tick += step)
        {
            // A line on a bar boundary is bold and one on a beat is normal, so grid lines that
            // fall between beats stay thin.
            int line = tick % barTicks == 0 ? lineBold : tick % beatTicks == 0 ? lineNormal : lineThin;
            fill(LINE_COLOR, xOf(tick), rulerHeight, line, height - rulerHeight);
        }
        for (Note note : SoundEngine.editingTrack.clip.notes)
        {
            // Note width is its length in ticks times tickWidth, truncated to whole pixels.
            fill(SoundEngine.instance().selectingNotes.contains(note) ? SELECTED_COLOR : NOTE_COLOR, xOf(note.startTick),
                    rowTop(note.pitch), (int) (note.getLength() * tickWidth()), rowHeight() - rowGap());
        }
        if (touchMode == TOUCH_BOX)
        {
            fill(BOX_COLOR, Math.min(downX, lastX), Math.min(downY, lastY), Math.abs(lastX - downX), Math.abs(lastY - downY));
        }
        // Drawn after the rows and notes so that rows scrolled up past rulerHeight end up behind
        // the ruler.
        fill(RULER_COLOR, 0, 0, width, rulerHeight);
        fill(PLAYHEAD_COLOR, xOf(SoundEngine.editingTrack.getPlayhead()), 0, lineBold, height);
        shapes.end();

        // Labels use the sprite batch, so they are drawn only after the shape batch has ended.
        batch.begin();
        // bar is zero-based here, while the labels show bar + 1.
        for (int bar = (int) Math.max(0, tickAt(0)) / barTicks; xOf(bar * barTicks) < width; ++bar)
        {
            Texture label = barLabel(bar + 1);
            // The y coordinate counts up from the bottom, and this value centres the label
            // vertically in the ruler.
            batch.draw(label, xOf(bar * barTicks) + lineBold * 2, height - (rulerHeight + label.getHeight()) / 2);
        }
        batch.end();
    }

    @Override
    public void pause()
    {
    }

    @Override
    public void resume()
    {
    }

    @Override
    public void dispose()
    {
        shapes.dispose();
        batch.dispose();
        for (Texture label : barLabels.values())
        {
            label.dispose();
        }
        barLabels.clear();
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button)
    {
        touchMode = TOUCH_NONE;
        // Touches on the ruler, or outside editor mode, are passed on; touchMode stays NONE, so
        // the later drag and up events also return false.
        if (!editorMode || y < rulerHeight)
        {
            return false;
        }
        downX = lastX = x;
        downY = lastY = y;
        dragged = false;
        movedTicks = 0;
        movedPitches = 0;
        // A box selection ignores the touched note, and an empty place or a note chooses between
        // scrolling or adding, and moving or resizing.
        touchedNote = noteAt(x, y);
        if (boxSelectEnabled)
        {
            touchMode = TOUCH_BOX;
        }
        else if (touchedNote == null)
        {
            touchMode = TOUCH_EMPTY;
        }
        else
        {
            if (!SoundEngine.instance().selectingNotes.contains(touchedNote))
            {
                select(touchedNote);
            }
            // The last third of a note drags its end; the rest moves the selection.
            touchMode = tickAt(x) >= touchedNote.endTick - touchedNote.getLength() / 3f ? TOUCH_LENGTH : TOUCH_MOVE;
        }
        return true;
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer)
    {
        // A touch becomes a drag once it has moved half a key from where it went down.
        dragged |= Math.abs(x - downX) > sideKeyHeight / 2 || Math.abs(y - downY) > sideKeyHeight / 2;
        if (!dragged)
        {
            return touchMode != TOUCH_NONE;
        }
        if (touchMode == TOUCH_EMPTY)
        {
            // Moving the finger left makes scrollX larger and shows later ticks.
            scrollX = Math.max(0, scrollX + lastX - x);
        }
        else if (touchMode == TOUCH_MOVE)
        {
            moveSelection(x, y);
        }
        else if (touchMode == TOUCH_LENGTH)
        {
            // The end snaps to the nearest grid line but stays at least one grid step, or one tick
            // without snapGrid, past the start.
            touchedNote.endTick = Math.max(touchedNote.startTick + (snapGrid ? gridTicks() : 1), snap(tickAt(x), 0f));
            touchedNote.applyChanges();
        }
        lastX = x;
        lastY = y;
        return touchMode != TOUCH_NONE;
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button)
    {
        if (touchMode == TOUCH_BOX)
        {
            selectBox(x, y);
        }
        else if (touchMode == TOUCH_EMPTY && !dragged)
        {
            // Above the ruler's edge or past the last row, pitchAt falls outside 0..rowCount-1,
            // and no note is added.
            int pitch = pitchAt(y);
            if (pitch >= 0 && pitch < rowCount())
            {
                // Bias 0.5 places the new note on the grid line at or before the touch, so a tap
                // inside a cell fills that cell.
                int start = Math.max(0, snap(tickAt(x), 0.5f));
                select(SoundEngine.editingTrack.clip.insertNote(start, gridTicks(), pitch, NEW_NOTE_VELOCITY));
            }
        }
        else if (touchedNote != null && !dragged && !multiSelectEnabled)
        {
            // A tap on a note of a larger selection selects only that note.
            select(touchedNote);
        }
        boolean handled = touchMode != TOUCH_NONE;
        touchMode = TOUCH_NONE;
        return handled;
    }

    /**
     * Without multiSelectEnabled the note replaces the selection; with it, the note is appended,
     * and duplicates are not checked here.
     */
    private void select(Note note)
    {
        ArrayList<Note> selection = SoundEngine.instance().selectingNotes;
        if (!multiSelectEnabled)
        {
            selection.clear();
        }
        selection.add(note);
        listener.onSelectionChanged();
    }

    private void selectBox(int x, int y)
    {
        // A note is picked when its tick span overlaps the box and its row lies inside it; the
        // box's own order of corners does not matter.
        float fromTick = tickAt(Math.min(x, downX));
        float toTick = tickAt(Math.max(x, downX));
        int lowPitch = Math.min(pitchAt(y), pitchAt(downY));
        int highPitch = Math.max(pitchAt(y), pitchAt(downY));
        ArrayList<Note> selection = SoundEngine.instance().selectingNotes;
        if (!multiSelectEnabled)
        {
            selection.clear();
        }
        for (Note note : SoundEngine.editingTrack.clip.notes)
        {
            if (note.endTick > fromTick && note.startTick <= toTick && note.pitch >= lowPitch && note.pitch <= highPitch
                    && !selection.contains(note))
            {
                selection.add(note);
            }
        }
        listener.onSelectionChanged();
        // One box per press of the box select button.
        boxSelectEnabled = false;
        listener.onBoxSelectFinished();
    }

    private void moveSelection(int x, int y)
    {
        // The offsets are counted from where the touch went down; they stop where a note would
        // leave the grid.
        ArrayList<Note> selection = SoundEngine.instance().selectingNotes;
        // The whole offset since touchDown is snapped, so notes keep their distance from grid
        // lines, and movedTicks is subtracted to leave only this step's change.
        int ticks = snap((x - downX) / tickWidth(), 0f) - movedTicks;
        int pitches = pitchAt(y) - pitchAt(downY) - movedPitches;
        for (Note note : selection)
        {
            // Clamps are taken over the whole selection so that it moves as one block. Example:
            // notes starting at 60 and 300 and a drag of -120 ticks move both by only -60.
            ticks = Math.max(ticks, -note.startTick);
            pitches = Math.max(-note.pitch, Math.min(pitches, rowCount() - 1 - note.pitch));
        }
        for (Note note : selection)
        {
            note.startTick += ticks;
            note.endTick += ticks;
            note.pitch += pitches;
            // Every note is moved in place and then pushed to the engine with applyChanges.
            note.applyChanges();
        }
        movedTicks += ticks;
        movedPitches += pitches;
    }

    /**
     * Returns the first note, in clip order, on the touched row whose span holds the tick, with
     * the start included and the end excluded.
     */
    private Note noteAt(int x, int y)
    {
        float tick = tickAt(x);
        int pitch = pitchAt(y);
        for (Note note : SoundEngine.editingTrack.clip.notes)
        {
            if (note.pitch == pitch && note.startTick <= tick && tick < note.endTick)
            {
                return note;
            }
        }
        return null;
    }

    /**
     * Textures are cached by bar number and freed in dispose; the first use of a bar needs
     * textRenderListener to be set.
     */
    private Texture barLabel(int bar)
    {
        Texture label = barLabels.get(bar);
        if (label == null)
        {
            TextStyle style = new TextStyle();
            style.size = rulerHeight / 2;
            style.color = TEXT_COLOR;
            EncodedImage image = textRenderListener.renderText(String.valueOf(bar), style);
            Pixmap pixmap = new Pixmap(image.data, image.offset, image.length);
            label = new Texture(pixmap);
            // Once the Texture is built from the pixmap, the pixmap is no longer needed and is
            // disposed.
            pixmap.dispose();
            barLabels.put(bar, label);
        }
        return label;
    }

    private void fill(RgbaColor color, int x, int y, int w, int h)
    {
        // Shapes are drawn with y up from the bottom.
        shapes.setColor(color.red, color.green, color.blue, color.alpha);
        shapes.rect(x, height - y - h, w, h);
    }

    private boolean isDrum()
    {
        return SoundEngine.editingTrack.trackType == Track.TRACK_TYPE_DRUM;
    }

    private int rowCount()
    {
        return isDrum() ? ((Drum) SoundEngine.editingTrack).channels.size() : KEY_COUNT;
    }

    private int rowGap()
    {
        return isDrum() ? lineNormal : lineThin;
    }

    private int rowHeight()
    {
        return (isDrum() ? sideButtonHeight : sideKeyHeight) + rowGap();
    }

    /**
     * Row from the top of a pitch, and pitch of a row: a drum note's pitch is its channel index.
     */
    private int rowOf(int pitch)
    {
        // For keys the mapping is its own inverse, since 84 - (84 - p) = p, which lets pitchAt use
        // it to turn a row back into a pitch.
        return isDrum() ? pitch : KEY_COUNT - 1 - pitch;
    }

    private int pitchAt(int y)
    {
        // Example: with rulerHeight 40, no scroll and rows 50 pixels high, y = 140 gives row 2,
        // which is key pitch 82.
        return rowOf((int) Math.floor((y - rulerHeight + sideScrollY) / (float) rowHeight()));
    }

    private int rowTop(int pitch)
    {
        return rulerHeight - sideScrollY + rowOf(pitch) * rowHeight();
    }

    /**
     * Sixteenth notes, or sixteenth triplets; either divides every bar and beat.
     */
    private int gridTicks()
    {
        return SoundEngine.MIDI_RESOLUTION / (tripletEnabled ? 6 : 4);
    }

    /**
     * A sixteenth note is as wide as a key is tall.
     */
    private float tickWidth()
    {
        // Example: with 48-pixel keys and 480 ticks per quarter, a tick is 0.4 pixels wide and a
        // sixteenth is 120 ticks, or 48 pixels.
        return sideKeyHeight * 4f / SoundEngine.MIDI_RESOLUTION;
    }

    private float tickAt(int x)
    {
        return (x - sideKeyPadding + scrollX) / tickWidth();
    }

    private int xOf(int tick)
    {
        return sideKeyPadding - scrollX + (int) (tick * tickWidth());
    }

    /**
     * With snapGrid, bias 0.5 gives the grid line at or before the tick and bias 0 the nearest.
     */
    private int snap(float tick, float bias)
    {
        // Example on a 120-tick grid: tick 250 snaps to 240 with bias 0.5 and to 240 with bias 0,
        // while tick 230 gives 120 and 240.
        return snapGrid ? Math.round(tick / gridTicks() - bias) * gridTicks() : Math.round(tick);
    }
}
