package com.solderia.bandone.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.solderia.bandone.MainActivity;
import com.solderia.bandone.R;
import com.solderia.bandone.TestApp;
import com.solderia.bandone.widget.Knob;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.engine.EngineState;

/** Job 4: a tapped cell's track starts at the next bar, and the beat indicator follows the beats. */
@RunWith(RobolectricTestRunner.class)
public class SequencerJobTest
{
    @After
    public void tearDown()
    {
        EngineState.autoClock = true;
    }

    @Test
    public void tappedTrackStartsAtTheBarAndBeatsShow()
    {
        EngineState.autoClock = false;
        MainActivity activity = TestApp.startMain();
        View cell = ((ViewGroup) activity.findViewById(R.id.sequencerView)).getChildAt(0);
        Knob beats = activity.findViewById(R.id.beatIndicator);

        cell.performClick();
        assertEquals(Track.STATE_PLAYING, SoundEngine.instance().tracks.get(0).getState2());
        assertEquals(R.drawable.sequence_button_purple_1, shadowOf(cell.getBackground()).getCreatedFromResId());

        EngineState.beat();
        EngineState.beat();
        TestApp.settle();
        assertEquals(Track.STATE_RECORDING, SoundEngine.instance().tracks.get(0).getState2());
        assertEquals(R.drawable.sequence_button_purple_2, shadowOf(cell.getBackground()).getCreatedFromResId());
        assertEquals(2f / SoundEngine.barBeats(), beats.getValue(), 1e-6);
    }
}
