package stubs.sdk;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Umeng's page analytics (com.umeng.analytics.MobclickAgent), whose classes fail the
 * JVM's verifier: a page's resume and pause are counted nowhere.
 */
@Implements(className = "com.umeng.analytics.MobclickAgent")
public class ShadowMobclickAgent
{
    @Implementation
    protected static void __staticInitializer__()
    {
    }

    @Implementation
    protected static void onResume(Context context)
    {
    }

    @Implementation
    protected static void onPause(Context context)
    {
    }
}
