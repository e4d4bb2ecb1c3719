/*
 * Receives Huawei push events (token, pass-through messages, notification events and connection
 * state) and fans each out to every registered IPushCallback. Each event becomes an Intent, a
 * PushModel or a PassThrough and is handed to callBack, which picks the callback method by the
 * object's type. Callbacks live in a static list shared by all receiver instances. They must be
 * registered before events arrive and unregistered to stop receiving them.
 */
package com.huawei.android.hms.agent;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;

import java.util.ArrayList;
import java.util.List;

public class HuaweiPushRevicer extends PushReceiver {
    public final static String TAG = "HuaweiPushRevicer";

    public static final String ACTION_UPDATEUI = "action.updateUI";
    public static final String ACTION_TOKEN = "action.updateToken";
    private static final long BUSSID = 4485;
    /**
     * Duplicates and nulls may be added; a callback registered twice is called twice per event,
     * and null entries are skipped when dispatching.
     */
    private static List<IPushCallback> pushCallbacks = new ArrayList<>();
    private static final Object CALLBACK_LOCK = new Object();

    public static void registerPushCallback(IPushCallback callback){
        synchronized (CALLBACK_LOCK){
            pushCallbacks.add(callback);
        }
    }
    /**
     * List.remove drops only the first matching entry, so a callback added twice needs two calls.
     */
    public static void unRegisterPushCallback(IPushCallback callback){
        synchronized (CALLBACK_LOCK){
            pushCallbacks.remove(callback);
        }
    }

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        String belongId = extras.getString("belongId");
        String content = "获取token和belongId成功，token = " + token + "," + "belongId = " + belongId;

        // Each callback first gets onReceive twice, for the token intent and then the log intent,
        // and after that onToken with a PushModel.
        Intent intent = new Intent();
        intent.setAction(ACTION_TOKEN);
        intent.putExtra(ACTION_TOKEN, token);
        callBack(intent);

        Intent intentUi = new Intent();
        intentUi.setAction(ACTION_UPDATEUI);
        intentUi.putExtra("log", "belongId is:" + belongId + " Token is:" + token);
        callBack(intentUi);

        callBack(new PushModel(token));

        Log.d(TAG, content);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            // Decoding with a charset name can throw UnsupportedEncodingException; any exception
            // here reaches callbacks as a log intent instead of a PassThrough.
            String content = new String(msg, "UTF-8");
            String log = "onPushMsg: " + content;
            Log.d(TAG, log);
            callBack(new PassThrough(content));
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(ACTION_UPDATEUI);
            intent.putExtra("log", "Receive push pass message, exception:" + e.getMessage());
            callBack(intent);
        }
        return false;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {

        String log = "onEvent: ";
        Log.d(TAG, log);
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATEUI);
        int notifyId = 0;
        // Only opened or button-clicked notifications cancel the notification and open the app;
        // for any other event notifyId stays 0 and only the log intent is sent.
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            notifyId = extras.getInt("pushNotifyId", 0);

            // An id of 0 means the extras held no pushNotifyId, so there is nothing to cancel.
            if (0 != notifyId) {
                NotificationManager manager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.cancel(notifyId);
                }
            }

            Intent i = new Intent();
            i.setComponent(new ComponentName("language.chat.meet.talk", "language.chat.meet.talk.ui.home.activity.MainActivity"));
            // The context belongs to a receiver, not an activity, so starting an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("MSG_JUMP_TAB_INT", 1);
            context.startActivity(i);
        }
        intent.putExtra("log", "Received event,notifyId:" +  notifyId + " msg:" + extras.getString("pushMsg"));
        callBack(intent);

        // The superclass handler runs last, after the app has been opened and the callbacks
        // notified.
        super.onEvent(context, event, extras);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        String text = "The Push connection status is:" + pushState;
        Log.d(TAG, "onPushState: " + pushState);
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATEUI);
        intent.putExtra("log", text);
        callBack(intent);
    }

    /**
     * Runs each callback while holding the lock, over a copy of the list, so a callback that
     * registers or unregisters runs on the same thread, re-enters without blocking and changes no
     * list being walked.
     */
    private static void callBack(Object obj){
        synchronized (CALLBACK_LOCK){
            // Example: with callbacks A and B registered and an Intent passed, A.onReceive runs
            // and then B.onReceive, in registration order; an object of no listed type calls
            // nothing.
            for (IPushCallback callback : new ArrayList<>(pushCallbacks)) {
                if (null != callback){
                    if (obj instanceof Intent){
                        callback.onReceive((Intent) obj);
                        Log.d("HuaweiPushRevicer", "callBack intent");
                    } else if (obj instanceof PushModel){
                        callback.onToken((PushModel) obj);
                        Log.d("HuaweiPushRevicer", "callBack token");
                    } else if (obj instanceof Click){
                        callback.onNotificationClick();
                        Log.d("HuaweiPushRevicer", "callBack click");
                    } else if (obj instanceof PassThrough){
                        callback.onNotificationArrived((PassThrough) obj);
                        Log.d("HuaweiPushRevicer", "callBack pass through");
                    }
                }
            }
        }
    }

    public interface IPushCallback{
        void onReceive(Intent intent);
        void onToken(PushModel token);
        void onNotificationClick();
        void onNotificationArrived(PassThrough type);
    }

    /**
     * bussid is always set from BUSSID, in both the constructor and setToken, so it is the same
     * for every instance.
     */
    public static final class PushModel{
        String token;
        long bussid;

        public PushModel(String token) {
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

    public static final class PassThrough{
        private String content;

        public PassThrough(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }

    public static final class Click{

    }
}
