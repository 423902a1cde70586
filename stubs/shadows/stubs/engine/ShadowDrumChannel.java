// Stand-in for the native "engine" library behind DrumChannel: a drum channel's sample and mix by handle.
package stubs.engine;

import com.solderia.bandone.engine.DrumChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(DrumChannel.class)
public class ShadowDrumChannel
{
    /** 0: a readable 16-bit PCM file (even, nonzero length); 1: missing or unreadable; 2: not 16-bit PCM. */
    @Implementation
    protected static int load(long channelHandle, String path)
    {
        File file = new File(path);
        if (!file.isFile() || !file.canRead())
            return 1;
        if (file.length() == 0 || file.length() % 2 != 0)
            return 2;
        EngineState.channels.get(channelHandle).sample = path;
        return 0;
    }

    @Implementation
    protected static void play(long channelHandle)
    {
        // no sound from this stand-in
    }

    @Implementation
    protected static void stop(long channelHandle)
    {
        // no sound from this stand-in
    }

    @Implementation
    protected static void setVolume(long channelHandle, float factor)
    {
        EngineState.channels.get(channelHandle).volume = factor;
    }

    @Implementation
    protected static float getVolume(long channelHandle)
    {
        return EngineState.channels.get(channelHandle).volume;
    }

    @Implementation
    protected static void setPan(long channelHandle, float pan)
    {
        EngineState.channels.get(channelHandle).pan = pan;
    }

    @Implementation
    protected static float getPan(long channelHandle)
    {
        return EngineState.channels.get(channelHandle).pan;
    }
}
