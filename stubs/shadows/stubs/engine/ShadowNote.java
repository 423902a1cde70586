// Stand-in for the native "engine" library behind Note: a note's place, pitch and velocity by handle.
package stubs.engine;

import com.solderia.bandone.engine.Note;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Note.class)
public class ShadowNote
{
    @Implementation
    protected static void modify(long noteHandle, int startTick, int endTick, int pitch, float velocity)
    {
        modify(EngineState.notes.get(noteHandle), startTick, endTick, pitch, velocity);
    }

    static void modify(EngineState.NoteState note, int startTick, int endTick, int pitch, float velocity)
    {
        note.startTick = startTick;
        note.endTick = endTick;
        note.pitch = pitch;
        note.velocity = velocity;
    }
}
