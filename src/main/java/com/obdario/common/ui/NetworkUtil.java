/*
 * Wraps system service lookups for the active network, the connectivity manager and the SIM
 * country code.
 */
package com.obdario.common.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * FileName: com.obdario.common.ui.NetworkUtil
 *
 */

public class NetworkUtil {


    /**
     * Returns null both when the service is missing and when there is no active network.
     */
    private static NetworkInfo getActiveNetworkInfo(Context con) {
        ConnectivityManager manager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            return manager.getActiveNetworkInfo();
        }
        return null;
    }


    /**
     * 返回网络是否可用
     */
    public static boolean isNetworkAvailable(Context con) {
        NetworkInfo info = getActiveNetworkInfo(con);
        // Uses isAvailable, not isConnected, so a network that could connect but has not yet done
        // so still counts.
        return info != null && info.isAvailable();
    }

    public static ConnectivityManager getConnectivityManager(Context context) {
        if (context == null) {
            return null;
        }
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns "" only when the telephony service is missing; otherwise it returns whatever the
     * manager reports.
     */
    public static String getSimCountry(Context con) {
        TelephonyManager manager = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getSimCountryIso();
        }
        return "";
    }
}
