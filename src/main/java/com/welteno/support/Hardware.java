/*
 * Static one-shot alert helpers that need only a Context: a notification playing the default
 * ringtone, a half-second screen wake and a repeated vibration pattern. They keep no state.
 * playRingtone and stopRingtone share notification id 1542 with DeviceHandle, so a stop in either
 * class cancels whichever ringtone notification is showing.
 */
package com.welteno.support;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

public class Hardware {

    /**
     * Posted on DeviceHandle.CHANNEL_ID; msg goes to the content-info slot, not the body text.
     */
    public static void playRingtone(Context ctx, int icon, String title, String msg) {
        final Uri path= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        final Notification noti = new NotificationCompat.Builder(ctx, DeviceHandle.CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentInfo(msg)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setOngoing(true)
                .setSound(path, AudioManager.STREAM_SYSTEM)
                .build();
        final NotificationManager nm = (NotificationManager) ctx.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm!=null) nm.notify(1542, noti);

    }

    public static void stopRingtone(Context ctx){
        final NotificationManager nm = (NotificationManager) ctx.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm!=null)
            nm.cancel(1542);
    }

    @SuppressLint("WakelockTimeout")
    public static void wakeScreen(Context ctx) {
        try {
            final PowerManager pm = (PowerManager) ctx.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                final PowerManager.WakeLock lk = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Welteno:WakeLock");
                // Acquired with no timeout and released after the calling thread sleeps 500 ms, so
                // the caller blocks for half a second; if the sleep is interrupted the lock is
                // still released at once.
                lk.acquire();
                try {
                    Thread.sleep(500);
                } catch (Exception e){}
                lk.release();
            }
        } catch (Exception e){}
    }

    /**
     * Same pattern as DeviceHandle.vibrate: count 3 gives three rounds of a 2 s wait and a 1 s
     * buzz, played once. A negative count throws inside the try and nothing happens.
     */
    public static void vibrate(Context ctx, int count) {
        try {
            long[] pattern = new long[2*count];
            for (int i = 0; i < count; i++) {
                pattern[2*i] = 2000L;
                pattern[2*i+1] = 1000L;
            }
            final Vibrator vibrator = (Vibrator) ctx.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null)
                vibrator.vibrate(pattern, -1);
        } catch (Exception e) {}
    }
}
