/*
 * Puts the app in the background, then feeds the push service two messages: one with a
 * notification payload and one without. It expects exactly one posted notification, whose body is
 * the payload's body. The main looper is advanced 600 ms after the pause, so any work posted with
 * a delay up to then has run before the messages arrive.
 */
package com.evvedor.android.push.agent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import language.chat.lifecycle.AppForegroundTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** FCM pushes that reach the app while none of its screens is shown. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void aPushWithANotificationIsShownAndADataOnlyOneIsNot() {
        Context context = RuntimeEnvironment.getApplication();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        AppForegroundTracker.getInstance().onActivityPaused(null);   // the app's last screen went away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        service.onMessageReceived(new RemoteMessage("server", new RemoteMessage.Notification("Mia", "Hello")));
        service.onMessageReceived(new RemoteMessage("server", null));

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // android.text is the extras key for a notification's body text, so this checks the body
        // rather than the title.
        assertEquals("Hello", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
    }
}
