package com.ixvario.halqati;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

/** مساعد الإشعارات: الأذان + تذكير قبل الصلاة + قناة المحادثة. */
public class Notifications {

    public static final String CH_ADHAN = "adhan3";             // قناة الأذان
    public static final String CH_ADHAN_SILENT = "adhan3_silent"; // قناة الأذان بدون صوت
    public static final String CH_ADHAN_SVC = "adhan_bg";       // إشعار الخدمة (صامت)
    public static final String CH_REMIND = "remind3";           // تذكير صامت مع اهتزاز قبل الصلاة
    public static final String CH_REMIND_SND = "remind_snd";    // تذكير قبل الصلاة مع صوت
    public static final String CH_CHAT = "chat";

    private static AudioAttributes alarmAttrs() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    public static void ensure(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // هجرة قنوات التذكير: حذف القنوات القديمة مرة واحدة ثم إنشاء الجديدة.
        android.content.SharedPreferences rp = ctx.getSharedPreferences("halqati", Context.MODE_PRIVATE);
        // Channel sound and vibration cannot be changed once a channel exists, so old and current
        // reminder ids are deleted once and rebuilt below. Raising the stored version from 3
        // repeats this on the next run.
        if (rp.getInt("chRemindVer", 0) < 3) {
            try { nm.deleteNotificationChannel("remind"); } catch (Throwable t) {}
            try { nm.deleteNotificationChannel("remind2"); } catch (Throwable t) {}
            try { nm.deleteNotificationChannel(CH_REMIND); } catch (Throwable t) {}
            try { nm.deleteNotificationChannel(CH_REMIND_SND); } catch (Throwable t) {}
            rp.edit().putInt("chRemindVer", 3).apply();
        }
        // قناة التذكير قبل الصلاة بدون صوت
        NotificationChannel rem = new NotificationChannel(CH_REMIND,
                "تذكير قبل الصلاة", NotificationManager.IMPORTANCE_HIGH);
        // Passing a null sound makes the channel silent. Vibration is set separately, so the
        // reminder still vibrates.
        rem.setSound(null, null);
        rem.enableVibration(true);
        rem.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(rem);
        // تذكير قبل الصلاة مع صوت منبّه النظام
        NotificationChannel remSnd = new NotificationChannel(CH_REMIND_SND,
                "تذكير قبل الصلاة (صوت)", NotificationManager.IMPORTANCE_HIGH);
        // The alarm usage plays this sound on the alarm stream, so the alarm volume controls it
        // rather than the ringer volume.
        remSnd.setSound(Settings.System.DEFAULT_ALARM_ALERT_URI, alarmAttrs());
        remSnd.enableVibration(true);
        nm.createNotificationChannel(remSnd);

        // قناة الأذان: أهمية عالية بصيغة منبّه، وصوتها حسب إعداد "صوت الأذان بالإشعارات".
        // هجرة قناة الأذان: تُحذف مرة واحدة لتُعاد بالإعداد الحالي.
        android.content.SharedPreferences ap = ctx.getSharedPreferences("halqati", Context.MODE_PRIVATE);
        // Same one-time rebuild for the adhan channel. Bumping the version from 2 forces another
        // rebuild.
        if (ap.getInt("chAdhanVer", 0) < 2) {
            try { nm.deleteNotificationChannel(CH_ADHAN); } catch (Throwable t) {}
            ap.edit().putInt("chAdhanVer", 2).apply();
        }
        NotificationChannel adhan = new NotificationChannel(adhanChannel(ctx),
                "الأذان", NotificationManager.IMPORTANCE_HIGH);
        // Creating a channel whose id exists, or was deleted, keeps the sound it was first made
        // with, so each sound setting has a channel id of its own (adhanChannel).
        if (adhanSoundOn(ctx)) {
            Uri au = adhanSoundUri(ctx);
            // This falls back to the default notification tone when the copy failed or the device
            // is below Android 10.
            if (au == null) au = Settings.System.DEFAULT_NOTIFICATION_URI;
            adhan.setSound(au, alarmAttrs()); // بصيغة منبّه
        } else {
            adhan.setSound(null, null);
        }
        adhan.enableVibration(true);
        adhan.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(adhan);
        // قناة إشعار الخدمة (صامتة)
        NotificationChannel svc = new NotificationChannel(CH_ADHAN_SVC,
                "تشغيل الأذان", NotificationManager.IMPORTANCE_LOW);
        svc.setSound(null, null);
        svc.enableVibration(false);
        nm.createNotificationChannel(svc);

        // قناة المحادثة (الرسائل/المواعيد)
        NotificationChannel chat = new NotificationChannel(CH_CHAT,
                "الرسايل والمواعيد", NotificationManager.IMPORTANCE_HIGH);
        chat.enableVibration(true);
        nm.createNotificationChannel(chat);

        // حذف قناة الأذان القديمة مرة واحدة
        if (!ctx.getSharedPreferences("halqati", Context.MODE_PRIVATE).getBoolean("oldChGone", false)) {
            try { nm.deleteNotificationChannel("adhan"); } catch (Throwable t) {}
            ctx.getSharedPreferences("halqati", Context.MODE_PRIVATE).edit().putBoolean("oldChGone", true).apply();
        }
    }

