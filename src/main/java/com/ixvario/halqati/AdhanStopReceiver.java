package com.ixvario.halqati;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Stops the ringing Adhan notification when its Stop action is tapped. */
public class AdhanStopReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        int id = intent != null ? intent.getIntExtra("id", 0) : 0;
        // The sound plays in a foreground service; stopping it stops the sound.
        try { ctx.stopService(new Intent(ctx, AdhanService.class)); } catch (Exception ignored) {}
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // 0 means no per-prayer notification id was passed.
                if (id != 0) nm.cancel(id);
                // The ongoing playback notification.
                nm.cancel(AdhanService.NOTIF_ID);
            }
        } catch (Exception ignored) {}
    }
}
