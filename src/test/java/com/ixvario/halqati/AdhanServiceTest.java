package com.ixvario.halqati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 5 to 8: the adhan and the reminder from their alarm to the sound, the stop action, and no sound. */
@RunWith(RobolectricTestRunner.class)
public class AdhanServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before public void player() {
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
    }

    /** The raw resource of each player the service made. */
    private List<Integer> played() {
        List<Integer> ids = new ArrayList<>();
        for (ShadowMediaPlayer p : players) ids.add(p.getSourceResId());
        return ids;
    }

    private static void playable() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Fires the alarm that PrayerScheduler armed for prayer p; returns the service intent PrayerReceiver started. */
    private Intent fire(int p, boolean rem) {
        PrayerScheduler.reschedule(app);
        Intent alarm = null;
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getIntExtra("p", -1) == p && i.getBooleanExtra("rem", false) == rem) alarm = i;
            am.cancel(a.operation);
        }
        PrayerScheduler.clearMarks(app);
        new PrayerReceiver().onReceive(app, alarm);
        Intent si = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.class.getName(), si.getComponent().getClassName());
        return si;
    }

    private static AdhanService start(Intent si) {
        return Robolectric.buildService(AdhanService.class, si).create().startCommand(0, 1).get();
    }

    @Test public void adhanAlarmStartsTheServiceThatPlaysTheAdhanAndReplans() {
        playable();
        Intent si = fire(PrayerTimes.DHUHR, false);
        assertEquals(PrayerTimes.DHUHR, si.getIntExtra("p", -1));
        assertEquals(PrayerTimes.NAMES[PrayerTimes.DHUHR], si.getStringExtra("name"));
        assertFalse(si.getBooleanExtra("fajr", true));
        assertTrue(si.getBooleanExtra("sound", false));
        assertFalse(shadowOf(am).getScheduledAlarms().isEmpty());

        AdhanService s = start(si);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("adhan_bg", n.getChannelId());
        assertEquals(1, n.actions.length);
        assertEquals("أغلق", n.actions[0].title.toString());
        assertFalse(shadowOf(s).isStoppedBySelf());
        assertEquals(List.of(R.raw.adhan), played());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        start(new Intent(si).putExtra("p", PrayerTimes.FAJR));
        assertEquals(List.of(R.raw.adhan, R.raw.adhan_fajr), played());

        AdhanService silent = start(new Intent(si).putExtra("sound", false));
        assertTrue(shadowOf(silent).isStoppedBySelf());
        assertEquals(2, players.size());
    }

    @Test public void reminderNamesThePrayerAndItsMinutesAndPlaysItsSound() {
        playable();
        app.getSharedPreferences("halqati", 0).edit().putInt("pre", 10).apply();
        Intent si = fire(PrayerTimes.ASR, true);
        assertTrue(si.getBooleanExtra("rem", false));
        String body = si.getStringExtra("body");
        assertTrue(body, body.contains("١٠ دقيقة على " + PrayerTimes.NAMES[PrayerTimes.ASR]));

        AdhanService s = start(si);
        assertEquals("remind3", shadowOf(s).getLastForegroundNotification().getChannelId());
        assertEquals(List.of(R.raw.pre_asr), played());
    }

    @Test public void stopActionStopsTheServiceAndCancelsItsNotifications() throws Exception {
        playable();
        Intent si = fire(PrayerTimes.DHUHR, false);
        Notifications.show(app, Notifications.CH_ADHAN, 600 + PrayerTimes.DHUHR, "t", "b");
        AdhanService s = start(si);
        assertEquals(991, shadowOf(s).getLastForegroundNotificationId());

        shadowOf(s).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdhanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(nm).getNotification(991));
        assertNull(shadowOf(nm).getNotification(600 + PrayerTimes.DHUHR));
    }

    @Test public void unplayableSoundAlertsWithAPlainNotificationInstead() {
        AdhanService adhan = start(fire(PrayerTimes.DHUHR, false));
        assertEquals("adhan3", shadowOf(nm).getNotification(995).getChannelId());
        assertTrue(shadowOf(adhan).isStoppedBySelf());

        AdhanService reminder = start(fire(PrayerTimes.ASR, true));
        assertEquals("remind_snd", shadowOf(nm).getNotification(995).getChannelId());
        assertTrue(shadowOf(reminder).isStoppedBySelf());
    }
}
