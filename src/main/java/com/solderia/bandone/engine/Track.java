package com.solderia.bandone.engine;

/**
 * Base for instrument and drum tracks: wraps one native track handle and owns a MidiClip created
 * with a back reference to this track. State, volume, pan, playhead and effect settings are not
 * cached in Java; every getter and setter goes straight to native code.
 */
public class Track
{
    public static final int TRACK_TYPE_INSTRUMENT = 0;
    public static final int TRACK_TYPE_DRUM = 1;

    /**
     * Playback states passed to and read from native code by setState and getState.
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_STOPPING = 3;

    public MidiClip clip;
    public long nativeHandle;
    public int trackType = -1;
    /**
     * -1 means nothing loaded; Instrument stores its native load result here, with 0 meaning
     * success.
     */
    public int loadStatus = -1;
    public String label;

    public Track()
    {
        clip = new MidiClip(this);
    }

    public void resetTrack()
    {
        // Stops playback first, then resets the native track, removes every note on both the Java
        // and native sides and marks the track unloaded.
        setState(STATE_STOPPED);
        reset(nativeHandle);
        clip.clearNotes();
        label = null;
        loadStatus = -1;
    }

    public void setState(int state)
    {
        setState(nativeHandle, state);
    }

    public int getState()
    {
        return getState(nativeHandle);
    }

    public void setVolume(float volume)
    {
        setVolume(nativeHandle, volume);
    }

    public float getVolume()
    {
        return getVolume(nativeHandle);
    }

    public void setPan(float pan)
    {
        setPan(nativeHandle, pan);
    }

    public float getPan()
    {
        return getPan(nativeHandle);
    }

    public int getPlayhead()
    {
        return getPlayhead(nativeHandle);
    }

    /**
     * fxIndex picks an effect; the native signature names the value a percent.
     */
    public void setFxParam(int fxIndex, float percent)
    {
        setFxParam(nativeHandle, fxIndex, percent);
    }

    public float getFxParam(int fxIndex)
    {
        return getFxParam(nativeHandle, fxIndex);
    }

    public void setFxState(int fxIndex, boolean on)
    {
        setFxState(nativeHandle, fxIndex, on);
    }

    public boolean getFxState(int fxIndex)
    {
        return getFxState(nativeHandle, fxIndex);
    }

    // common functions
    private static native void reset(long trackHandle);

    private static native void setState(long trackHandle, int state);

    private static native int getState(long trackHandle);

    private static native void setVolume(long trackHandle, float volume);

    private static native float getVolume(long trackHandle);

    private static native void setPan(long trackHandle, float pan);

    private static native float getPan(long trackHandle);

    private static native int getPlayhead(long trackHandle);

    private static native void setFxParam(long trackHandle, int fxIndex, float percent);

    private static native float getFxParam(long trackHandle, int fxIndex);

    private static native void setFxState(long trackHandle, int fxIndex, boolean on);

    private static native boolean getFxState(long trackHandle, int fxIndex);
}
