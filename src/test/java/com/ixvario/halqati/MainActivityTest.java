package com.ixvario.halqati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static ShadowWebView web(MainActivity a) {
        return shadowOf((WebView) shadowOf(a).getContentView());
    }

    @Test public void opensWithChannelsAlarmsAndTheWebFrontEnd() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        for (String ch : new String[]{"adhan3", "adhan_bg", "remind3", "remind_snd", "chat"})
            assertNotNull(ch, nm.getNotificationChannel(ch));
        assertFalse(shadowOf(a.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertEquals("http://localhost:8080/", web(a).getLastLoadedUrl());
        assertSame(a, web(a).getJavascriptInterface("Android"));
    }

    @Test public void chatNotificationIntentOpensItsConversation() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("convId", "c42");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals("http://localhost:8080/?convId=c42", web(a).getLastLoadedUrl());
    }

    @Test public void bridgeChangesPrayerSettingsAndReplansAlarms() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity bridge = (MainActivity) web(a).getJavascriptInterface("Android");
        JSONObject before = new JSONObject(bridge.prayerState());

        bridge.setPrayerPrefs(10, false, "[true,true,true,true,false]");
        JSONObject prefs = new JSONObject(bridge.prayerState());
        assertEquals(10, prefs.getInt("pre"));
        assertFalse(prefs.getBoolean("sound"));
        assertFalse(PrayerScheduler.prayerOn(a, "Isha"));
        assertTrue(prefs.getInt("count") < before.getInt("count"));
        // The alarms armed before follow the new settings: none for Isha, each reminder 10 minutes early.
        Set<Long> adhans = new HashSet<>(), reminders = new HashSet<>();
        for (ScheduledAlarm al : shadowOf(a.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(al.operation).getSavedIntent();
            assertNotEquals(PrayerTimes.ISHA, i.getIntExtra("p", -1));
            (i.getBooleanExtra("rem", false) ? reminders : adhans).add(al.getTriggerAtMs());
        }
        assertFalse(reminders.isEmpty());
        for (long r : reminders) assertTrue(adhans.contains(r + 600000L));

        bridge.setLocation(21.4225, 39.8262);
        JSONObject moved = new JSONObject(bridge.prayerState());
        assertEquals(21.4225, moved.getDouble("lat"), 1e-4);
        assertEquals(39.8262, moved.getDouble("lng"), 1e-4);
        assertTrue(moved.getLong("next") != prefs.getLong("next"));
    }

    @Test public void playAdhanStartsTheAdhanService() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.playAdhan(4);
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals(AdhanService.class.getName(), started.getComponent().getClassName());
        assertEquals(4, started.getIntExtra("p", -1));
        assertEquals(PrayerTimes.NAMES[PrayerTimes.MAGHRIB], started.getStringExtra("name"));
    }
}
