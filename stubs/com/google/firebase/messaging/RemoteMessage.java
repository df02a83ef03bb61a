// Stand-in for Firebase Cloud Messaging: a message, built directly by tests.
package com.google.firebase.messaging;

public class RemoteMessage {
    private final Notification notification;

    /** A data-only message: getNotification() returns null. */
    public RemoteMessage() {
        this.notification = null;
    }

    /** A message with a notification payload. */
    public RemoteMessage(String title, String body) {
        this.notification = new Notification(title, body);
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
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
