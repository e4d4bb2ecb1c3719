/*
 * Starts MiPush registration with the app id and key held here, after first adding the optional
 * callback to MiPushMessageReceiver so token and notification events reach it. It also clears the
 * app's notifications through MiPushClient. IPushCallback is the set of events a caller receives.
 */
package com.xiaomi.android.push.agent;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Xiaomi push: registration and the callbacks its receiver reports to.
 */
public class MiPushAgent {

    public static final String MI_PUSH_APP_ID = "YOUR_MI_PUSH_APP_ID";
    public static final String MI_PUSH_APP_KEY = "YOUR_MI_PUSH_APP_KEY";

    /**
     * 注册小米消息推送
     */
    public static void registerXiaoMiPush(Context context, IPushCallback callback) {
        // The callback is added before registerPush is called, so the registration result is
        // delivered to it.
        if (callback != null) {
            MiPushMessageReceiver.registerPushCallback(callback);
        }
        MiPushClient.registerPush(context, MI_PUSH_APP_ID, MI_PUSH_APP_KEY);
    }

    /**
     * Intentionally empty, as for the other push channels.
     */
    public static void enableLog(Context context) {
    }

    /**
     * 清除通知栏
     */
    public static void clearNotification(Context context) {
        MiPushClient.clearNotification(context);
    }

    public interface IPushCallback {
        void onReceive(Intent intent);

        void onToken(MiPushMessageReceiver.PushModel tokenModel);

        void onNotificationClick();

        void onNotificationArrived(MiPushMessageReceiver.PassThrough passThrough);
    }
}
