package com.ixvario.halqati;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFocusRequest;

/**
 * Static helpers for API 26+ classes, kept apart so their references are only
 * reached after a runtime SDK_INT check.
 */
final class AdhanApi {
    static NotificationChannel newChannel(String id, CharSequence name, int imp) {
        return new NotificationChannel(id, name, imp);
    }
    /**
     * Call these only when SDK_INT >= 26. The methods do no version check of their own.
     */
    static ComponentName startForegroundService(MainActivity a, Intent intent) {
        return a.startForegroundService(intent);
    }
    static AudioFocusRequest.Builder newFocusRequestBuilder(int gain) {
        return new AudioFocusRequest.Builder(gain);
    }
}
