package com.ixvario.halqati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-arms the prayer alarms and appointment reminders after a reboot, from the
 *  lists saved in the preferences. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // The intent action isn't checked. Each call re-plans from its own saved list.
        // A reboot drops every alarm, so the prayer marks go too, else reschedule skips them.
        PrayerScheduler.clearMarks(ctx);
        PrayerScheduler.reschedule(ctx);
        ApptScheduler.reschedule(ctx);
    }
}
