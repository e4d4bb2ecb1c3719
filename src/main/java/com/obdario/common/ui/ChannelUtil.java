/*
 * Works out the app's distribution channel. It checks, in order, an in-memory value, then the
 * "apkchannel" key in the "preference" SharedPreferences, then the channel read through the Walle
 * ChannelHelper. A value found only through Walle is saved to preferences for later runs. A
 * separate getCachedChannel path reads only Walle and keeps its own cache.
 */
package com.obdario.common.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 来源渠道信息
 */
public class ChannelUtil {

    private static final String DEFAULT_CHANNEL = "wktv";
    private static String channel;

    public static String getChannel(Context context) {
        if (context == null) {
            return DEFAULT_CHANNEL;
        }
        return resolveChannel(context, DEFAULT_CHANNEL);
    }

    /**
     * Turns a null or empty Walle result into "", so callers only need to test for empty.
     */
    private static String readWalleChannel(Context context) {
        String chn = com.meituan.android.walle.ChannelHelper.getChannelOrDefault(context.getApplicationContext());
        if (TextUtils.isEmpty(chn)) {
            return "";
        }
        return chn;
    }

    /**
     * An empty result is not returned from the cache, so when no channel is found, later calls
     * check preferences and Walle again. A saved preference wins over the Walle value.
     * defaultChannel is used only when both are empty.
     */
    private static String resolveChannel(Context context, String defaultChannel) {
        if (context == null) {
            return DEFAULT_CHANNEL;
        }
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        channel = readSavedChannel(context);
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        channel = readWalleChannel(context);
        if (!TextUtils.isEmpty(channel)) {
            saveChannel(context, channel);
            return channel;
        }

        return defaultChannel;
    }

    private static String cachedChannel;
    /**
     * Any non-null result is cached, including "", so an empty Walle read is never retried.
     * Preferences are not consulted, so this can differ from getChannel.
     */
    public static String getCachedChannel(Context mContext) {
        if (cachedChannel != null) {
            return cachedChannel;
        }
        cachedChannel = readWalleChannel(mContext);
        return cachedChannel;
    }

    private static void saveChannel(Context context, String chn) {
        if (context == null) {
            return;
        }
        PrefsUtil.putValue(context, "apkchannel", chn);
    }

    /**
     * Reads the same file and key that saveChannel writes through PrefsUtil, which is why both
     * sides must agree on "preference" and "apkchannel".
     */
    private static String readSavedChannel(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences preferences = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        return preferences.getString("apkchannel", "");
    }


}
