/* Stand-in for the Meizu push SDK (not served by any registry): registration with Flyme push, which only a Meizu phone has; here nothing answers. */
package com.meizu.cloud.pushsdk;

import android.content.Context;

public class PushManager {
    public static void register(Context context, String appId, String appKey) {
    }

    public static void unRegister(Context context, String appId, String appKey) {
    }

    public static void clearNotification(Context context) {
    }
}
