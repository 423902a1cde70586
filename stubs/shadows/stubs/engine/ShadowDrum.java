// Stand-in for the native "engine" library behind Drum: a drum track's channels by handle.
package stubs.engine;

import com.solderia.bandone.engine.Drum;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Drum.class)
public class ShadowDrum
{
    @Implementation
    protected static long addDrumChannel(long handle)
    {
        EngineState.ChannelState channel = new EngineState.ChannelState();
        channel.track = handle;
        long channelHandle = EngineState.newHandle();
        EngineState.channels.put(channelHandle, channel);
        EngineState.track(handle).channels.add(channelHandle);
        return channelHandle;
    }

    @Implementation
    protected static void deleteDrumChannel(long handle, long channelHandle)
    {
        EngineState.channels.remove(channelHandle);
        EngineState.track(handle).channels.remove(channelHandle);
    }
}
