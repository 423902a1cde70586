/*
 * Runs two flows through MainActivity on the stubbed engine. In the first, a tapped sequencer cell
 * starts its track on the next bar while the beat indicator follows the beats; in the second,
 * audio files are chosen for a drum channel. The first test turns off EngineState's automatic
 * clock, so beats come only from EngineState.beat. tearDown turns the clock back on for later
 * tests.
 */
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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import storage.StoragePaths;

import stubs.engine.EngineState;

/** Jobs 4 and 8 as MainActivity runs them on the engine. */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest
{
    @After
    public void tearDown()
    {
        EngineState.autoClock = true;
    }

    /** Job 4: a tapped cell's track starts at the next bar, and the beat indicator follows the beats. */
    @Test
    public void tappedTrackStartsAtTheBarAndBeatsShow()
    {
        // Turned off before start-up, so no beat arrives before the test sends one.
        EngineState.autoClock = false;
        MainActivity activity = TestApp.startMain();
        View cell = ((ViewGroup) activity.findViewById(R.id.sequencerView)).getChildAt(0);
        Knob beats = activity.findViewById(R.id.beatIndicator);

        cell.performClick();
        assertEquals(Track.STATE_STARTING, SoundEngine.instance().tracks.get(0).getState());
        assertEquals(R.drawable.sequence_button_purple_1, shadowOf(cell.getBackground()).getCreatedFromResId());

        // After two beats the track is playing and the cell shows the second drawable. The
        // indicator holds the beats as a fraction of the bar, so with four beats to a bar it reads
        // 0.5.
        EngineState.beat();
        EngineState.beat();
        TestApp.settle();
        assertEquals(Track.STATE_PLAYING, SoundEngine.instance().tracks.get(0).getState());
        assertEquals(R.drawable.sequence_button_purple_2, shadowOf(cell.getBackground()).getCreatedFromResId());
        assertEquals(2f / SoundEngine.barBeats(), beats.getValue(), 1e-6);
    }

    /** Job 8: a .wav becomes a drum channel's .pcm sound; a file that does not decode shows the error text. */
    @Test
    public void wavBecomesDrumSoundAndBadMp3ShowsError() throws Exception
    {
        MainActivity activity = TestApp.startMain();
        // Track 6 is a drum track. The added channel's loadResult is read through
        // SoundEngine.editingChannel.
        SoundEngine.editingTrack = SoundEngine.instance().tracks.get(6);
        activity.onAddChannel();
        // 8000 zero bytes are 4000 frames of silent 16-bit mono sound at 22050 Hz.
        byte[] pcm = new byte[8000];
        File wav = new File(StoragePaths.baseDir, "snare.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(22050, 16, 1, true, false), 4000),
                AudioFileFormat.Type.WAVE, wav);
        activity.onFileSelected(1, wav.getPath());
        TestApp.settle();
        assertEquals(0, SoundEngine.editingChannel.loadResult);
        // A load result of 0 comes with a .pcm file of 16000 bytes, twice the 8000 bytes written.
        assertEquals(16000, new File(StoragePaths.drumDir, "snare.pcm").length());

        File mp3 = new File(StoragePaths.baseDir, "bad.mp3");
        Files.write(mp3.toPath(), "not audio".getBytes());
        activity.onFileSelected(1, mp3.getPath());
        TestApp.settle();
        // Entry 4 of the result array is the text shown as a toast when the file does not decode.
        assertEquals(activity.getResources().getStringArray(R.array.result)[4], ShadowToast.getTextOfLatestToast());
    }
}
