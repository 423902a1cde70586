package com.solderia.bandone.engine;

import storage.StoragePaths;

/**
 * Java side of one native drum channel, identified by nativeHandle and owned by a Drum; every
 * method forwards to native code with that handle.
 */
public class DrumChannel
{
    public Drum owner;
    public long nativeHandle;
    public String sampleName;
    /**
     * -1 until loadSample runs; afterwards it holds the native load code, where 0 means success.
     */
    public int loadResult = -1;

    public boolean loadSample(String name)
    {
        sampleName = name;
        // The name is appended directly to StoragePaths.drumDir.
        String path = StoragePaths.drumDir + name;
        loadResult = load(nativeHandle, path);

        return loadResult == 0;
    }

    public void playSample()
    {
        try
        {
            // Blocks the calling thread for 100 ms before playing; if interrupted, the trace is
            // printed and the sample still plays.
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        play(nativeHandle);
    }

    public void stopSample()
    {
        stop(nativeHandle);
    }

    public void setVolume(float value)
    {
        setVolume(nativeHandle, value);
    }

    public float getVolume()
    {
        return getVolume(nativeHandle);
    }

    public void setPan(float value)
    {
        setPan(nativeHandle, value);
    }

    public float getPan()
    {
        return getPan(nativeHandle);
    }

    private static native int load(long channelHandle, String path);

    private static native void play(long channelHandle);

    private static native void stop(long channelHandle);

    private static native void setVolume(long channelHandle, float factor);

    private static native float getVolume(long channelHandle);

    private static native void setPan(long channelHandle, float pan);

    private static native float getPan(long channelHandle);
}
