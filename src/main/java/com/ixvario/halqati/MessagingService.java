package com.ixvario.halqati;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM pushes and shows them as chat notifications, and stores the
 * current FCM token.
 */
public class MessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        // Overwrites the previously saved token under "fcm".
        getSharedPreferences("halqati", MODE_PRIVATE).edit().putString("fcm", token).apply();
    }

    @Override public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        String title = d.get("title");
        String body = d.get("body");
        // A data-payload title wins. Otherwise title and body both come from the notification
        // payload, replacing any data body.
        if (title == null && msg.getNotification() != null) {
            title = msg.getNotification().getTitle();
            body = msg.getNotification().getBody();
        }
        if (title == null) title = "حلقتي";
        // time-based id so several pushes don't replace each other
        int id = (int) (System.currentTimeMillis() % 100000);
        // convId is handed to the chat notification
        Notifications.showChat(this, id, title, body == null ? "" : body, d.get("convId"));
    }
}
