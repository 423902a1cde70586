/*
 * A track that plays a SoundFont. loadSoundFont loads a file from StoragePaths.instrumentDir, and
 * listPresets and selectPreset pick a preset. Notes, envelope parameters and gain all go to native
 * code through the track handle. The font and preset fields only mirror what was last requested,
 * and resetTrack clears them after the base reset.
 */
package com.solderia.bandone.engine;

import storage.StoragePaths;

import java.util.ArrayList;

public class Instrument extends Track
{
    public String soundFontName;
    public String presetName;
    public int presetIndex;

    Instrument()
    {
        trackType = TRACK_TYPE_INSTRUMENT;
    }

    public boolean loadSoundFont(String fontName)
    {
        soundFontName = fontName;
        String path = StoragePaths.instrumentDir + fontName;

        // Stores the native result in the inherited loadStatus field, so 0 means loaded and any
        // other value is reported as false.
        loadStatus = load(nativeHandle, path);
        return loadStatus == 0;
    }

    public void selectPreset(int presetIndex, String presetName)
    {
        this.presetIndex = presetIndex;
        this.presetName = presetName;
        // The index and name are stored as given; nothing checks that the name matches the
        // listPresets entry at that index.
        loadPreset(nativeHandle, presetIndex);
    }

    public ArrayList<String> listPresets()
    {
        return listPreset(nativeHandle);
    }

    public void noteOn(int pitch, int velocity)
    {
        startNote(nativeHandle, pitch, velocity);
    }

    public void noteOff(int pitch)
    {
        stopNote(nativeHandle, pitch);
    }

    public void playTestNote()
    {
        // Plays note 48 briefly after a short delay
        try
        {
            // Blocks the caller for about 300 ms: a 100 ms wait, then pitch 48 at velocity 120 for
            // 200 ms. An interrupt during either sleep jumps to the catch and skips the calls
            // after it.
            Thread.sleep(100);
            noteOn(48, 120);
            Thread.sleep(200);
            noteOff(48);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    public void stopAllNotes()
    {
        stopAllNote(nativeHandle);
    }

    public void setGain(float gain)
    {
        setGain(nativeHandle, gain);
    }

    public float getGain()
    {
        return getGain(nativeHandle);
    }

    /**
     * The native signatures name the attack, decay and release values seconds and the sustain
     * value a factor.
     */
    public void setAttack(float value)
    {
        setAttack(nativeHandle, value);
    }

    public float getAttack()
    {
        return getAttack(nativeHandle);
    }

    public void setDecay(float value)
    {
        setDecay(nativeHandle, value);
    }

    public float getDecay()
    {
        return getDecay(nativeHandle);
    }

    public void setSustain(float value)
    {
        setSustain(nativeHandle, value);
    }

    public float getSustain()
    {
        return getSustain(nativeHandle);
    }

    public void setRelease(float value)
    {
        setRelease(nativeHandle, value);
    }

    public float getRelease()
    {
        return getRelease(nativeHandle);
    }

    @Override
    public void resetTrack()
    {
        super.resetTrack();

        // Cleared after super.resetTrack, which has already reset the native track and removed its
        // notes.
        soundFontName = null;
        presetName = null;
        presetIndex = 0;
    }

    private static native int load(long trackHandle, String path);

    private static native void loadPreset(long trackHandle, int index);

    private static native ArrayList<String> listPreset(long trackHandle);

    private static native void startNote(long trackHandle, int pitch, int velocity);

    private static native void stopNote(long trackHandle, int pitch);

    private static native void stopAllNote(long trackHandle);

    private static native void setGain(long trackHandle, float gain);

    private static native float getGain(long trackHandle);

    private static native void setAttack(long trackHandle, float seconds);

    private static native float getAttack(long trackHandle);

    private static native void setDecay(long trackHandle, float seconds);

    private static native float getDecay(long trackHandle);

    private static native void setSustain(long trackHandle, float factor);

    private static native float getSustain(long trackHandle);

    private static native void setRelease(long trackHandle, float seconds);

    private static native float getRelease(long trackHandle);
}
