// Stand-in for the native "engine" library behind MidiClip: each track's notes and loop length.
package stubs.engine;

import com.solderia.bandone.engine.MidiClip;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MidiClip.class)
public class ShadowMidiClip
{
    @Implementation
    protected static long addNote(long trackHandle, int startTick, int endTick, int pitch, float velocity)
    {
        EngineState.NoteState note = new EngineState.NoteState();
        note.track = trackHandle;
        ShadowNote.modify(note, startTick, endTick, pitch, velocity);
        long handle = EngineState.newHandle();
        EngineState.notes.put(handle, note);
        return handle;
    }

    @Implementation
    protected static void deleteNote(long trackHandle, long noteHandle)
    {
        EngineState.notes.remove(noteHandle);
    }

    @Implementation
    protected static void updateLoopFlag(long trackHandle, int loopBars)
    {
        EngineState.track(trackHandle).loopBars = loopBars;
    }
}
