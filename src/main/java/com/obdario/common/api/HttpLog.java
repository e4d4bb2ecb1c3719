/*
 * Writes warnings to the Android log under one fixed tag, only while the enabled flag is set.
 * Arguments, when given, are applied with String.format; a throwable, when given, appends its
 * stack trace, and its message replaces a null msg.
 */
package com.obdario.common.api;

import android.util.Log;

public final class HttpLog {
    private static volatile boolean enabled;

    public static void warn(String msg, Object... args) {
        print(Log.WARN, null, msg, args);
    }


    private static void print(int priority, Throwable t, String msg, Object... args) {
        if (!enabled) {
            return;
        }

        final String tag = "WKHttpClient";
        if (args.length > 0) {
            msg = String.format(msg, args);
        }

        if (t != null) {
            if (msg == null) {
                msg = t.getMessage();
            }
            msg = String.format("%1$s\n%2$s", msg, Log.getStackTraceString(t));
        }
        Log.println(priority, tag, msg);
    }

}
