/*
 * Turns MiPush receiver events into calls on every IPushCallback added through
 * registerPushCallback. A registration result with arguments becomes a token wrapped in PushModel.
 * An arriving notification becomes a PassThrough of its content, and a click becomes a call with
 * no data. The callback list is static and shared by every receiver instance, and one lock guards
 * both adding and delivering.
 */
package com.xiaomi.android.push.agent;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives Xiaomi push events and fans each one out to every registered IPushCallback.
 */
public class MiPushMessageReceiver extends PushMessageReceiver {
    /** Business id of the Xiaomi channel in the IM offline push settings. */
    private static final long BUSSID = 4484;

    private static final List<MiPushAgent.IPushCallback> pushCallbacks = new ArrayList<>();
    private static final Object CALLBACK_LOCK = new Object();

    public static void registerPushCallback(MiPushAgent.IPushCallback callback) {
        synchronized (CALLBACK_LOCK) {
            // Duplicates are kept, so a callback added twice receives each event twice.
            pushCallbacks.add(callback);
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        List<String> arguments = message.getCommandArguments();
        // Only the first command argument is used as the token; a result with no arguments
        // notifies no one.
        if (arguments != null && !arguments.isEmpty()) {
            callBack(new PushModel(arguments.get(0)));
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        callBack(new PassThrough(message.getContent()));
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        callBack(new Click());
    }

    private static void callBack(Object obj) {
        // Delivery holds the lock, so no callback can be added from another thread while the list
        // is being iterated.
        synchronized (CALLBACK_LOCK) {
            for (MiPushAgent.IPushCallback callback : pushCallbacks) {
                // The event object's class picks which callback method runs; any other object
                // calls nothing.
                if (obj instanceof PushModel) {
                    callback.onToken((PushModel) obj);
                } else if (obj instanceof Click) {
                    callback.onNotificationClick();
                } else if (obj instanceof PassThrough) {
                    callback.onNotificationArrived((PassThrough) obj);
                }
            }
        }
    }

    public static final class PushModel {
        private final String token;

        PushModel(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        /**
         * Every token reports the same business id, the class constant BUSSID.
         */
        public long getBussid() {
            return BUSSID;
        }
    }

    public static final class PassThrough {
        private final String content;

        PassThrough(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }

    private static final class Click {
    }
}
