/*
 * Static entry points for the Meizu push SDK: a brand check, registration with the fixed app id
 * and key, and matching unregister and notification clearing. Registration also hooks a caller's
 * IPushCallback into MeizuPushMessageReceiver, whose broadcasts later drive that interface.
 */
package com.meizu.android.push.agent;

import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.PushManager;
import com.meizu.cloud.pushsdk.util.MzSystemUtils;

public class MeiZuPushAgent {

    private static final String TAG = "MeiZuPushAgent";

    public static final String MZ_PUSH_APP_ID = "YOUR_MZ_PUSH_APP_ID";
    public static final String MZ_PUSH_APP_KEY = "YOUR_MZ_PUSH_APP_KEY";
    public static final String MZ_PUSH_APP_SECRET = "YOUR_MZ_PUSH_APP_SECRET";




    /**
     * 是否是魅族设备
     */
    public static boolean isMzDevice(Context context) {
        if (context == null) {
            return false;
        }
        return MzSystemUtils.isBrandMeizu(context);
    }

    /**
     * 注册魅族消息推送
     */
    public static void registerMeiZuPush(Context context, IPushCallback callback) {
        // Registers on any device without checking isMzDevice; each call with a callback adds it
        // again and the list keeps duplicates, so a callback registered twice gets every event
        // twice.
        PushManager.register(context, MZ_PUSH_APP_ID, MZ_PUSH_APP_KEY);
        if (callback != null) {
            MeizuPushMessageReceiver.registerPushCallback(callback);
        }
    }

    /**
     * 取消注册
     */
    public static void unregisterMeiZuPush(Context context) {
        // Skipped off Meizu devices or with a null context; callbacks added by registerMeiZuPush
        // stay in the receiver's list.
        if (isMzDevice(context)) {
            PushManager.unRegister(context, MZ_PUSH_APP_ID, MZ_PUSH_APP_KEY);
        }
    }

    public interface IPushCallback {
        void onReceive(Intent intent);

        void onToken(MeizuPushMessageReceiver.PushModel tokenModel);

        void onNotificationClick();

        void onNotificationArrived(MeizuPushMessageReceiver.PassThrough passThrough);
    }

    public static void enableLog(Context context) {
    }



    /**
     * 清除通知栏
     */
    public static void clearNotification(Context context) {
        if (MeiZuPushAgent.isMzDevice(context)) {
            PushManager.clearNotification(context);
        }
    }
}
