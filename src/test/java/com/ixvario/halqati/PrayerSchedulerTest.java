package com.ixvario.halqati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PrayerSchedulerTest {
    private static final double CAIRO_LAT = 30.0444, CAIRO_LNG = 31.2357;
    private TimeZone saved;

    @Before public void cairo() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Cairo"));
    }

    @After public void restore() { TimeZone.setDefault(saved); }

    @Test public void timesInOrderWithDhuhrAtTheLocalNoonOfEachSeason() {
        double[] summer = PrayerTimes.times(2026, 7, 1, CAIRO_LAT, CAIRO_LNG);
        double[] winter = PrayerTimes.times(2026, 12, 16, CAIRO_LAT, CAIRO_LNG);
        for (double[] t : new double[][]{summer, winter})
            for (int i = 1; i < 6; i++) assertTrue(t[i - 1] < t[i]);
        assertEquals(12 + 59 / 60.0, summer[PrayerTimes.DHUHR], 3 / 60.0);
        assertEquals(11 + 51 / 60.0, winter[PrayerTimes.DHUHR], 3 / 60.0);
        // At London's midsummer the sun never sinks to Fajr's angle: no instant of that day, so no alarm.
        assertTrue(PrayerTimes.millisFor(2026, 6, 21, 51.5, -0.13, PrayerTimes.FAJR)
                < new GregorianCalendar(2026, Calendar.JUNE, 21).getTimeInMillis());
    }

    /** "p:rem@time" of each armed prayer alarm; fails on a second alarm for the same one. */
    private static Set<String> armed(List<ScheduledAlarm> alarms) {
        Set<String> m = new HashSet<>();
        for (ScheduledAlarm a : alarms) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            assertEquals(PrayerReceiver.class.getName(), i.getComponent().getClassName());
            boolean rem = i.getBooleanExtra("rem", false);
            assertEquals(!rem, a.getAlarmClockInfo() != null);   // the adhan is an alarm clock
            String key = i.getIntExtra("p", -1) + ":" + rem + "@" + a.getTriggerAtMs();
            assertTrue(key, m.add(key));
        }
        return m;
    }

    @Test public void armsAdhanAndReminderOfEachEnabledPrayerForSixDays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrayerScheduler.setPrefs(app, 15, true, new boolean[]{true, false, true, true, true});
        long now = System.currentTimeMillis();
        List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        Set<String> armed = armed(alarms);

        Calendar cal = Calendar.getInstance();
        int expected = 0;
        for (int day = 0; day < 6; day++, cal.add(Calendar.DATE, 1)) {
            for (int p : new int[]{PrayerTimes.FAJR, PrayerTimes.ASR, PrayerTimes.MAGHRIB, PrayerTimes.ISHA}) {
                long at = PrayerTimes.millisFor(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                        cal.get(Calendar.DAY_OF_MONTH), PrayerScheduler.lat(app), PrayerScheduler.lng(app), p);
                if (at > now) { expected++; assertTrue(armed.contains(p + ":false@" + at)); }
                if (at - 900000L > now) { expected++; assertTrue(armed.contains(p + ":true@" + (at - 900000L))); }
            }
        }
        for (String k : armed) assertFalse(k, k.startsWith(PrayerTimes.DHUHR + ":"));
        assertTrue(expected >= 40);   // five whole days ahead, and what is left of today
        assertEquals(expected, alarms.size());
        assertEquals(alarms.size(), new JSONObject(PrayerScheduler.state(app)).getInt("count"));

        PrayerScheduler.reschedule(app);
        assertEquals(armed, armed(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()));
    }

    @Test public void datesWhoseNumbersRunTogetherGetTheirOwnMarks() {
        assertNotEquals(PrayerScheduler.mark(0, 2026, 1, 11), PrayerScheduler.mark(0, 2026, 11, 1));
        assertNotEquals(PrayerScheduler.mark(0, 2026, 1, 21), PrayerScheduler.mark(0, 2026, 12, 1));
    }
}
