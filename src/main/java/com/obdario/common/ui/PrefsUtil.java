/*
 * Gives typed read and write access to the private "preference" SharedPreferences file. getValue
 * and putValue pick the accessor from the runtime type of the default or the value, and support
 * String, Integer, Boolean, Float and Long only. The string helpers wrap these and skip empty keys
 * or values. ChannelUtil uses this same file.
 */
package com.obdario.common.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * FileName: com.obdario.common.ui.PrefsUtil
 *
 */

public class PrefsUtil {

    /**
     * The default's type picks the getter; a default of 0 (Integer) reads with getInt. If the key
     * holds a different type, the getter throws, the exception is caught, and def is returned. An
     * unsupported default type also returns def.
     */
    public static Object getValue(Context context, String key, @NonNull Object def) {
        if (TextUtils.isEmpty(key)) {
            return def;
        }
        SharedPreferences p = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        try {
            if (def instanceof String) {
                return p.getString(key, (String) def);
            } else if (def instanceof Integer) {
                return p.getInt(key, (Integer) def);
            } else if (def instanceof Boolean) {
                return p.getBoolean(key, (Boolean) def);
            } else if (def instanceof Float) {
                return p.getFloat(key, (Float) def);
            } else if (def instanceof Long) {
                return p.getLong(key, (Long) def);
            }
        } catch (Exception e) {}

        return def;

    }

    public static boolean hasKey(Context con, String key) {
        if (con == null || TextUtils.isEmpty(key)) {
            return false;
        }
        SharedPreferences p = con.getSharedPreferences("preference", Context.MODE_PRIVATE);
        return p.contains(key);
    }

    /**
     * A value of an unsupported type changes nothing, but apply still runs. If a put throws, the
     * key is removed instead. apply updates memory at once and writes to disk in the background.
     */
    public static void putValue(Context context, String key, @NonNull Object value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences p = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        try {
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            }
        } catch(Exception e) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * An empty value is ignored rather than stored, so this call cannot clear an existing string.
     */
    public static void putString(Context con, String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        putValue(con, key, value);
    }

    public static String getString(Context con, String key) {
        // Returns "" when the key is missing or holds a non-string value, since getValue then
        // falls back to the "" default.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(key)) {
            return "";
        }
        return (String) getValue(con, key, "");
    }


    /**
     * Has the same behavior as putString.
     */
    public static void putNonEmptyString(Context con, String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        putValue(con, key, value);
    }

    public static String getStringDefault(Context con, String key) {
        // Has the same behavior as getString.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(key)) {
            return "";
        }
        return (String) getValue(con, key, "");
    }

}
