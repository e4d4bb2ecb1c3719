package com.obdario.common.systembar;

import android.os.Build;

/**
 * System builds whose window frame does not leave out the navigation bar.
 */
public class OsUtils {

    /** Huawei's EMUI on Android 5.0 reports the keyboard frame with the navigation bar in it. */
    public static boolean needsNavigationBarOffset() {
        // Only API 21 exactly; Android 5.1 is API 22 and does not match.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
    }
}
