// Stand-in for the native "engine" library: the state it keeps by handle, and its clock.
package stubs.engine;

import com.solderia.bandone.engine.SoundEngine;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EngineState
{
    static final int SAMPLE_RATE = 44100;

    static class TrackState
    {
        int state;
        int loopBars = 1;
        int playTick;
        float volume = 1f, pan = 0.5f;
        Map<Integer, Float> fxParams = new HashMap<>();
        Map<Integer, Boolean> fxStates = new HashMap<>();
        List<Long> channels = new ArrayList<>();
        // instrument
        String soundFont;
        List<String> presets = new ArrayList<>();
        int preset;
        float gain = 1f, attack = 0f, decay = 0.5f, sustain = 1f, release = 0.3f;
    }

    static class ChannelState
    {
        long track;
        String sample;
        float volume = 1f, pan = 0.5f;
    }

    static class NoteState
    {
        long track;
        int startTick, endTick, pitch;
        float velocity;
    }

    static final Map<Long, TrackState> tracks = new ConcurrentHashMap<>();
    static final Map<Long, ChannelState> channels = new ConcurrentHashMap<>();
    static final Map<Long, NoteState> notes = new ConcurrentHashMap<>();
    static final List<Long> trackHandles = new ArrayList<>();
    static long nextHandle = 1;

    static int tempo = 120, ticksPerBeat = 480, barTicks = 1920;
    /** Tick within the current bar that the clock reaches next. */
    static int position;
    static boolean metronome;

    /** When false, createEngine starts no clock thread and only {@link #advance} moves time (for tests). */
    public static volatile boolean autoClock = true;
    private static volatile Thread clock;

    private EngineState()
    {
    }

    static synchronized long newHandle()
    {
        return nextHandle++;
    }

    static synchronized void createEngine()
    {
        stopClock();
        tracks.clear();
        channels.clear();
        notes.clear();
        trackHandles.clear();
        position = 0;
        // twelve tracks, then the keyboard instrument
        for (int i = 0; i < 13; ++i)
        {
            long handle = newHandle();
            tracks.put(handle, new TrackState());
            trackHandles.add(handle);
        }
        if (autoClock)
            startClock();
    }

    static long trackHandle(int index)
    {
        return trackHandles.get(index < 0 ? 12 : index);
    }

    static TrackState track(long handle)
    {
        return tracks.get(handle);
    }

    /** Clears a track back to its defaults, dropping its notes and drum channels. */
    static synchronized void reset(long handle)
    {
        TrackState old = tracks.put(handle, new TrackState());
        for (Long channel : old.channels)
            channels.remove(channel);
        notes.values().removeIf(note -> note.track == handle);
    }

    static synchronized void setState(long handle, int state)
    {
        tracks.get(handle).state = state;
    }

    /**
     * Moves the transport on by the given ticks. Reaching a bar start moves tracks in state 1 to 2
     * (from the loop start) and in state 3 to 0, then tells the engine; reaching a beat start tells
     * the engine the beat in the bar (zero-based).
     */
    public static void advance(int ticks)
    {
        for (int i = 0; i < ticks; ++i)
        {
            boolean changed = false;
            int beat = -1;
            synchronized (EngineState.class)
            {
                if (position >= barTicks)
                    position = 0;
                if (position == 0)
                {
                    for (TrackState track : tracks.values())
                    {
                        if (track.state == 1)
                        {
                            track.state = 2;
                            track.playTick = 0;
                            changed = true;
                        }
                        else if (track.state == 3)
                        {
                            track.state = 0;
                            changed = true;
                        }
                    }
                }
                if (position % ticksPerBeat == 0)
                    beat = position / ticksPerBeat;

                for (TrackState track : tracks.values())
                {
                    if (track.state >= 2)
                        track.playTick = (track.playTick + 1) % (track.loopBars * barTicks);
                }
                ++position;
            }
            if (changed)
                SoundEngine.instance().changeTrackState();
            if (beat >= 0)
                SoundEngine.instance().hitBeat(beat);
        }
    }

    /** Plays one beat: the events at the current tick, then on to the next beat. */
    public static void beat()
    {
        advance(ticksPerBeat);
    }

    /** Starts the clock, which stops with releaseEngine or when the test that started it ends. */
    static synchronized void startClock()
    {
        final Object owner = RuntimeEnvironment.getActivityThread();
        Thread thread = new Thread("engine-clock")
        {
            @Override
            public void run()
            {
                long next = System.nanoTime();
                while (clock == this && RuntimeEnvironment.getActivityThread() == owner)
                {
                    int step = Math.max(1, ticksPerBeat / 8);
                    next += 60_000_000_000L / tempo * step / ticksPerBeat;
                    long wait = next - System.nanoTime();
                    try
                    {
                        if (wait > 0)
                            Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    if (clock != this || RuntimeEnvironment.getActivityThread() != owner)
                        return;
                    try
                    {
                        advance(step);
                    }
                    catch (RuntimeException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.setDaemon(true);
        clock = thread;
        thread.start();
    }

    static synchronized void stopClock()
    {
        Thread thread = clock;
        clock = null;
        if (thread != null)
            thread.interrupt();
    }
}
