package com.solderia.bandone.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.sciss.jump3r.lowlevel.LameEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import storage.StoragePaths;
import stubs.engine.EngineState;

// the engine alone: a plain application, without the app's start-up services
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoundEngineTest
{
    private final List<String> events = new ArrayList<>();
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
                events.add("tracks");
            }

            @Override
            public void onBeatHit(int beatIndex)
            {
                events.add("beat" + beatIndex);
            }
        });
    }

    @After
    public void tearDown()
    {
        EngineState.autoClock = true;
    }

    @Test
    public void tracksSwitchAtBarAndLoopOverTheirNotes()
    {
        Track track = engine.tracks.get(0);
        track.setState2(Track.STATE_PLAYING);
        EngineState.beat();
        assertEquals(Track.STATE_RECORDING, track.getState2());
        assertEquals(Arrays.asList("tracks", "beat0"), events);
        assertEquals(480, track.getPlayhead2());

        // a note past the first bar makes a two-bar loop
        Note note = track.clip.insertNote(1800, 240, 60, 1f);
        track.setState2(Track.STATE_PAUSED);
        EngineState.beat();
        EngineState.beat();
        EngineState.beat();
        assertEquals(Track.STATE_PAUSED, track.getState2());
        assertEquals(1920, track.getPlayhead2());
        EngineState.beat();
        assertEquals(Track.STATE_STOPPED, track.getState2());
        assertEquals(Arrays.asList("tracks", "beat0", "beat1", "beat2", "beat3", "tracks", "beat0"), events);
        assertEquals(0, track.getPlayhead2());

        // with the note gone the loop is one bar again; 3/4 time makes three beats a bar
        track.clip.removeNote(note);
        SoundEngine.timeSignatureType = 1;
        SoundEngine.updateEngineTicks();
        track.setState2(Track.STATE_PLAYING);
        events.clear();
        for (int i = 0; i < 4; ++i)
            EngineState.beat();
        assertEquals(Arrays.asList("beat1", "beat2", "tracks", "beat0", "beat1"), events);
        assertEquals(960, track.getPlayhead2());

        track.resetTrack();
        assertEquals(Track.STATE_STOPPED, track.getState2());
    }

    @Test
    public void removingDrumChannelDropsItsNotesAndShiftsHigherPitches()
    {
        Drum drum = (Drum) engine.tracks.get(6);
        for (int i = 0; i < 3; ++i)
            drum.addChannel();
        Note low = drum.clip.insertNote(0, 120, 0, 1f);
        Note removed = drum.clip.insertNote(2000, 120, 1, 1f);
        Note high = drum.clip.insertNote(240, 120, 2, 1f);
        engine.selectingNotes.add(removed);
        SoundEngine.editingChannel = drum.channels.get(1);

        drum.removeChannel();
        assertEquals(2, drum.channels.size());
        assertEquals(Arrays.asList(low, high), drum.clip.notes);
        assertEquals(0, low.pitch);
        assertEquals(1, high.pitch);
        assertTrue(engine.selectingNotes.isEmpty());
    }

    @Test
    public void soundFontLoadListsPresetsOrReportsWhyNot() throws IOException
    {
        Instrument instrument = engine.keyboardInstrument;
        write(StoragePaths.soundFontDir + "good.sf2", soundFont(true));
        assertTrue(instrument.loadSoundFont("good.sf2"));
        assertEquals(Arrays.asList("Grand Piano", "Strings"), instrument.listPresets());

        assertFalse(instrument.loadSoundFont("missing.sf2"));
        assertEquals(1, instrument.loadStatus);
        write(StoragePaths.soundFontDir + "text.sf2", "not a sound font".getBytes());
        assertFalse(instrument.loadSoundFont("text.sf2"));
        assertEquals(2, instrument.loadStatus);
        write(StoragePaths.soundFontDir + "empty.sf2", soundFont(false));
        assertFalse(instrument.loadSoundFont("empty.sf2"));
        assertEquals(3, instrument.loadStatus);
        assertTrue(instrument.listPresets().isEmpty());
    }

    @Test
    public void drumSampleMustBe16BitPcm() throws IOException
    {
        DrumChannel channel = ((Drum) engine.tracks.get(7)).addChannel();
        write(StoragePaths.drumSampleDir + "kick.pcm", new byte[64]);
        assertTrue(channel.loadSample("kick.pcm"));
        write(StoragePaths.drumSampleDir + "odd.pcm", new byte[63]);
        assertFalse(channel.loadSample("odd.pcm"));
        assertEquals(2, channel.loadResult);
        assertFalse(channel.loadSample("none.pcm"));
        assertEquals(1, channel.loadResult);
    }

    @Test
    public void wavAndMp3DecodeToMonoPcmThenResample() throws Exception
    {
        String temp = StoragePaths.tempAudioFile, out = StoragePaths.drumDir + "out.pcm";
        AudioFormat stereo = new AudioFormat(22050, 16, 2, true, false);
        byte[] tone = tone(22050, 2);
        File wav = new File(StoragePaths.baseDir, "tone.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(tone), stereo, tone.length / 4),
                AudioFileFormat.Type.WAVE, wav);
        assertEquals(22050, SoundEngine.decodeWav(wav.getPath(), temp));
        assertEquals(tone.length / 2, new File(temp).length());
        assertEquals(0, SoundEngine.resampleAudio(temp, out, 22050));
        assertEquals(tone.length, new File(out).length());

        LameEncoder encoder = new LameEncoder(stereo, 128, LameEncoder.CHANNEL_MODE_JOINT_STEREO, LameEncoder.QUALITY_MIDDLE, false);
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        byte[] buffer = new byte[encoder.getMP3BufferSize()];
        for (int offset = 0; offset < tone.length; offset += encoder.getPCMBufferSize())
            mp3.write(buffer, 0, encoder.encodeBuffer(tone, offset, Math.min(encoder.getPCMBufferSize(), tone.length - offset), buffer));
        mp3.write(buffer, 0, encoder.encodeFinish(buffer));
        encoder.close();
        write(StoragePaths.baseDir + "tone.mp3", mp3.toByteArray());
        assertEquals(22050, SoundEngine.decodeMp3(StoragePaths.baseDir + "tone.mp3", temp));
        assertTrue(new File(temp).length() >= tone.length / 2);
        assertEquals(0, SoundEngine.resampleAudio(temp, out, 22050));

        assertTrue(SoundEngine.decodeWav(StoragePaths.baseDir + "tone.mp3", temp) < 0);
        assertTrue(SoundEngine.decodeMp3(StoragePaths.baseDir + "none.mp3", temp) < 0);
        assertTrue(SoundEngine.resampleAudio(StoragePaths.baseDir + "none.pcm", out, 22050) != 0);
    }

    @Test
    public void recordingBecomesMp3() throws Exception
    {
        SoundEngine.startRecording(StoragePaths.tempAudioFile);
        Thread.sleep(100);
        while (SoundEngine.stopRecording())
            Thread.sleep(20);
        long recorded = new File(StoragePaths.tempAudioFile).length();
        assertTrue(recorded > 0 && recorded % 2 == 0);

        String mp3 = StoragePaths.mp3Dir + "take.mp3";
        SoundEngine.encodeMp3(StoragePaths.tempAudioFile, mp3);
        assertEquals(44100, SoundEngine.decodeMp3(mp3, StoragePaths.baseDir + "check.pcm"));
    }

    private static byte[] tone(int rate, int channels)
    {
        ByteBuffer data = ByteBuffer.allocate(rate / 5 * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; data.hasRemaining(); ++i)
            data.putShort((short) (8000 * Math.sin(i / channels * 2 * Math.PI * 440 / rate)));
        return data.array();
    }

    /** A SoundFont 2 file with two presets (or none) and the terminal record in its phdr chunk. */
    private static byte[] soundFont(boolean presets) throws IOException
    {
        ByteBuffer phdr = ByteBuffer.allocate(38 * 3).order(ByteOrder.LITTLE_ENDIAN);
        for (String name : presets ? new String[] {"Grand Piano", "Strings", "EOP"} : new String[] {"EOP"})
            phdr.put(Arrays.copyOf(name.getBytes(), 38));
        byte[] pdta = chunk("LIST", concat("pdta".getBytes(), chunk("phdr", Arrays.copyOf(phdr.array(), phdr.position()))));
        byte[] info = chunk("LIST", concat("INFO".getBytes(), chunk("ifil", new byte[4])));
        return chunk("RIFF", concat("sfbk".getBytes(), info, pdta));
    }

    private static byte[] chunk(String id, byte[] body)
    {
        return concat(id.getBytes(), ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).array(), body);
    }

    private static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static void write(String path, byte[] data) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(path))
        {
            out.write(data);
        }
    }
}
