// Stand-in for the native "engine" library behind Track: state, mix and effects of a track by handle.
package stubs.engine;

import com.solderia.bandone.engine.Track;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Track.class)
public class ShadowTrack
{
    @Implementation
    protected static void reset(long trackHandle)
    {
        EngineState.reset(trackHandle);
    }

    @Implementation
    protected static void setState(long trackHandle, int state)
    {
        EngineState.setState(trackHandle, state);
    }

    @Implementation
    protected static int getState(long trackHandle)
    {
        return EngineState.track(trackHandle).state;
    }

    @Implementation
    protected static void setVolume(long trackHandle, float volume)
    {
        EngineState.track(trackHandle).volume = volume;
    }

    @Implementation
    protected static float getVolume(long trackHandle)
    {
        return EngineState.track(trackHandle).volume;
    }

    @Implementation
    protected static void setPan(long trackHandle, float pan)
    {
        EngineState.track(trackHandle).pan = pan;
    }

    @Implementation
    protected static float getPan(long trackHandle)
    {
        return EngineState.track(trackHandle).pan;
    }

    /** The tick within its loop of a playing track (states 2 and 3), else 0. */
    @Implementation
    protected static int getPlayhead(long trackHandle)
    {
        EngineState.TrackState track = EngineState.track(trackHandle);
        return track.state >= 2 ? track.playTick : 0;
    }

    @Implementation
    protected static void setFxParam(long trackHandle, int fxIndex, float percent)
    {
        EngineState.track(trackHandle).fxParams.put(fxIndex, percent);
    }

    /** Parameters start at the middle of their knob; an effect without the parameter (-1) reads 0. */
    @Implementation
    protected static float getFxParam(long trackHandle, int fxIndex)
    {
        Float value = EngineState.track(trackHandle).fxParams.get(fxIndex);
        return value != null ? value : fxIndex < 0 ? 0f : 0.5f;
    }

    @Implementation
    protected static void setFxState(long trackHandle, int fxIndex, boolean on)
    {
        EngineState.track(trackHandle).fxStates.put(fxIndex, on);
    }

    @Implementation
    protected static boolean getFxState(long trackHandle, int fxIndex)
    {
        return Boolean.TRUE.equals(EngineState.track(trackHandle).fxStates.get(fxIndex));
    }
}
