/*
 * Posts an appointment reminder, either the early alert or the on-time one, and then re-arms the
 * same alarm for next week. The alarm intent's extras are rebuilt into the JSON shape that
 * ApptScheduler.scheduleAt reads, so the rescheduled alarm keeps its title, body, day and time.
 */
package com.ixvario.halqati;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/** Posts the appointment reminder, then re-arms next week's occurrence. */
public class ApptReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        String id = intent.getStringExtra("id");
        if (id == null) id = "";
        boolean pre = intent.getBooleanExtra("pre", false);
        String title = intent.getStringExtra("title");
        if (title == null || title.isEmpty())
            title = pre ? "فاضل ربع ساعة على الدرس" : "ميعاد درس النهاردة";
        String body = intent.getStringExtra("body");
        if (body == null) body = "";
        // Distinct id band so the pre-alert and the on-time ping don't replace each other.
        int nid = 7000 + (pre ? 1000 : 0) + Math.abs(id.hashCode() % 900);
        Notifications.show(ctx, Notifications.CH_CHAT, nid, title, body);
        // Re-arm this alarm for next week.
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Without an id the request code can't be rebuilt, so the alarm is not re-armed.
        if (am != null && !id.isEmpty()) {
            try {
                JSONObject o = new JSONObject();
                o.put("id", id);
                // scheduleAt reads preTitle and preBody for early alerts, so the keys follow the
                // same flag.
                o.put(pre ? "preTitle" : "title", title);
                o.put(pre ? "preBody" : "body", body);
                o.put("day", intent.getIntExtra("day", -1));
                o.put("time", intent.getStringExtra("time") != null ? intent.getStringExtra("time") : "");
                ApptScheduler.scheduleAt(ctx, am, o, pre);
            } catch (Exception ignored) {}
        }
    }
}
