/*
 * Central entry to the native engine: a lazily created singleton holding the track list and note
 * selection, with tempo, time signature and the editing track kept as statics. initialize must run
 * first; it resets state, creates the native engine, loads the metronome and builds Java track
 * objects around native handles. Tempo and time signature reach native code through
 * updateEngineTicks, and changeTrackState and hitBeat forward events to the listener.
 */
package com.solderia.bandone.engine;

import android.content.res.AssetManager;

import java.util.ArrayList;

public class SoundEngine
{
    private static SoundEngine INSTANCE = null;

    public interface EngineListener
    {
        void onTrackStateChanged();

        void onBeatHit(int beatIndex);
    }

    public static final int TEMPO_MIN = 50;
    public static final int TEMPO_MAX = 300;
    public static final int MIDI_RESOLUTION = 480;
    public static final int TRACK_LEVEL_NUM = 6;
    /**
     * Pairs of beats per bar and beat unit, indexed by timeSignatureType: 4/4, 3/4 and 6/8.
     */
    private static final int[][] TIME_SIGNATURE = {{4, 4}, {3, 4}, {6, 8}};

    public static int tempo;
    public static int timeSignatureType;
    public static int barTicks;

    public static Track editingTrack;
    public static DrumChannel editingChannel;
    public Instrument keyboardInstrument;

    public ArrayList<Track> tracks;
    public ArrayList<Note> selectingNotes;

    private EngineListener callback;

    private SoundEngine()
    {
    }

    public static SoundEngine instance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new SoundEngine();
        }

        return INSTANCE;
    }

    public void initialize(AssetManager assetManager, EngineListener callback)
    {
        // The lists are created before resetSystem because it clears them; that clearing also
        // keeps a second initialize from duplicating tracks.
        if (tracks == null)
            tracks = new ArrayList<>();

        if (selectingNotes == null)
            selectingNotes = new ArrayList<>();

        resetSystem();

        // jni initialization
        createEngine();
        loadMetronome(assetManager);

        // Builds twelve tracks: native indices 0 to 5 become Instrument and 6 to 11 become Drum.
        // The keyboard instrument below uses native index -1.
        for (int i = 0; i < TRACK_LEVEL_NUM * 2; ++i)
        {
            Track track;
            if (i < TRACK_LEVEL_NUM)
                track = new Instrument();
            else
                track = new Drum();

            track.nativeHandle = getTrackHandle(i);
            tracks.add(track);
        }

        keyboardInstrument = new Instrument();
        keyboardInstrument.nativeHandle = getTrackHandle(-1);

        editingTrack = tracks.get(0);
        this.callback = callback;
    }

    private void resetSystem()
    {
        tempo = 120;
        timeSignatureType = 0;
        updateEngineTicks();

        editingTrack = null;
        editingChannel = null;
        tracks.clear();
        selectingNotes.clear();
    }

    public Note lastSelectedNote()
    {
        if (selectingNotes.size() > 0)
            return selectingNotes.get(selectingNotes.size() - 1);
        else
            return null;
    }

    public void setNoteVelocity(float value)
    {
        for (Note note : selectingNotes)
        {
            note.velocity = value;
            note.applyChanges();
        }
    }

    public static int barBeats()
    {
        return TIME_SIGNATURE[timeSignatureType][0];
    }

    public static int beatValue()
    {
        return TIME_SIGNATURE[timeSignatureType][1];
    }

    public static void updateEngineTicks()
    {
        // Ticks per beat scale with the beat unit: 4/4 gives 480 and a 1920-tick bar, 3/4 gives
        // 480 and 1440, and 6/8 gives 480/2 = 240 and 1440.
        int ticksPerBeat = MIDI_RESOLUTION / (beatValue() / 4);
        barTicks = ticksPerBeat * barBeats();

        setEngineTicks(tempo, ticksPerBeat, barTicks);
    }

    public void changeTrackState()
    {
        // callback is set only by initialize, so calling this earlier throws NullPointerException.
        callback.onTrackStateChanged();
    }

    public void hitBeat(int beat)
    {
        callback.onBeatHit(beat);
    }

    // native functions
    public native void createEngine();

    public native void releaseEngine();

    public static native int resampleAudio(String input, String output, int frameRate);

    public static native int decodeWav(String path, String temp);

    public static native void encodeWav(String path, String temp);

    public static native int decodeMp3(String path, String temp);

    public static native void encodeMp3(String path, String temp);

    public static native void loadMetronome(AssetManager assetManager);

    public static native void startRecording(String path);

    public static native boolean stopRecording();

    public static native void setMetronomeState(boolean on);

    private static native long getTrackHandle(int trackIndex);

    private static native void setEngineTicks(int tempo, int midiResolution, int barTicks);

    static
    {
        // Loads the engine library when the class is initialized, before any native method here
        // can run.
        System.loadLibrary("engine");
    }
}
