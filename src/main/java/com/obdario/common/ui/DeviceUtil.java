/*
 * Small helpers that report device facts: a manufacturer check, the app's version name via
 * PackageInfoCache, and the default time zone id.
 */
package com.obdario.common.ui;

import android.content.Context;
import android.os.Build;

import java.util.TimeZone;

/**
 * FileName: com.obdario.common.ui.DeviceUtil
 *
 */

public class DeviceUtil {

    public static boolean isXiaomi() {
        // The check is a case-insensitive substring match on Build.MANUFACTURER.
        return android.os.Build.MANUFACTURER.toLowerCase().contains("xiaomi");
    }

    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // Any exception, including one from a null context, is swallowed and gives "".
            versionName = PackageInfoCache.getInstance().getVersionName(context,context.getPackageName());
        } catch (Exception e) {
        }
        return versionName;
    }

    /**
     * The device's time zone id, such as "Asia/Shanghai".
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
