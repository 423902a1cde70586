/*
 * Builds the engine singleton on its own, with storage paths set, a listener that ignores its
 * callbacks and the automatic clock off. It then checks that removing a drum channel fixes up the
 * clip's notes and the selection. tearDown restores the clock for later tests.
 */
package com.solderia.bandone.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import storage.StoragePaths;
import stubs.engine.EngineState;

// the engine alone: a plain application, without the app's start-up services
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoundEngineTest
{
    private SoundEngine engine;

    @Before
    public void setUp()
    {
        EngineState.autoClock = false;
        StoragePaths.init(RuntimeEnvironment.getApplication());
        engine = SoundEngine.instance();
        engine.initialize(RuntimeEnvironment.getApplication().getAssets(), new SoundEngine.EngineListener()
        {
            @Override
            public void onTrackStateChanged()
            {
            }

            @Override
            public void onBeatHit(int beatIndex)
            {
            }
        });
    }

    @After
    public void tearDown()
    {
        EngineState.autoClock = true;
    }

    @Test
    public void removingDrumChannelDropsItsNotesAndShiftsHigherPitches()
    {
        // A note's pitch is its channel index, so the notes on channels 0, 1 and 2 use pitches 0,
        // 1 and 2.
        Drum drum = (Drum) engine.tracks.get(6);
        for (int i = 0; i < 3; ++i)
            drum.addChannel();
        Note low = drum.clip.insertNote(0, 120, 0, 1f);
        Note removed = drum.clip.insertNote(2000, 120, 1, 1f);
        Note high = drum.clip.insertNote(240, 120, 2, 1f);
        engine.selectingNotes.add(removed);
        // removeChannel takes out the channel chosen by editingChannel, here channel 1.
        SoundEngine.editingChannel = drum.channels.get(1);

        drum.removeChannel();
        // Three channels added and one removed leave two, so this drum starts with none. The note
        // on channel 1 is gone and the one on channel 2 moves down to 1.
        assertEquals(2, drum.channels.size());
        assertEquals(Arrays.asList(low, high), drum.clip.notes);
        assertEquals(0, low.pitch);
        assertEquals(1, high.pitch);
        // The removed note was selected, and dropping it also empties the selection.
        assertTrue(engine.selectingNotes.isEmpty());
    }
}