    // ---- صوت الأذان لقناة الإشعارات ----

    /** هل صوت الأذان مفعّل كصوت لقناة الإشعارات؟ */
    public static boolean adhanSoundOn(Context ctx) {
        // When the setting was never written, the channel sound is on.
        return ctx.getSharedPreferences("halqati", Context.MODE_PRIVATE).getBoolean("adhanChSound", true);
    }

    /** The adhan channel that matches the sound setting; show() posts CH_ADHAN notifications there. */
    public static String adhanChannel(Context ctx) { return adhanSoundOn(ctx) ? CH_ADHAN : CH_ADHAN_SILENT; }

    /** يجهّز/يُسجّل صوت الأذان في وسائط الجهاز (MediaStore) بنسخ raw/adhan — مرّة.
     *  يُرجع الـUri الجاهز لقناة الإشعارات، أو null عند الفشل/أندرويد 9-. */
    public static Uri adhanSoundUri(Context ctx) {
        android.content.SharedPreferences p = ctx.getSharedPreferences("halqati", Context.MODE_PRIVATE);
        String saved = p.getString("adhanSoundUri", null);
        // Once a Uri is stored, it is returned as-is and the copy never runs again.
        if (saved != null && !saved.isEmpty()) return Uri.parse(saved);
        // RELATIVE_PATH and IS_PENDING need API 29, so older devices get null and the default
        // tone.
        if (Build.VERSION.SDK_INT < 29) return null; // قبل أندرويد 10
        try {
            android.content.ContentResolver r = ctx.getContentResolver();
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "halqati_adhan.mp3");
            cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_ALARMS);
            // The pending flag keeps the entry hidden from other apps until the copy finishes and
            // it is cleared below.
            cv.put(android.provider.MediaStore.Audio.Media.IS_PENDING, 1);
            Uri uri = r.insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) return null;
            java.io.InputStream in = null; java.io.OutputStream os = null;
            try {
                in = ctx.getResources().openRawResource(R.raw.adhan);
                os = r.openOutputStream(uri);
                if (os == null) return null;
                // The copy uses a 16 KB buffer and stops when read returns 0 or -1.
                byte[] buf = new byte[16384]; int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            } finally {
                try { if (in != null) in.close(); } catch (Exception ignored) {}
                try { if (os != null) os.close(); } catch (Exception ignored) {}
            }
            cv.clear(); cv.put(android.provider.MediaStore.Audio.Media.IS_PENDING, 0);
            r.update(uri, cv, null, null);
            // The Uri is saved only after a full copy and un-pending, so a failed attempt is
            // retried on the next call.
            p.edit().putString("adhanSoundUri", uri.toString()).apply();
            return uri;
        } catch (Throwable t) {
            return null; // تُستعمل نغمة الإشعارات الافتراضية
        }
    }

    /** تفعيل/إيقاف صوت قناة الأذان: لكل إعداد قناته، فتُحذف قناة الإعداد الآخر وتُنشأ قناة الإعداد الجديد. */
    public static void setAdhanSound(Context ctx, boolean on) {
        // The flag is written before ensure runs, because ensure reads it back to pick the new
        // channel sound.
        ctx.getSharedPreferences("halqati", Context.MODE_PRIVATE).edit().putBoolean("adhanChSound", on).apply();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // The other setting's channel is deleted, so that only the one ensure makes is left.
            if (nm != null) { try { nm.deleteNotificationChannel(on ? CH_ADHAN_SILENT : CH_ADHAN); } catch (Exception ignored) {} }
        }
        ensure(ctx);
    }

    /** تجربة صوت الأذان عبر قناة الإشعارات. */
    public static void testChannelSound(Context ctx) {
        ensure(ctx);
        // The fixed id 997 means each new test replaces the previous test notification.
        show(ctx, CH_ADHAN, 997, "تجربة صوت الأذان",
                "لو سمعت الأذان دلوقتي، قناة الإشعارات شغالة بالصوت.");
    }

    /**
     * Returns -1 when the audio service is missing or throws.
     */
    public static int alarmVolume(Context ctx) {
        try {
            android.media.AudioManager am = (android.media.AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            return am == null ? -1 : am.getStreamVolume(android.media.AudioManager.STREAM_ALARM);
        } catch (Throwable t) { return -1; }
    }
    /**
     * Returns -1 under the same conditions as alarmVolume.
     */
    public static int alarmMax(Context ctx) {
        try {
            android.media.AudioManager am = (android.media.AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            return am == null ? -1 : am.getStreamMaxVolume(android.media.AudioManager.STREAM_ALARM);
        } catch (Throwable t) { return -1; }
    }

    /** هل الإشعارات مفعّلة للتطبيق؟ (للتشخيص) */
    public static boolean notifEnabled(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // A missing manager, an exception, or API below 24 is all reported as enabled.
                return nm == null || nm.areNotificationsEnabled();
            }
        } catch (Throwable t) {}
        return true;
    }

    /** حالة صوت الأذان للتشخيص (إعداد + قناة فعلية). */
    public static String adhanSoundState(Context ctx) {
        boolean on = adhanSoundOn(ctx);
        // Below API 26 there are no channels, so the channel state simply mirrors the setting.
        boolean ch = on;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) {
                NotificationChannel c = nm.getNotificationChannel(adhanChannel(ctx));
                ch = c != null && c.getSound() != null;
            }
        }
        // Built by hand, which needs no escaping because every value is a boolean or an int.
        return "{\"on\":" + on + ",\"channel\":" + ch
                + ",\"alarmVol\":" + alarmVolume(ctx) + ",\"alarmMax\":" + alarmMax(ctx)
                + ",\"notif\":" + notifEnabled(ctx) + "}";
    }

    public static void showChat(Context ctx, int id, String title, String text, String convId) {
        ensure(ctx);
        Intent open = new Intent(ctx, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity instead of stacking a new one.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (convId != null && !convId.isEmpty()) open.putExtra("convId", convId);
        // The notification id doubles as the request code. With UPDATE_CURRENT, reusing an id
        // replaces both the notification and its convId extra.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_CHAT)
                .setSmallIcon(R.drawable.ic_stat_quran)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setContentIntent(pi);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(id, b.build());
    }

    public static void show(Context ctx, String channel, int id, String title, String text) {
        ensure(ctx);
        // يفتح التطبيق عند الضغط على الإشعار
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx,
                        CH_ADHAN.equals(channel) ? adhanChannel(ctx) : channel)
                .setSmallIcon(R.drawable.ic_stat_quran)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi);
        // The reminder defaults apply only below API 26, where there are no channels: the silent
        // reminder vibrates, the sound reminder also rings. Newer devices follow the channel.
        if (CH_REMIND.equals(channel)) b.setDefaults(NotificationCompat.DEFAULT_VIBRATE); // اهتزاز افتراضي
        if (CH_REMIND_SND.equals(channel)) b.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE); // صوت واهتزاز افتراضيان
        if (CH_ADHAN.equals(channel)) {
            // الصوت يأتي من القناة ذاتها. زر "أغلق" يرسل بثاً إلى AdhanStopReceiver لإيقاف الأذان.
            Intent stop = new Intent(ctx, AdhanStopReceiver.class).setAction("com.ixvario.halqati.STOP_ADHAN");
            stop.putExtra("id", id);
            // The id travels as an extra so the stop broadcast knows which notification it belongs
            // to. The +5000 keeps its request code apart from the plain ids.
            PendingIntent spi = PendingIntent.getBroadcast(ctx, id + 5000, stop,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(R.drawable.ic_stat_quran, "أغلق", spi);
            // The alarm category lets the system treat this as an alarm-style notification.
            b.setCategory(NotificationCompat.CATEGORY_ALARM);
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(id, b.build());
    }
}
