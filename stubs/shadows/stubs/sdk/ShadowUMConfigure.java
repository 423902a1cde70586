package stubs.sdk;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Umeng's set-up (com.umeng.commonsdk.UMConfigure), whose classes fail the JVM's
 * verifier and whose init reports to Umeng's servers: here it only keeps the app key.
 */
@Implements(className = "com.umeng.commonsdk.UMConfigure")
public class ShadowUMConfigure
{
    public static String appKey;

    @Implementation
    protected static void __staticInitializer__()
    {
    }

    @Implementation
    protected static void init(Context context, String appKey, String channel, int deviceType, String pushSecret)
    {
        ShadowUMConfigure.appKey = appKey;
    }
}
