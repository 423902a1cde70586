// Stand-in for the native "engine" library behind Instrument: sound font, preset and envelope by handle.
package stubs.engine;

import com.solderia.bandone.engine.Instrument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(Instrument.class)
public class ShadowInstrument
{
    private static final int PHDR_RECORD = 38;

    /** 0: a SoundFont 2 file read; 1: missing or unreadable; 2: not a SoundFont (RIFF sfbk); 3: no presets found in it. */
    @Implementation
    protected static int load(long trackHandle, String path)
    {
        EngineState.TrackState track = EngineState.track(trackHandle);
        track.presets = new ArrayList<>();
        track.preset = 0;
        File file = new File(path);
        if (!file.isFile() || !file.canRead())
            return 1;
        List<String> presets = new ArrayList<>();
        try (RandomAccessFile in = new RandomAccessFile(file, "r"))
        {
            if (in.length() < 12)
                return 2;
            String riff = tag(in);
            in.skipBytes(4);
            if (!"RIFF".equals(riff) || !"sfbk".equals(tag(in)))
                return 2;
            long end = in.length();
            while (in.getFilePointer() + 8 <= end)
            {
                String id = tag(in);
                long size = readInt(in) & 0xffffffffL;
                long next = in.getFilePointer() + size + (size & 1);
                if ("LIST".equals(id) && size >= 4 && "pdta".equals(tag(in)))
                {
                    // pdta holds sub-chunks; go on reading them in place
                    end = Math.min(end, next);
                    continue;
                }
                if ("phdr".equals(id))
                {
                    if (in.getFilePointer() + size > in.length())
                        return 3;
                    byte[] records = new byte[(int) size];
                    in.readFully(records);
                    // the last record is the terminal "EOP"
                    for (int i = 0; i + 1 < size / PHDR_RECORD; ++i)
                        presets.add(text(records, i * PHDR_RECORD));
                    break;
                }
                in.seek(next);
            }
        }
        catch (IOException e)
        {
            return 3;
        }
        if (presets.isEmpty())
            return 3;
        track.soundFont = path;
        track.presets = presets;
        return 0;
    }

    @Implementation
    protected static void loadPreset(long trackHandle, int index)
    {
        EngineState.track(trackHandle).preset = index;
    }

    @Implementation
    protected static ArrayList<String> listPreset(long trackHandle)
    {
        return new ArrayList<>(EngineState.track(trackHandle).presets);
    }

    @Implementation
    protected static void startNote(long trackHandle, int pitch, int velocity)
    {
        // no sound from this stand-in
    }

    @Implementation
    protected static void stopNote(long trackHandle, int pitch)
    {
        // no sound from this stand-in
    }

    @Implementation
    protected static void stopAllNote(long trackHandle)
    {
        // no sound from this stand-in
    }

    @Implementation
    protected static void setGain(long trackHandle, float gain)
    {
        EngineState.track(trackHandle).gain = gain;
    }

    @Implementation
    protected static float getGain(long trackHandle)
    {
        return EngineState.track(trackHandle).gain;
    }

    @Implementation
    protected static void setAttack(long trackHandle, float seconds)
    {
        EngineState.track(trackHandle).attack = seconds;
    }

    @Implementation
    protected static float getAttack(long trackHandle)
    {
        return EngineState.track(trackHandle).attack;
    }

    @Implementation
    protected static void setDecay(long trackHandle, float seconds)
    {
        EngineState.track(trackHandle).decay = seconds;
    }

    @Implementation
    protected static float getDecay(long trackHandle)
    {
        return EngineState.track(trackHandle).decay;
    }

    @Implementation
    protected static void setSustain(long trackHandle, float factor)
    {
        EngineState.track(trackHandle).sustain = factor;
    }

    @Implementation
    protected static float getSustain(long trackHandle)
    {
        return EngineState.track(trackHandle).sustain;
    }

    @Implementation
    protected static void setRelease(long trackHandle, float seconds)
    {
        EngineState.track(trackHandle).release = seconds;
    }

    @Implementation
    protected static float getRelease(long trackHandle)
    {
        return EngineState.track(trackHandle).release;
    }

    private static String tag(RandomAccessFile in) throws IOException
    {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, StandardCharsets.ISO_8859_1);
    }

    private static int readInt(RandomAccessFile in) throws IOException
    {
        return Integer.reverseBytes(in.readInt());
    }

    /** A preset name: up to 20 bytes, ended by a zero. */
    private static String text(byte[] bytes, int offset)
    {
        int length = 0;
        while (length < 20 && bytes[offset + length] != 0)
            ++length;
        return new String(bytes, offset, length, StandardCharsets.ISO_8859_1).trim();
    }
}
