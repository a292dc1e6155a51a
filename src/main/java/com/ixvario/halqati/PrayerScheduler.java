package com.ixvario.halqati;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** يجدول إشعارات الأذان بالتنبيهات الدقيقة (AlarmManager.setAlarmClock) لليوم والأيام المقبلة. */
public class PrayerScheduler {
    public static final String PREFS = "halqati";
    /**
     * 900000 ms is 15 minutes, the same as the default of "pre".
     */
    public static final long REMIND_BEFORE = 900000L;

    public static int preMinutes(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("pre", 15); }
    public static boolean soundOn(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("sound", true); }
    public static boolean prayerOn(Context c, String n) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("p_" + n, true); }

    public static void setPrefs(Context c, int preMin, boolean sound, boolean[] on) {
        SharedPreferences.Editor ed = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        ed.putInt("pre", preMin);
        ed.putBoolean("sound", sound);
        String[] names = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
        // A null or short array leaves the missing prayers switched on.
        for (int i = 0; i < 5; i++) ed.putBoolean("p_" + names[i], on == null || i >= on.length || on[i]);
        ed.apply();
        // The alarms armed under the old settings are cancelled and the marks cleared, so a prayer
        // switched off stays silent and the reminders move to the new minutes.
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        for (int rc = 0; am != null && rc < 32 * 6 * 2; rc++) { // every request code of set()
            PendingIntent pi = PendingIntent.getBroadcast(c, rc, new Intent(c, PrayerReceiver.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pi != null) am.cancel(pi);
        }
        clearMarks(c); reschedule(c);
    }
    public static double lat(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat("lat", 30.0444f); }
    public static double lng(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat("lng", 31.2357f); }
    public static void setLoc(Context c, double la, double lo) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putFloat("lat", (float) la).putFloat("lng", (float) lo).apply();
        // Marks are cleared first, otherwise reschedule would skip days already marked at the old
        // location.
        clearMarks(c); reschedule(c);
    }

    /** يمسح كل علامات الجدولة (يُجبر إعادة الجدولة عند تغيير الموقع). */
    public static void clearMarks(Context c) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // Iterates a copy of the key set while removals go through the editor.
        for (String k : new java.util.HashSet<>(sp.getAll().keySet())) if (k.startsWith("sched:")) ed.remove(k);
        ed.apply();
    }

    /** حالة جدولة الأذان للتشخيص: أقرب تنبيه وعدد المنبّهات ووقت آخر جدولة. */
    public static String state(Context c) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONObject j = new JSONObject();
        try {
            j.put("next", sp.getLong("nextAt", 0));     // وقت أقرب تنبيه قادم (ملي سيكند)
            j.put("count", sp.getInt("schedCount", 0)); // عدد المنبّهات المجدولة
            j.put("at", sp.getLong("lastSched", 0));    // متى كانت آخر جدولة
            // Defaults here are 0, unlike lat() and lng(), so an unset location shows as 0 in the
            // report.
            j.put("lat", sp.getFloat("lat", 0f));
            j.put("lng", sp.getFloat("lng", 0f));
            j.put("sound", soundOn(c));
            j.put("pre", preMinutes(c));
        } catch (Exception ignored) {}
        return j.toString();
    }

    /** يجدول تنبيهات الأذان والتذكير للأيام الستة القادمة ويحفظ حالة التشخيص. */
    public static void reschedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long now = System.currentTimeMillis();
        double la = lat(ctx), lo = lng(ctx);
        java.util.Calendar cal = java.util.Calendar.getInstance();
        long next = Long.MAX_VALUE; int count = 0;
        // يجدول صلوات الأيام الستة القادمة
        for (int day = 0; day < 6; day++) {
            int y = cal.get(java.util.Calendar.YEAR), mo = cal.get(java.util.Calendar.MONTH) + 1, d = cal.get(java.util.Calendar.DAY_OF_MONTH);
            // Index 1 (sunrise) is skipped, so the name lookup shifts p past it.
            for (int p = 0; p < 6; p++) {
                if (p == 1) continue; // الفهرس 1 لا يُجدوَل
                String name = new String[]{"Fajr","Dhuhr","Asr","Maghrib","Isha"}[Math.max(0, p - 1)];
                if (!prayerOn(ctx, name)) continue;
                long at = PrayerTimes.millisFor(y, mo, d, la, lo, p);
                // Times already passed are never scheduled. They still do not count toward count
                // or next.
                if (at <= now) continue;
                // a) الأذان (مرة واحدة لكل صلاة ويوم)
                String key = mark(p, y, mo, d);
                SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                boolean done = sp.getBoolean(key, false);
                // The mark is written before the alarm is set, and marks persist until clearMarks.
                // Later reschedules therefore skip both the adhan and its reminder for that prayer
                // and day.
                if (!done) {
                    sp.edit().putBoolean(key, true).apply();
                    set(ctx, am, at, p, d, false);
                }
                // b) تنبيه قبل الصلاة بـpre دقيقة
                long preMs = preMinutes(ctx) * 60000L;
                if (preMs > 0) {
                    long remAt = at - preMs;
                    if (remAt > now) {
                        if (!done) set(ctx, am, remAt, p, d, true);
                        // count and next cover every future alarm, including ones registered on
                        // earlier runs.
                        count++;
                        if (remAt < next) next = remAt;
                    }
                }
                count++;
                if (at < next) next = at;
            }
            cal.add(java.util.Calendar.DATE, 1);
        }
        // حفظ حالة التشخيص
        SharedPreferences.Editor eds = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        eds.putLong("lastSched", now); eds.putInt("schedCount", count);
        // Stored as 0 when nothing lies in the future.
        eds.putLong("nextAt", next == Long.MAX_VALUE ? 0 : next);
        eds.apply();
    }

    /** The mark of prayer p on date y-mo-d; the dashes keep e.g. 1-11 and 11-1 apart. */
    static String mark(int p, int y, int mo, int d) { return "sched:" + p + ":" + y + "-" + mo + "-" + d; }

    private static void set(Context ctx, AlarmManager am, long atMillis, int p, int day, boolean isRemind) {
        // Each prayer of each day of the month has its own request code, even for the adhan and
        // odd for its reminder, so the six days' alarms never replace each other.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, (day * 6 + p) * 2 + (isRemind ? 1 : 0),
                new Intent(ctx, PrayerReceiver.class).putExtra("p", p).putExtra("rem", isRemind),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // الأذان يُجدول بـsetAlarmClock؛ التذكير أو فشل ذلك ينتقل إلى التنبيه الدقيق
        if (!isRemind) {
            try {
                Intent open = new Intent(ctx, MainActivity.class);
                open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // 900+p gives the alarm-clock "show" intent its own request code per prayer.
                PendingIntent show = PendingIntent.getActivity(ctx, 900 + p, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // setAlarmClock can throw without exact-alarm permission. The code then falls
                // through to the exact call below.
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(atMillis, show), pi);
                return;
            } catch (Throwable ignored) {}
        }
        // بدون إذن التنبيه الدقيق يُستعمل تنبيه غير دقيق
        try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi); }
        catch (SecurityException e) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi); }
    }
}
