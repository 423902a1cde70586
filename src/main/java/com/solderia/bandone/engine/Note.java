/*
 * A single note whose field edits reach native code only when applyChanges runs. applyChanges also
 * refreshes the owning clip's loop length, so clip must be set first, as insertNote does.
 */
package com.solderia.bandone.engine;

public class Note
{
    public MidiClip clip;
    public long nativeHandle;
    public int startTick;
    public int endTick;
    public int pitch;
    public float velocity;

    public Note(int startTick, int length, int pitch, float velocity)
    {
        this.startTick = startTick;
        this.endTick = startTick + length;
        this.pitch = pitch;
        this.velocity = velocity;
    }

    public void setLength(int length)
    {
        // Length is derived, not stored: this moves endTick relative to the current startTick.
        endTick = startTick + length;
    }

    public int getLength()
    {
        return endTick - startTick;
    }

    public void applyChanges()
    {
        modify(nativeHandle, startTick, endTick, pitch, velocity);
        clip.refreshLoopLength();
    }

    private static native void modify(long noteHandle, int startTick, int endTick, int pitch, float velocity);
}
