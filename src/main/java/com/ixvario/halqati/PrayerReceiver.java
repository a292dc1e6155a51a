/*
 * Handles the alarms that PrayerScheduler arms. The intent's "p" extra picks the prayer, and its
 * "rem" extra separates a pre-prayer reminder from the adhan itself. Each case builds an
 * AdhanService intent and starts it, as a foreground service on API 26 and up. If starting fails,
 * it posts a notification through Notifications instead. Either way it then calls
 * PrayerScheduler.reschedule, so the coming days stay armed.
 */
package com.ixvario.halqati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** يُطلَق مع موعد الصلاة أو التذكير قبلها: يشغّل خدمة الأذان (AdhanService) ثم يعيد الجدولة. */
public class PrayerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        int p = intent.getIntExtra("p", 0);
        boolean isRemind = intent.getBooleanExtra("rem", false);
        // p is clamped to 0..5, so an out-of-range extra picks the nearest end of NAMES instead of
        // throwing; for example, 7 reads NAMES[5].
        String name = PrayerTimes.NAMES[Math.max(0, Math.min(5, p))];
        if (isRemind) {
            int preMin = PrayerScheduler.preMinutes(ctx);
            // وقت الصلاة نفسه لإضافته للإشعار
            java.util.Calendar now = java.util.Calendar.getInstance();
            // The prayer time is recomputed for today's date, with 1 added because Calendar months
            // start at 0.
            long at = PrayerTimes.millisFor(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1,
                    now.get(java.util.Calendar.DAY_OF_MONTH), PrayerScheduler.lat(ctx), PrayerScheduler.lng(ctx), p);
            String timeStr = h12(at);
            // When h12 fails it returns an empty string, and the bracketed time is dropped; a
            // preMin of 15 reads as "١٥".
            String body = "فاضل حوالي " + arNum(preMin) + " دقيقة على " + name + (timeStr.isEmpty() ? "" : (" (" + timeStr + ")")) + ".";
            String title = "🕌 اقتربت صلاة " + name;
            // تشغيل خدمة الأذان في وضع التذكير
            Intent si = new Intent(ctx, AdhanService.class).putExtra("rem", true)
                    .putExtra("p", p).putExtra("name", name).putExtra("title", title).putExtra("body", body)
                    .putExtra("sound", true);
            try {
                if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(si); else ctx.startService(si);
            } catch (Throwable e) {
                try {
                    // The fallback ids, 500+p for reminders and 600+p for the adhan, keep the two
                    // kinds from replacing each other's notification.
                    Notifications.show(ctx, Notifications.CH_REMIND_SND, 500 + p, title, body);
                } catch (Throwable e2) {}
            }
        } else {
            // تشغيل خدمة الأذان
            Intent si = new Intent(ctx, AdhanService.class)
                    .putExtra("p", p).putExtra("name", name).putExtra("fajr", p == 0)
                    .putExtra("sound", true);
            try {
                if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(si); else ctx.startService(si);
            } catch (Throwable e) {
                // الخدمة لم تعمل: فعّل صوت قناة الأذان واعرض إشعاراً
                try {
                    // Storing the sound setting first recreates the adhan channel with sound
                    // before show posts to it, so the fallback still rings.
                    Notifications.setAdhanSound(ctx, true);
                    Notifications.show(ctx, Notifications.CH_ADHAN, 600 + p,
                            "حان الآن موعد صلاة " + name, "حان الآن موعد صلاة " + name + ".");
                } catch (Throwable t2) {}
            }
        }
        // Reached on both paths, even when the service and the fallback both failed.
        PrayerScheduler.reschedule(ctx); // إعادة الجدولة
    }
    private static String arNum(int n) {
        String s = String.valueOf(n); char[] ar = {'٠','١','٢','٣','٤','٥','٦','٧','٨','٩'};
        StringBuilder o = new StringBuilder();
        // Only ASCII digits are mapped; any other character is copied as it is.
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); o.append(c >= '0' && c <= '9' ? ar[c - '0'] : c); }
        return o.toString();
    }
    /** وقت بصيغة 12 ساعة بأرقام عربية من الملي سيكند. */
    private static String h12(long millis) {
        try {
            java.util.Calendar c = java.util.Calendar.getInstance(); c.setTimeInMillis(millis);
            int h = c.get(java.util.Calendar.HOUR_OF_DAY), m = c.get(java.util.Calendar.MINUTE);
            // The hour 0 maps to 12, so 13:05 becomes 1:05 and 0:30 becomes 12:30, with no AM/PM
            // marker.
            int h12 = h % 12; if (h12 == 0) h12 = 12;
            String mm = m < 10 ? ("0" + m) : String.valueOf(m);
            String s = h12 + ":" + mm;
            char[] ar = {'٠','١','٢','٣','٤','٥','٦','٧','٨','٩'};
            StringBuilder o = new StringBuilder();
            for (int i = 0; i < s.length(); i++) { char ch = s.charAt(i); o.append(ch >= '0' && ch <= '9' ? ar[ch - '0'] : ch); }
            return o.toString();
        } catch (Throwable t) { return ""; }
    }
}
