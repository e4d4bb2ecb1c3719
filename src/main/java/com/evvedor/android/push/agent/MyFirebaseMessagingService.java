/*
 * Receives Firebase messages and token refreshes in a service. An incoming message becomes a
 * system notification only when the app is in the background and the message carries a
 * notification payload; tapping it opens whatever handles the message's own intent. A refreshed
 * token is wrapped in a TokenMessage and passed to the one static PushCallback that
 * FcmPushAgent.fetchToken installs. Every read and write of that callback goes through the shared
 * lock.
 */
package com.evvedor.android.push.agent;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evvedor.android.push.agent.FcmPushAgent.PushCallback;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import language.chat.lifecycle.AppForegroundTracker;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Guards callback, which FcmPushAgent writes from the caller's thread and the service reads
     * when a new token arrives.
     */
    private static final Object lock = new Object();
    private static PushCallback callback;

    public static final class MessageEvent{
        public RemoteMessage message;

        public RemoteMessage getMessage() {
            return message;
        }
    }
    public static final class TokenMessage{
        String token;
        long timestamp;

        public TokenMessage(String token) {
            this.token = token;
            this.timestamp = 0;
        }

        public String getToken() {
            return token;
        }
    }
    public static final class ClickEvent{

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "onMessageReceived... ");
        showNotification(remoteMessage);
    }
    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + token);
        logNewToken(token);
        // If no callback is registered yet, the token is only logged and then dropped.
        dispatchToCallback(new TokenMessage(token));
    }

    /**
     * Shows a system notification only in the background; the title and body come from the
     * notification payload, so a data-only message shows none.
     */
    private void showNotification(RemoteMessage remoteMessage) {
        // No system notification while the app is in the foreground.
        if (AppForegroundTracker.getInstance().isForeground() || remoteMessage.getNotification() == null){
            return;
        }
        Log.d("MyFirebaseMsgService", "Short lived task is done. " + remoteMessage.getFrom());

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "com.evvedor.android.push.agent";
        // Channels exist only from Android O on; creating the channel again on each notification
        // with the same id is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Yome",
                    NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
        }
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, channelId).setAutoCancel(true);

        nb.setContentTitle(remoteMessage.getNotification().getTitle());
        nb.setContentText(remoteMessage.getNotification().getBody());

        // Both branches use the same icon; only the accent color depends on Lollipop or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nb.setSmallIcon(R.drawable.ic_notifications_black_24dp);
            nb.setColor(getResources().getColor(R.color.black14));
        } else {
            nb.setSmallIcon(R.drawable.ic_notifications_black_24dp);
        }

        // The intent from toIntent() carries the message's data, and FLAG_UPDATE_CURRENT replaces
        // the extras of a matching pending intent with this one's.
        nb.setContentIntent(PendingIntent.getActivity(this, randomNotificationId(), remoteMessage.toIntent(), PendingIntent.FLAG_UPDATE_CURRENT));

        nm.notify(randomNotificationId(), nb.build());
    }

    /**
     * nextInt(2147483646) yields 0 to 2147483645, so the result ranges from 1 to 2147483646 and is
     * never 0; for example, a draw of 0 gives 1. Each call draws a new number, so ids repeat only
     * by chance.
     */
    private int randomNotificationId() {
        Random random = new Random();
        return random.nextInt(2147483646) + 1;
    }

    private void logNewToken(String token) {
        Log.d("MyFirebaseMsgService","NewToken: " + token);
    }

    public static void setCallback(PushCallback callback) {
        synchronized (lock){
            MyFirebaseMessagingService.callback = callback;
        }
    }

    public static void clearCallback(){
        synchronized (lock){
            MyFirebaseMessagingService.callback = null;
        }
    }

    /**
     * Calls the callback method that matches the object's type while holding lock, so the callback
     * cannot be swapped mid-dispatch; an object of any other type, or a missing callback, is
     * ignored.
     */
    private static void dispatchToCallback(Object obj){
        synchronized (lock){
            if (null != callback){
                if (obj instanceof Intent){
                    callback.onIntent((Intent) obj);
                    Log.d("MyFirebaseMsgService", "callBack intent");
                } else if (obj instanceof TokenMessage){
                    callback.onToken((TokenMessage) obj);
                    Log.d("MyFirebaseMsgService", "callBack token");
                } else if (obj instanceof ClickEvent){
                    callback.onClick();
                    Log.d("MyFirebaseMsgService", "callBack click");
                } else if (obj instanceof MessageEvent){
                    callback.onPassThrough((MessageEvent) obj);
                    Log.d("MyFirebaseMsgService", "callBack pass through");
                }
            }
        }
    }
}
