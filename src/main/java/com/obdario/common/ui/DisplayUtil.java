/*
 * Reads the display metrics once into public static fields and adds screen-width and dp-to-pixel
 * helpers. Code that reads the fields directly sees zeros until init has run. The two helpers call
 * init themselves.
 */
package com.obdario.common.ui;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * FileName: com.obdario.common.ui.DisplayUtil
 *
 */

public class DisplayUtil {
    public static int screenWidth;
    public static int screenHeight;
    public static float density;
    public static float scaledDensity;
    public static int densityDpi;
    public static float xdpi;
    public static float ydpi;

    private static boolean initialized = false;

    /**
     * Only the first call with a working context has any effect. Later size or density changes,
     * for example after rotation, are not picked up.
     */
    public static void init(Context con) {
        if (initialized) {
            return;
        }
        DisplayMetrics metrics = con.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
        scaledDensity = metrics.scaledDensity;
        densityDpi = metrics.densityDpi;
        xdpi = metrics.xdpi;
        ydpi = metrics.ydpi;
        initialized = true;
    }

    public static int getScreenWidth(Context con) {
        init(con);
        return screenWidth;
    }

    public static int dpToPx(Context con, float dp) {
        init(con);
        // Adding 0.5 rounds to the nearest pixel; 10dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * density + 0.5f);
    }

}
