package com.ixvario.halqati;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedules weekly AlarmManager reminders for the stored appointments: one at the
 * lesson time and one PRE_MINUTES before it. Each alarm re-arms itself for the
 * following week when it fires.
 */
public class ApptScheduler {
    private static final String KEY = "appt_json";
    // the IDs of alarms currently scheduled, so reschedule() cancels all of them
    // before re-planning.
    private static final String KEY_IDS = "appt_ids";
    public static final int PRE_MINUTES = 15;

    /** Store the appointment list and re-plan. */
    public static void setAppts(Context ctx, String json) {
        ctx.getSharedPreferences("halqati", Context.MODE_PRIVATE)
                .edit().putString(KEY, json == null || json.isEmpty() ? "[]" : json).apply();
        reschedule(ctx);
    }

    public static void reschedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        SharedPreferences sp = ctx.getSharedPreferences("halqati", Context.MODE_PRIVATE);
        // Cancel every alarm we previously scheduled (by id), so a removed/edited
        // appointment can't leave a stale pre-alarm or on-time alarm behind.
        String oldIds = sp.getString(KEY_IDS, "");
        if (oldIds != null && !oldIds.isEmpty()) {
            // Ids are newline-separated. Empty entries are skipped below.
            for (String id : oldIds.split("\n")) {
                if (id.isEmpty()) continue;
                try { am.cancel(piFor(ctx, id, false)); } catch (Exception ignored) {}
                try { am.cancel(piFor(ctx, id, true)); } catch (Exception ignored) {}
            }
        }
        JSONArray arr;
        try { arr = new JSONArray(sp.getString(KEY, "[]")); }
        catch (Exception e) { arr = new JSONArray(); }
        StringBuilder newIds = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("id", "");
            // Entries without an id are neither armed nor recorded in KEY_IDS.
            if (id.isEmpty()) continue;
            newIds.append(id).append("\n");
            scheduleOne(ctx, am, o);   // on-time + pre-alarm
        }
        // Saved so the next reschedule() can cancel exactly these alarms.
        sp.edit().putString(KEY_IDS, newIds.toString()).apply();
    }

    /** Schedule the on-time alarm and the pre-alarm. */
    public static void scheduleOne(Context ctx, AlarmManager am, JSONObject o) {
        scheduleAt(ctx, am, o, false);
        scheduleAt(ctx, am, o, true);
    }

    /** Arm one weekly alarm — on-time or PRE_MINUTES before. */
    public static void scheduleAt(Context ctx, AlarmManager am, JSONObject o, boolean pre) {
        int day = o.optInt("day", -1);               // 0=Sun..6=Sat
        String time = o.optString("time", "");       // "HH:mm"
        // A day outside 0..6 or a time without ':' arms nothing.
        if (day < 0 || day > 6 || time.indexOf(':') < 0) return;
        int h, m;
        try {
            String[] p = time.split(":");
            h = Integer.parseInt(p[0].trim());
            // "7:" has no second part, so the index error lands in the catch and nothing is armed.
            m = Integer.parseInt(p[1].trim());
        } catch (Exception e) { return; }
        if (h < 0 || h > 23 || m < 0 || m > 59) return;   // reject invalid "25:99" input
        // shift the alarm back for the pre-alarm (across the day boundary)
        int alarmDay = day;
        int total = h * 60 + m - (pre ? PRE_MINUTES : 0);
        // Example: Sunday 00:10 pre gives -5, so 1435 = 23:55 with alarmDay -1, which is Saturday.
        if (total < 0) { total += 1440; alarmDay -= 1; }
        h = total / 60; m = total % 60;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.MINUTE, m);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Calendar.SUNDAY is 1, so subtracting 1 matches the 0=Sun day numbering.
        int todayDow = cal.get(Calendar.DAY_OF_WEEK) - 1; // 0=Sun
        // alarmDay >= -1 and todayDow <= 6, so the sum is never negative. E.g. -1 on Sunday gives
        // 6 days ahead.
        cal.add(Calendar.DAY_OF_MONTH, ((alarmDay - todayDow) + 7) % 7);
        // A time already passed today, or exactly now, goes to next week.
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_MONTH, 7);
        long at = cal.getTimeInMillis();
        String id = o.optString("id", "");
        Intent i = new Intent(ctx, ApptReceiver.class);
        i.putExtra("id", id);
        i.putExtra("pre", pre);
        i.putExtra("title", o.optString(pre ? "preTitle" : "title", "ميعاد درس"));
        i.putExtra("body", o.optString(pre ? "preBody" : "body", ""));
        // The unshifted day and time are stored so the receiver re-arms with the same input.
        i.putExtra("day", day);
        i.putExtra("time", time);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, reqCode(id, pre), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (SecurityException e) {
            // Falls back to an inexact alarm when exact alarms aren't permitted.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }

    // The pre-alarm gets its own (odd) request code so it never replaces the
    // on-time alarm of the same appointment.
    public static int reqCode(String id, boolean pre) {
        // abs(hash % 90000) is 0..89999, giving 1000..90999. Doubled, that is even for on-time and
        // odd for pre. Different ids can collide.
        return (1000 + Math.abs(id.hashCode() % 90000)) * 2 + (pre ? 1 : 0);
    }

    // the PendingIntent AlarmManager matches to cancel — extras don't affect
    // matching, only the target component and the request code.
    private static PendingIntent piFor(Context ctx, String id, boolean pre) {
        Intent i = new Intent(ctx, ApptReceiver.class);
        return PendingIntent.getBroadcast(ctx, reqCode(id, pre), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
