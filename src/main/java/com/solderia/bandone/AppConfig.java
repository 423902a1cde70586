/*
 * Shared constants plus static display state that must be set before use: density feeds dpToPx and
 * resultTexts feeds getTextOrDefault.
 */
package com.solderia.bandone;

public class AppConfig
{
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final int NONE = 0;

    public static final int DEFAULT_SIZE = 24;

    public static float density = 0.0f;
    public static int screenWidth = 0;
    public static String[] resultTexts;

    public static int dpToPx(int dp)
    {
        return (int) (density * dp + 0.5f);
    }

    static String getTextOrDefault(int index)
    {
        // Out-of-range indexes fall back to entry 4, so resultTexts needs at least five entries.
        if (index < 0 || index >= resultTexts.length)
            return resultTexts[4];
        else
            return resultTexts[index];
    }
}
