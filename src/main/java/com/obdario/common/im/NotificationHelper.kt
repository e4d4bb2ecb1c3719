/*
 * Posts local notifications for incoming messages, but only while the app is in the background,
 * and clears them again. Both convenience methods pass empty strings into
 * showNotificationForIdentity. That method builds a high-importance notification on a channel
 * named after the package. Tapping the notification opens the app's main activity. Clearing
 * cancels the app's own notifications first and then those of the Xiaomi or Meizu push service,
 * whichever matches the device.
 */
package com.obdario.common.im

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.text.TextUtils
import com.meizu.android.push.agent.MeiZuPushAgent
import com.obdario.common.R
import com.obdario.common.ui.DeviceUtil
import com.obdario.common.ui.Logger
import com.xiaomi.android.push.agent.MiPushAgent
import language.chat.lifecycle.AppForegroundTracker
import java.util.Random

object NotificationHelper {

    /**
     * msgId is only written to the log; it does not affect the notification's id or its content.
     */
    @JvmStatic
    fun showMessageNotification(msgId: String, title: String, content: String) {
        showNotificationForIdentity(msgId, "", title, content)
    }

    @JvmStatic
    fun showNotification(title: String, content: String) {
        showNotificationForIdentity("", "", title, content)
    }

    @JvmStatic
    fun showNotificationForIdentity(msgId: String, identity: String, title: String, content: String) {
        val mForeTracker = AppForegroundTracker.getInstance()
        if (mForeTracker.isForeground) {//如果在前台时. 就不必弹通知了
            return
        }

        // Any exception while building or posting is caught and dropped, so callers never see a
        // failure.
        try {
            val application = IMHelper.getInstance().getApplication()
            val notificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel id is the package name, so every call reuses one channel, and only on
            // API 26 and above.
            val channelId = application.getPackageName()!!
            // Android 8.0+ needs a notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(NotificationChannel(channelId, "Yome", NotificationManager.IMPORTANCE_HIGH))
            }

            val builder = NotificationCompat.Builder(application, channelId)
                    .setAutoCancel(true)
            // An empty title or content is left unset instead of being shown as blank text.
            if (!TextUtils.isEmpty(title)) {
                builder.setContentTitle(title)
            }
            if (!TextUtils.isEmpty(content)) {
                builder.setContentText(content)
            }
            // Both branches set the same icon; only the tint color depends on Lollipop or newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_notifications_black_24dp)
                builder.setColor(application.getResources().getColor(R.color.black14))
            } else {
                builder.setSmallIcon(R.drawable.ic_notifications_black_24dp)
            }

            // The target class name is built from the package name plus a fixed suffix, and the
            // intent carries MSG_JUMP_TAB_INT set to 1.
            val intent = Intent.makeMainActivity(ComponentName(application.getPackageName()!!, application.getPackageName()!! + ".ui.home.activity.MainActivity"))
            intent.putExtra("MSG_JUMP_TAB_INT", 1)
            // The request code and the notification id come from separate random draws. Each post
            // therefore adds a new entry instead of replacing an earlier one.
            val pendingIntent = PendingIntent.getActivity(application, generateNotificationId(),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT)
            builder.setContentIntent(pendingIntent)

            Logger.log("xxnjdlys", "msgId: $msgId")
            notificationManager.notify(generateNotificationId(), builder.build())

        } catch (e: Exception) {
            e.message
        }

    }

    /**
     * nextInt(2147483646) returns 0 to 2147483645, and adding 1 shifts this to 1 to 2147483646, so
     * the id is never 0.
     */
    private fun generateNotificationId(): Int {
        return Random().nextInt(2147483646) + 1
    }

    /**
     * A Xiaomi device returns right after its vendor clear, so the Meizu check runs only on other
     * devices. Meizu clearing errors are ignored.
     */
    fun clearNotifications(context: Context) {
        val applicationContext = context.getApplicationContext()
        cancelAllNotifications(applicationContext)

        // Clear notifications posted by the vendor push services
        if (DeviceUtil.isXiaomi()) {
            MiPushAgent.clearNotification(applicationContext)
            return
        }

        if (MeiZuPushAgent.isMzDevice(context)) {
            try {
                MeiZuPushAgent.clearNotification(applicationContext)
            } catch (e: Exception) {
                // Ignored
            }

            return
        }
    }


    private fun cancelAllNotifications(context: Context) {
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.cancelAll()
    }

}
