package com.ixvario.halqati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Jobs 9 and 10: weekly lesson reminders, and the alarms re-armed after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class ApptSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);

    /** "id:pre" → the armed lesson alarm. */
    private Map<String, ScheduledAlarm> lessons() {
        Map<String, ScheduledAlarm> m = new HashMap<>();
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent().getClassName().equals(ApptReceiver.class.getName()))
                m.put(i.getStringExtra("id") + ":" + i.getBooleanExtra("pre", false), a);
        }
        return m;
    }

    private static Calendar at(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    @Test public void lessonsArmOnTimeAndEarlyWeeklyAlarmsAndReArmWhenTheyFire() {
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;
        String nowTime = now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE);
        ApptScheduler.setAppts(app, "[{\"id\":\"a\",\"day\":2,\"time\":\"00:10\",\"title\":\"Tafsir\"},"
                + "{\"id\":\"b\",\"day\":" + today + ",\"time\":\"" + nowTime + "\",\"title\":\"Fiqh\"},"
                + "{\"id\":\"c\",\"day\":3,\"time\":\"25:99\"},{\"id\":\"d\",\"day\":3,\"time\":\"7:\"}]");
        Map<String, ScheduledAlarm> armed = lessons();
        assertEquals(4, armed.size());
        Calendar onTime = at(armed.get("a:false").getTriggerAtMs());
        Calendar early = at(armed.get("a:true").getTriggerAtMs());
        assertEquals(Calendar.TUESDAY, onTime.get(Calendar.DAY_OF_WEEK));
        assertEquals(10, onTime.get(Calendar.MINUTE));
        assertEquals(Calendar.MONDAY, early.get(Calendar.DAY_OF_WEEK));
        assertEquals(23, early.get(Calendar.HOUR_OF_DAY));
        assertEquals(55, early.get(Calendar.MINUTE));

        ApptScheduler.setAppts(app, "[{\"id\":\"b\",\"day\":" + today + ",\"time\":\"" + nowTime + "\",\"title\":\"Fiqh\"}]");
        assertEquals(2, lessons().size());
        assertNotNull(lessons().get("b:true"));

        // The on-time alarm of b fires now: Android drops it, ApptReceiver posts it and arms next week's.
        ScheduledAlarm fired = lessons().get("b:false");
        am.cancel(fired.operation);
        new ApptReceiver().onReceive(app, shadowOf(fired.operation).getSavedIntent());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("chat", n.getChannelId());
        assertEquals("Fiqh", n.extras.getString(Notification.EXTRA_TITLE));
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        now.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(now.getTimeInMillis(), lessons().get("b:false").getTriggerAtMs());
    }

    @Test public void rebootReArmsLessonAndPrayerAlarms() {
        ApptScheduler.setAppts(app, "[{\"id\":\"a\",\"day\":5,\"time\":\"19:00\"}]");
        PrayerScheduler.reschedule(app);
        int before = shadowOf(am).getScheduledAlarms().size();
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);   // a reboot drops every alarm

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, lessons().size());
        assertEquals(before, shadowOf(am).getScheduledAlarms().size());
    }
}
