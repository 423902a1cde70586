/*
 * Keeps a track's notes in a Java list mirrored one-to-one by native notes on the same track
 * handle. Every insert, removal, clear and note edit ends in refreshLoopLength, which tells the
 * native track how many whole bars the loop spans. quantize snaps note edges to a grid and pushes
 * each change through Note.applyChanges.
 */
package com.solderia.bandone.engine;

import java.util.ArrayList;

public class MidiClip
{
    public ArrayList<Note> notes = new ArrayList<>();
    public Track track;

    public MidiClip(Track track)
    {
        this.track = track;
    }

    public Note insertNote(int startTick, int length, int pitch, float velocity)
    {
        Note note = new Note(startTick, length, pitch, velocity);
        note.nativeHandle = addNote(track.nativeHandle, note.startTick, note.endTick, note.pitch, note.velocity);

        note.clip = this;
        notes.add(note);
        refreshLoopLength();

        return note;
    }

    public void removeNote(Note note)
    {
        deleteNote(track.nativeHandle, note.nativeHandle);
        notes.remove(note);
        refreshLoopLength();
    }

    public void clearNotes()
    {
        for (Note note : notes)
        {
            deleteNote(track.nativeHandle, note.nativeHandle);
        }

        notes.clear();
        refreshLoopLength();
    }

    void refreshLoopLength()
    {
        // Starting at one bar makes an empty clip loop over a single bar. With 1920 ticks per bar,
        // a last end of 2000 rounds up to 2 bars, and an end of exactly 3840 stays at 2.
        int lastTick = SoundEngine.barTicks;

        for (Note note : notes)
        {
            if (note.endTick > lastTick)
                lastTick = note.endTick;
        }

        int loopBars;
        if (lastTick % SoundEngine.barTicks != 0)
            loopBars = lastTick / SoundEngine.barTicks + 1;
        else
            loopBars = lastTick / SoundEngine.barTicks;

        updateLoopFlag(track.nativeHandle, loopBars);
    }

    public void quantize(int quantizeNumberIndex)
    {
        if (quantizeNumberIndex == 0)
            return;

        // Index 0 means off; otherwise the grid is 480 divided by 2 to the power index+1, so 1
        // gives 120, 2 gives 60 and 3 gives 30 ticks.
        int interval = SoundEngine.MIDI_RESOLUTION / (int) Math.pow(2, quantizeNumberIndex + 1);
        for (int index = 0; index < notes.size(); ++index)
        {
            Note note = notes.get(index);

            int newStart;
            int mod = note.startTick % interval;
            // Rounds to the nearest grid line, with halves going up: with interval 120, start 170
            // snaps to 120 and start 190 to 240.
            if (mod < interval / 2)
            {
                newStart = interval * (note.startTick / interval);
            }
            else
            {
                newStart = interval * (note.startTick / interval + 1);
            }

            int newEnd;
            mod = note.endTick % interval;
            if (mod < interval / 2)
            {
                newEnd = interval * (note.endTick / interval);
            }
            else
            {
                newEnd = interval * (note.endTick / interval + 1);
            }

            // Keeps at least one interval of length: a note from 100 to 150 has both ends snap to
            // 120, so the end becomes 240.
            if (newEnd - newStart < interval)
                newEnd = newStart + interval;

            note.startTick = newStart;
            note.endTick = newEnd;
            note.applyChanges();
        }
    }

    private static native long addNote(long trackHandle, int startTick, int endTick, int pitch, float velocity);

    private static native void deleteNote(long trackHandle, long noteHandle);

    private static native void updateLoopFlag(long trackHandle, int loopBars);
}
