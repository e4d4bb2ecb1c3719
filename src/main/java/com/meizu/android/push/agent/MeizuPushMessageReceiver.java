/*
 * Broadcast receiver for the Meizu push SDK that logs SDK events and forwards selected ones to
 * every IPushCallback in a static list. Registration results become PushModel tokens, arriving
 * notifications and app-server messages become PassThrough content, and all of them go through
 * callBack under one lock. A notification click starts a fixed activity directly instead of going
 * through the callbacks. The list is shared process-wide by all receiver instances, so
 * registration and dispatch both take CALLBACK_LOCK.
 */
package com.meizu.android.push.agent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

import java.util.ArrayList;
import java.util.List;

public class MeizuPushMessageReceiver extends MzPushMessageReceiver {
    public static final String TAG = "MZPushMessageReceiver";
    /**
     * Copied into every PushModel, so each token carries the same business id.
     */
    private static final long BUSSID = 4483;

    /**
     * Static and shared across instances; every add, remove and dispatch is guarded by
     * CALLBACK_LOCK.
     */
    private static List<MeiZuPushAgent.IPushCallback> pushCallbacks = new ArrayList<>();
    /**
     * 同步对象
     */
    private static final Object CALLBACK_LOCK = new Object();

    /**
     * 注册推送回调
     *
     * @param callback the callback
     */
    public static void registerPushCallback(MeiZuPushAgent.IPushCallback callback) {
        synchronized (CALLBACK_LOCK) {
            // No null check here; callBack skips null entries when dispatching.
            pushCallbacks.add(callback);
        }
    }

    /**
     * 注销推送回调
     */
    public static void unRegisterPushCallback(MeiZuPushAgent.IPushCallback callback) {
        synchronized (CALLBACK_LOCK) {
            // List.remove drops only the first equal entry, so a callback added twice stays in
            // once after one call.
            pushCallbacks.remove(callback);
        }
    }



    @Override
    public void onRegister(Context context, final String s) {
        Log.d(TAG, "onRegister: " + s);
        // The registration id arrives both here and through onRegisterStatus, each becoming a
        // token, so a callback may get onToken from either path.
        callBack(new PushModel(s));
    }

    @Override
    public void onUnRegister(Context context, boolean b) {
        Log.e(TAG, "onUnRegister: " + b);
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
        Log.e(TAG, "onPushStatus: " + pushSwitchStatus.message);
    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        Log.e(TAG, "pushId: " + registerStatus.getPushId() + "|Expiretime: " + registerStatus.getExpireTime() + "|str: " + registerStatus.toString());
        // Only the push id is passed on; the expire time appears only in the log.
        callBack(new PushModel(registerStatus.getPushId()));
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
        Log.e(TAG, "onUnRegisterStatus: " + unRegisterStatus.message);
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {

    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {

    }

    @Override
    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
        Log.e(TAG, "onNotificationArrived: " + mzPushMessage.getTitle() + " " + mzPushMessage.getContent());
        // Only the content reaches callbacks; the title is logged and dropped.
        callBack(new PassThrough(mzPushMessage.getContent()));
    }


    @Override
    public void onNotifyMessageArrived(Context context, String data) {
        // The SDK's own handling runs before callbacks see the data.
        super.onNotifyMessageArrived(context, data);
        //接受app server推送的消息
        callBack(new PassThrough(data));
    }

    @Override
    public void onMessage(Context context, String s) {
        Log.e(TAG, "onMessage: " + s);
        super.onMessage(context, s);
    }

    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an Activity; the
        // launched activity receives MSG_JUMP_TAB_INT set to 1.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("language.chat.meet.talk", "language.chat.meet.talk.ui.home.activity.MainActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("MSG_JUMP_TAB_INT", 1);
        context.startActivity(intent);
    }

    @Override
    public void onNotificationDeleted(Context context, MzPushMessage mzPushMessage) {

    }


    @Override
    public void onUpdateNotificationBuilder(PushNotificationBuilder pushNotificationBuilder) {
        // Sets the status-bar icon for notifications the SDK builds.
        pushNotificationBuilder.setmStatusbarIcon(R.drawable.ic_notifications_black_24dp);
    }
    
    /**
     * Dispatches on the runtime type of obj; other types reach no callback. Callbacks run while
     * the lock is held, over a copy of the list, so one that registers or unregisters from the
     * same thread changes no list being walked. One on another thread blocks until dispatch ends.
     */
    private static void callBack(Object obj) {
        synchronized (CALLBACK_LOCK) {
            for (MeiZuPushAgent.IPushCallback callback : new ArrayList<>(pushCallbacks)) {
                if (callback != null) {
                    if (obj instanceof Intent) {
                        callback.onReceive((Intent) obj);
                        Log.e(TAG, "callBack intent");
                    } else if (obj instanceof PushModel) {
                        callback.onToken((PushModel) obj);
                        Log.e(TAG, "callBack token");
                    } else if (obj instanceof Click) {
                        callback.onNotificationClick();
                        Log.e(TAG, "callBack click");
                    } else if (obj instanceof PassThrough) {
                        callback.onNotificationArrived((PassThrough) obj);
                        Log.e(TAG, "callBack pass through");
                    }
                }
            }
        }
    }

    public static final class PushModel {
        /**
         * bussid is always BUSSID, since both the constructor and setToken reset it.
         */
        String token;
        long bussid;

        /**
         * Package-private, so only this package creates tokens; outside code can change one only
         * through setToken.
         */
        PushModel(String token) {
            this.token = token;
            this.bussid = BUSSID;
        }

        public void setToken(String token) {
            this.token = token;
            this.bussid = BUSSID;
        }

        public String getToken() {
            return token;
        }

        public long getBussid() {
            return bussid;
        }
    }
    private static final class Click {
    }
    public static final class PassThrough {
        /**
         * Raw message content as delivered by the SDK, passed through unchanged.
         */
        private String content;

        PassThrough(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }
}
