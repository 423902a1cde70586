package stubs.sdk;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Bugly crash reporting (com.tencent.bugly.crashreport.CrashReport), whose init starts
 * threads that upload to Bugly's servers: here it only keeps the app id it was set up with.
 */
@Implements(className = "com.tencent.bugly.crashreport.CrashReport")
public class ShadowCrashReport
{
    public static String appId;

    @Implementation
    protected static void initCrashReport(Context context, String appId, boolean debug)
    {
        ShadowCrashReport.appId = appId;
    }
}
