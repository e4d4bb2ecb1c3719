/* Stand-in for the Xiaomi push SDK (not served by any registry): registration with MIUI push, which only a Xiaomi phone has; here nothing answers. */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static void clearNotification(Context context) {
    }
}
