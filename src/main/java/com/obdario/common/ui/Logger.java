/*
 * Writes log lines through android.util.Log at verbose, debug, info and error levels. Each
 * one-argument form forwards to its two-argument form with the default tag, and logState uses a
 * tag of its own.
 */
package com.obdario.common.ui;

import android.util.Log;

/**
 * App log lines through android.util.Log; the one-argument forms use the default tag.
 */
public class Logger {

    private static final String TAG = "Yome";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.v(tag, String.valueOf(msg));
    }

    public static void logState(String msg) {
        Log.i("MessageState", String.valueOf(msg));
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
