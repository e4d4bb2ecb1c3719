/* Stand-in for Firebase messaging (not served by the registry): a received push message. */
package com.google.firebase.messaging;

import android.content.Intent;

public class RemoteMessage {
    private final String from;
    private final Notification notification;

    /**
     * Built here from a sender and a notification; Firebase builds one from the Bundle the push
     * arrives in.
     */
    public RemoteMessage(String from, Notification notification) {
        this.from = from;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public Notification getNotification() {
        return notification;
    }

    public Intent toIntent() {
        return new Intent().putExtra("from", from);
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
