package com.solderia.bandone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Brings the app's screens up under Robolectric as a returning user reaches them: the agreement of
 * this version accepted and storage granted, then the worker threads that the screens start run out.
 */
public final class TestApp
{
    private TestApp()
    {
    }

    public static SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public static MainActivity startMain(Intent intent)
    {
        prefs().edit().putInt("versionCode", 1).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    public static MainActivity startMain()
    {
        return startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Runs the main looper until no thread that the app's own classes started is alive (loading,
     * saving, decoding, server calls), so their posts to the main thread have landed.
     */
    public static void settle()
    {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (!appThreadAlive())
            {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the app's threads did not end");
    }

    private static boolean appThreadAlive()
    {
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            String name = thread.getClass().getName();
            if (thread.isAlive() && (name.startsWith("com.solderia.bandone.") || name.startsWith("app.")))
                return true;
        }
        return false;
    }
}
