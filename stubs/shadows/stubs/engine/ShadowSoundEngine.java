// Stand-in for the native "engine" library behind SoundEngine: transport, metronome, recording and codecs.
package stubs.engine;

import android.content.res.AssetManager;

import com.solderia.bandone.engine.SoundEngine;

import de.sciss.jump3r.lowlevel.LameEncoder;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

// SoundEngine's static block runs as written (it also fills TIME_SIGNATURE): Robolectric makes its
// System.loadLibrary call a no-op, so no __staticInitializer__ replaces it here.
@Implements(SoundEngine.class)
public class ShadowSoundEngine
{
    /** The engine's PCM: 16-bit little-endian mono at 44100 Hz. */
    private static final AudioFormat PCM = new AudioFormat(EngineState.SAMPLE_RATE, 16, 1, true, false);

    private static volatile boolean recording;
    private static volatile Thread recorder;

    @Implementation
    protected void createEngine()
    {
        EngineState.createEngine();
    }

    @Implementation
    protected void releaseEngine()
    {
        EngineState.stopClock();
    }

    @Implementation
    protected static long getTrackHandle(int trackIndex)
    {
        return EngineState.trackHandle(trackIndex);
    }

    @Implementation
    protected static void setEngineTicks(int tempo, int midiResolution, int barTicks)
    {
        synchronized (EngineState.class)
        {
            EngineState.tempo = tempo;
            EngineState.ticksPerBeat = midiResolution;
            EngineState.barTicks = barTicks;
        }
    }

    @Implementation
    protected static void loadMetronome(AssetManager assetManager)
    {
        // the click is a sound, which this stand-in does not make
    }

    @Implementation
    protected static void setMetronomeState(boolean on)
    {
        EngineState.metronome = on;
    }

    @Implementation
    protected static void startRecording(final String path)
    {
        recording = true;
        Thread thread = new Thread("engine-recorder")
        {
            @Override
            public void run()
            {
                // the output mix of an engine that makes no sound: silence, written in real time
                byte[] block = new byte[EngineState.SAMPLE_RATE / 50 * 2];
                try (OutputStream out = new FileOutputStream(path))
                {
                    while (recording)
                    {
                        out.write(block);
                        Thread.sleep(20);
                    }
                }
                catch (IOException | InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        };
        thread.setDaemon(true);
        recorder = thread;
        thread.start();
    }

    @Implementation
    protected static boolean stopRecording()
    {
        recording = false;
        Thread thread = recorder;
        return thread != null && thread.isAlive();
    }

    @Implementation
    protected static int decodeWav(String path, String temp)
    {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path)))
        {
            AudioFormat source = in.getFormat();
            AudioFormat pcm = new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false);
            byte[] data = readAll(AudioSystem.getAudioInputStream(pcm, in));
            short[] samples = new short[data.length / 2];
            for (int i = 0; i < samples.length; ++i)
                samples[i] = (short) sample(data, i);
            writeMono(samples, samples.length, source.getChannels(), temp);
            return (int) source.getSampleRate();
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    @Implementation
    protected static int decodeMp3(String path, String temp)
    {
        int rate = -1;
        try (InputStream in = new BufferedInputStream(new FileInputStream(path));
             OutputStream out = new FileOutputStream(temp))
        {
            Bitstream bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            Header header;
            while ((header = bitstream.readFrame()) != null)
            {
                SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                out.write(mono(buffer.getBuffer(), buffer.getBufferLength(), buffer.getChannelCount()));
                rate = buffer.getSampleFrequency();
                bitstream.closeFrame();
            }
        }
        catch (Exception e)
        {
            return -1;
        }
        return rate;
    }

    @Implementation
    protected static int resampleAudio(String input, String output, int frameRate)
    {
        try
        {
            byte[] data = Files.readAllBytes(Paths.get(input));
            if (frameRate <= 0 || data.length % 2 != 0)
                return 1;
            int count = data.length / 2;
            int outCount = (int) ((long) count * EngineState.SAMPLE_RATE / frameRate);
            short[] samples = new short[outCount];
            for (int i = 0; i < outCount; ++i)
            {
                double position = (double) i * frameRate / EngineState.SAMPLE_RATE;
                int index = (int) position;
                int a = sample(data, index), b = index + 1 < count ? sample(data, index + 1) : a;
                samples[i] = (short) Math.round(a + (b - a) * (position - index));
            }
            writeMono(samples, outCount, 1, output);
            return 0;
        }
        catch (IOException e)
        {
            return 1;
        }
    }

    @Implementation
    protected static void encodeWav(String path, String temp)
    {
        try
        {
            byte[] data = Files.readAllBytes(Paths.get(path));
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), PCM, data.length / 2),
                    AudioFileFormat.Type.WAVE, new File(temp));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Implementation
    protected static void encodeMp3(String path, String temp)
    {
        LameEncoder encoder = new LameEncoder(PCM, 128, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        try (OutputStream out = new FileOutputStream(temp))
        {
            byte[] data = Files.readAllBytes(Paths.get(path));
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            int chunk = encoder.getPCMBufferSize();
            for (int offset = 0; offset < data.length; offset += chunk)
                out.write(mp3, 0, encoder.encodeBuffer(data, offset, Math.min(chunk, data.length - offset), mp3));
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            encoder.close();
        }
    }

    private static int sample(byte[] data, int index)
    {
        return (short) ((data[2 * index] & 0xff) | (data[2 * index + 1] << 8));
    }

    /** Mixes interleaved samples down to mono 16-bit little-endian bytes. */
    private static byte[] mono(short[] samples, int length, int channels)
    {
        byte[] out = new byte[length / channels * 2];
        for (int frame = 0; frame < length / channels; ++frame)
        {
            int sum = 0;
            for (int c = 0; c < channels; ++c)
                sum += samples[frame * channels + c];
            int value = sum / channels;
            out[2 * frame] = (byte) value;
            out[2 * frame + 1] = (byte) (value >> 8);
        }
        return out;
    }

    private static void writeMono(short[] samples, int length, int channels, String path) throws IOException
    {
        try (OutputStream out = new FileOutputStream(path))
        {
            out.write(mono(samples, length, channels));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
