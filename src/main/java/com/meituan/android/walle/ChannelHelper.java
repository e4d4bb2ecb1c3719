/*
 * Resolves the channel recorded in the app's own installed APK: it finds the APK path from the
 * context, hands that file to ChannelPayloadReader, and falls back to a caller-supplied default
 * when nothing can be read.
 */
package com.meituan.android.walle;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.io.File;

public final class ChannelHelper {

    /**
     * 获取渠道值，没有则返回 defaultChannel
     */
    public static String getChannelOrDefault(Context context, String defaultChannel) {
        ChannelInfo info = getChannelInfo(context);
        // The default applies only when no info was read; a payload without a channel key still
        // yields info, so null can come back here instead.
        if (info == null) {
            return defaultChannel;
        }
        return info.getChannel();
    }

    public static String getChannelOrDefault(Context context) {
        return getChannelOrDefault(context, null);
    }

    public static ChannelInfo getChannelInfo(Context context) {
        String apkSourcePath = getApkSourcePath(context);
        if (TextUtils.isEmpty(apkSourcePath)) {
            return null;
        }
        return ChannelPayloadReader.readChannelInfo(new File(apkSourcePath));
    }

    /**
     * 获取 apk 文件路径
     */
    private static String getApkSourcePath(Context context) {
        String sourcePath = null;
        // Any Throwable, including one from a null context, leaves the path null, which
        // getChannelInfo turns into a null result.
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (applicationInfo != null) {
                sourcePath = applicationInfo.sourceDir;
            }
        } catch (Throwable e) {
            //ignore
        }
        return sourcePath;
    }
}
