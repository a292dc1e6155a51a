package com.ixvario.halqati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Test public void adhanChannelSoundFollowsTheSetting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        Notifications.setAdhanSound(app, false);
        Notifications.testChannelSound(app);
        Notification n = shadowOf(nm).getNotification(997);
        assertNull(nm.getNotificationChannel(n.getChannelId()).getSound());
        assertEquals(1, n.actions.length);
        assertEquals("أغلق", n.actions[0].title.toString());
        JSONObject off = new JSONObject(Notifications.adhanSoundState(app));
        assertFalse(off.getBoolean("on"));
        assertFalse(off.getBoolean("channel"));

        Notifications.setAdhanSound(app, true);
        Notifications.testChannelSound(app);
        NotificationChannel ch = nm.getNotificationChannel(shadowOf(nm).getNotification(997).getChannelId());
        assertEquals(Notifications.adhanSoundUri(app), ch.getSound());
        JSONObject on = new JSONObject(Notifications.adhanSoundState(app));
        assertTrue(on.getBoolean("on"));
        assertTrue(on.getBoolean("channel"));
    }
}
