// Stand-in for libGDX's AndroidApplicationConfiguration, with only the two flags the app sets.
package com.badlogic.gdx.backends.android;

public class AndroidApplicationConfiguration
{
    public boolean useAccelerometer;
    public boolean useGyroscope;
}
