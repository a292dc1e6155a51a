package com.ixvario.halqati;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 11: pushes shown as chat notifications, and the push token kept. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private final MessagingService service = Robolectric.buildService(MessagingService.class).create().get();

    /** Delivers a push with these data pairs; returns the one chat notification it posted. */
    private Notification push(String... data) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender");
        for (int i = 0; i < data.length; i += 2) b.addData(data[i], data[i + 1]);
        service.onMessageReceived(b.build());
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("chat", posted.get(0).getChannelId());
        nm.cancelAll();
        return posted.get(0);
    }

    private static String title(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }

    @Test public void pushesBecomeChatNotificationsThatOpenTheirConversation() {
        Notification data = push("title", "أحمد", "body", "السلام عليكم", "convId", "c7");
        assertEquals("أحمد", title(data));
        assertEquals("السلام عليكم", data.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(data.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("c7", open.getStringExtra("convId"));

        Notification payload = push("gcm.n.e", "1", "gcm.n.title", "درس جديد", "gcm.n.body", "الليلة");
        assertEquals("درس جديد", title(payload));
        assertEquals("الليلة", payload.extras.getString(Notification.EXTRA_TEXT));

        assertEquals("حلقتي", title(push("convId", "c8")));
    }

    @Test public void newTokenIsKeptForTheWebFrontEnd() {
        service.onNewToken("tok-1");
        assertEquals("tok-1", service.getSharedPreferences("halqati", 0).getString("fcm", null));
    }
}
