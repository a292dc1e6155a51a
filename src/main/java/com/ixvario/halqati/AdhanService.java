/*
 * Plays a prayer call or a pre-prayer reminder sound as a foreground service and shows an ongoing
 * notification with tap and stop actions. onStartCommand reads the intent extras, posts the
 * notification, picks a raw sound, requests transient audio focus and starts a MediaPlayer with
 * alarm attributes. The player, audio manager and focus request live in fields so that onDestroy
 * can release the player, abandon the same focus and cancel the notification. Completion, playback
 * errors and start failures all end in stopSelf; failures first post a plain notification on a
 * sounding channel instead.
 */
package com.ixvario.halqati;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Plays the Adhan or the pre-prayer reminder sound in a foreground service,
 * showing an ongoing notification with a stop action. Stops itself when the
 * sound completes or fails.
 */
public class AdhanService extends Service {
    /**
     * AdhanStopReceiver cancels this same id, so both must keep the value in step.
     */
    static final int NOTIF_ID = 991;
    // Reminder sounds indexed by the prayer index (0=Fajr .. 5=Isha); index 1 reuses the Fajr sound.
    private static final int[] PRE_RAW = {
            R.raw.pre_fajr, R.raw.pre_fajr, R.raw.pre_dhuhr,
            R.raw.pre_asr, R.raw.pre_maghrib, R.raw.pre_isha };
    /**
     * Non-null while a sound is playing; onDestroy releases it and sets it back to null.
     */
    private MediaPlayer player;
    private AudioManager am;
    // AudioFocusRequest (API 26+), held as Object so the field type doesn't need the
    // class on older devices.
    private Object focusReq;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing index reads as -1.
        int idx = intent != null ? intent.getIntExtra("p", -1) : -1;
        String prayer = intent != null ? intent.getStringExtra("name") : null;
        boolean pre = intent != null && intent.getBooleanExtra("rem", false);
        // Index 0 counts as Fajr even without the extra; the flag only matters for the prayer
        // call, not for reminders.
        boolean fajr = (intent != null && intent.getBooleanExtra("fajr", false)) || idx == 0;
        // A null intent leaves the sound on, while every other flag defaults to off.
        boolean soundOn = intent == null || intent.getBooleanExtra("sound", true);
        String title = intent != null ? intent.getStringExtra("title") : null;
        if (title == null || title.isEmpty()) {
            title = (prayer != null && !prayer.isEmpty())
                    ? "حان الآن موعد صلاة " + prayer : "حان الآن موعد الصلاة";
        }
        String body = intent != null ? intent.getStringExtra("body") : null;
        if (body == null || body.isEmpty()) body = "اضغط عشان تفتح التطبيق";

        Notifications.ensure(this);
        // Foreground notification, required while the sound plays.
        Intent tap = new Intent(this, MainActivity.class);
        tap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT makes each new start replace the extras of the existing
        // PendingIntent.
        PendingIntent tapPi = PendingIntent.getActivity(this, 992, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Stop button on the ongoing notification.
        Intent stop = new Intent(this, AdhanStopReceiver.class).setAction("com.ixvario.halqati.STOP_ADHAN");
        // The id is the notification the receiver cancels besides NOTIF_ID: reminder at index 2
        // gives 502, prayer call at index 3 gives 603, and a prayer call with no index gives 0,
        // which the receiver skips.
        stop.putExtra("id", pre ? 500 + Math.max(0, idx) : (idx >= 0 ? 600 + idx : 0));
        PendingIntent stopPi = PendingIntent.getBroadcast(this, 993, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String channel = pre ? Notifications.CH_REMIND : Notifications.CH_ADHAN_SVC;
        Notification n = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_stat_quran)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setOngoing(true).setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(tapPi)
                .addAction(R.drawable.ic_stat_quran, "أغلق", stopPi)
                .build();
        // This runs before any early return, so every start enters the foreground even when no
        // sound follows.
        startForeground(NOTIF_ID, n);

        // stopSelf leads to onDestroy, which cancels the notification just posted.
        if (!soundOn) { stopSelf(); return START_NOT_STICKY; } // sound disabled
        // A repeated start only refreshes the notification text; the current sound keeps playing.
        if (player != null) return START_NOT_STICKY;           // already playing
        // Actual prayer -> selected adhan sound; pre-prayer -> selected reminder ringtone.
        final int resId = pre
                ? PRE_RAW[Math.max(0, Math.min(5, idx))]
                : (fajr ? R.raw.adhan_fajr : R.raw.adhan);
        // The reminder index is clamped to 0..5, so -1 plays PRE_RAW[0] and 9 plays PRE_RAW[5];
        // any exception from here on falls back to a plain notification.
        try {
            am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                // The API 26 classes are reached through AdhanApi only on this branch.
                if (Build.VERSION.SDK_INT >= 26) {
                    AudioFocusRequest req = AdhanApi.newFocusRequestBuilder(
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                            .build();
                    // Kept so onDestroy can abandon exactly this request.
                    focusReq = req;
                    am.requestAudioFocus(req);
                } else {
                    // The legacy call passes a null listener, matching the null given to
                    // abandonAudioFocus in onDestroy.
                    am.requestAudioFocus(null, AudioManager.STREAM_ALARM,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
            }
            // The alarm attributes go to create(), which applies them before it prepares the player;
            // attributes set on a prepared player are ignored, and the sound would use the media stream.
            player = MediaPlayer.create(this, resId, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                    am != null ? am.generateAudioSessionId() : AudioManager.AUDIO_SESSION_ID_GENERATE);
            // create returns null when the resource can't be prepared.
            if (player == null) { fallbackRing(title, body, pre); stopSelf(); return START_NOT_STICKY; }
            player.setVolume(1f, 1f);
            player.setOnCompletionListener(mp -> stopSelf());
            // Copies are needed because title was reassigned, and the lambda below may only
            // capture effectively final variables.
            String alertTitle = title;
            String alertBody = body;
            // Returning true marks the error handled, so the completion listener isn't called as
            // well.
            player.setOnErrorListener((mp, w, e) -> { fallbackRing(alertTitle, alertBody, pre); stopSelf(); return true; });
            player.start();
        } catch (Throwable t) { fallbackRing(title, body, pre); stopSelf(); }
        return START_NOT_STICKY;
    }

    /**
     * Posts one fixed id (995), so repeated failures replace each other, and any error here is
     * dropped.
     */
    private void fallbackRing(String title, String body, boolean pre) {
        try { Notifications.show(this, pre ? Notifications.CH_REMIND_SND : Notifications.CH_ADHAN,
                995, title, body); } catch (Throwable ignored) {}
    }

    /**
     * Releases the player first, then gives up audio focus, then removes the ongoing notification.
     */
    @Override public void onDestroy() {
        try {
            if (player != null) { player.stop(); player.release(); player = null; }
        } catch (Exception ignored) {}
        try {
            if (am != null) {
                if (Build.VERSION.SDK_INT >= 26) {
                    // The instanceof test also skips a null field when focus was never requested.
                    if (focusReq instanceof AudioFocusRequest) am.abandonAudioFocusRequest((AudioFocusRequest) focusReq);
                } else {
                    am.abandonAudioFocus(null);
                }
            }
        } catch (Exception ignored) {}
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIF_ID);
        super.onDestroy();
    }

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
