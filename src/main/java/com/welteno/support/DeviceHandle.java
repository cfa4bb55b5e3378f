/*
 * Handles device alerts: a one-sound SoundPool for notification tones, notification channels and
 * high-priority notifications, a reusable wake lock, vibration patterns, a short screen wake-up,
 * and a ringtone notification built from a MediaStore entry. The instance methods keep state
 * between calls. prepareNotiSound creates the pool and loads one sound, which playNotiSound and
 * stopNotiSound use until releaseSound drops both. acquire and release share one wake lock, and
 * setVibrationHaptic sets the pulse count that vibrate reads. The static methods keep no state and
 * need only a Context, while playRingtone and stopRingtone post and cancel notification 1542, the
 * same id Hardware uses.
 */
package com.welteno.support;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.io.File;

public class DeviceHandle {
    /**
     * Stream id from the last play; 0 means there is nothing to stop, which is also what
     * SoundPool.play returns when it fails.
     */
    private int lastStreamId=0;

    //wake lock held by acquire(), until release()
    private PowerManager.WakeLock deviceLock;

    //for vibration
    private int haptic=0;

    /**
     * Notifications built in this class all post to CHANNEL_ID; on Android O and later that
     * channel must first be registered through createNotificationChannel for them to show.
     */
    public static final String CHANNEL_ID="welteno.pager.2";
    public static final String CHANNEL_ID2="welteno.pager.3";

    //for sound pool.
    private SoundPool pool;
    /**
     * Only index 0 is ever loaded and played.
     */
    private int[] soundIds;

    /**
     * Creates the pool (at most two sounds at once) and loads res only on first use; while
     * soundIds is set, a later call with another res keeps the first sound, so switching sounds
     * needs releaseSound() first.
     */
    public void prepareNotiSound(final Context ctx, int res) {
        if (pool==null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                pool = new SoundPool.Builder()
                        .setMaxStreams(2)   //concurrent play max sound is 2.
                        .setAudioAttributes(aa).build();
            } else
                pool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0);
        }
        if (soundIds==null){
            soundIds = new int[2];
            soundIds[0] = pool.load(ctx, res, 1);
        }
    }

    public void playNotiSound(final Context ctx, int res) {
        if (ctx == null) return;
        prepareNotiSound(ctx, res);
        final AudioManager am = (AudioManager) ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        float currentVolume = 0.7F;     //default volume
        float maxVolume = 0.7F;
        if (am != null) {
            // The stream level is turned into a 0..1 fraction used for both left and right volume.
            currentVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) * 1.0F;
            maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            // Example: level 5 of max 7 gives 5/7 ≈ 0.71 on both channels; with no AudioManager
            // both stay at the 0.7 default.
            currentVolume = currentVolume / maxVolume;
            maxVolume = currentVolume;
        }
        // Plays once (loop 0) at normal rate; keeping the returned id lets stopNotiSound stop just
        // this playback.
        lastStreamId = pool.play(soundIds[0], currentVolume, maxVolume, 1, 0, 1.0F);
    }

    /**
     * Stops only the most recent playback and clears its id, so a second call does nothing; errors
     * from stop are ignored.
     */
    public void stopNotiSound() {
        if (pool!=null && lastStreamId>0) {
            try {
                pool.stop(lastStreamId);
            } catch (Exception e){}
            lastStreamId = 0;
        }
    }

    /**
     * Frees the pool and forgets the loaded sound, so the next prepare or play builds a new pool
     * and loads the resource again.
     */
    public void releaseSound() {
        if (pool!=null) {
            pool.release();
            pool = null;
        }
        if (soundIds!=null) {
            soundIds = null;
        }
    }

    /**
     * Registers a high-importance channel whose notifications show in full on the lock screen;
     * below Android O it does nothing. Once a channel exists, Android keeps its sound and
     * importance, so calling again with the same cid only updates name and description.
     */
    public static void createNotificationChannel(Context ctx, String cid, String title, String description, int res) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel ch = new NotificationChannel(cid, title, NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(description);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (res>0) {
                ch.setSound(
                        Uri.parse("android.resource://" + ctx.getPackageName() + "/" + res),
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }

            final NotificationManager nm = (NotificationManager) ctx.getApplicationContext().getSystemService(NotificationManager.class);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Posts a max-priority message notification on CHANNEL_ID whose text expands in full and which
     * the system removes after timeOut milliseconds; posting again with the same id replaces it.
     */
    public static void showNotificationBigText(Context ctx, int icon, String title, String text, long timeOut, int res, Class<?> activityOnClick, int id) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setTimeoutAfter(timeOut);

        if (activityOnClick!=null) {
            // A tap opens activityOnClick as the only activity of a fresh task and dismisses the
            // notification.
            final Intent intent = new Intent(ctx, activityOnClick);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            b.setContentIntent(PendingIntent.getActivity(ctx, 0, intent, 0))
                    .setAutoCancel(true);
        }
        // This per-notification sound applies only below Android O; from O on, the channel's sound
        // is played instead.
        if (res>0)
            b.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + res), AudioManager.STREAM_NOTIFICATION);

        final NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        nm.notify(id, b.build());
    }

    @SuppressLint({"InvalidWakeLockTag", "WakelockTimeout"})
    public void acquire(Context ctx){
        try{
            final PowerManager pm = (PowerManager) ctx.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // Acquired with no timeout, so it stays held until release(). If acquiring throws,
                // deviceLock may be set but not held. One lock, not reference-counted, is created
                // and reused, so any number of calls is undone by one release().
                if (deviceLock == null) {
                    deviceLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "WakeLock");
                    deviceLock.setReferenceCounted(false);
                }
                deviceLock.acquire();
            }
        } catch (Exception e){}
    }

    public void release(){
        // With no lock yet, or one that isn't held, this does nothing, so calling release()
        // without acquire() or twice is harmless.
        if (deviceLock != null && deviceLock.isHeld())
            deviceLock.release();
    }

    /**
     * Number of pulses vibrate() uses for a pattern; 0 turns every vibrate call into a single
     * one-second buzz.
     */
    public void setVibrationHaptic(int haptic) {
        this.haptic = haptic;
    }


    public void vibrate(Context ctx, boolean isPattern) {
        if (ctx==null) return;
        final Vibrator vibrator = (Vibrator) ctx.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator==null) return;
        if (isPattern && haptic!=0) {
            try {
                // A pattern starts with a wait and then alternates on and off: haptic 2 gives
                // {2000,1000,2000,1000}, that is wait 2 s, buzz 1 s, twice, and repeat index -1
                // plays it once. A negative haptic makes the array size throw, the catch swallows
                // it and nothing vibrates.
                long[] pattern = new long[2*haptic];
                for (int i = 0; i < haptic; i++) {
                    pattern[2*i] = 2000L;
                    pattern[2*i+1] = 1000L;
                }
                vibrator.vibrate(pattern, -1);
            }catch (Exception e) {
            }
        } else {
            try {
                // Without a pattern, or with haptic 0, there is one continuous one-second
                // vibration.
                vibrator.vibrate(1000);
            } catch (Exception e){}
        }
    }

    /**
     * Cancels whatever vibration is running, pattern or single; unlike vibrate, ctx is not
     * null-checked here.
     */
    public void stopVibrate(Context ctx){
        final Vibrator vibrator = (Vibrator) ctx.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null)return;
        try {
            vibrator.cancel();
        } catch (Exception e){}
    }

    /**
     * Turns the screen on briefly with a full wake lock that is dropped after 500 ms, or by its
     * own 1 s timeout at the latest.
     */
    public static void wakeScreenUp(final Context ctx, @Nullable Handler handler) {
        try {
            final PowerManager pm = (PowerManager) ctx.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                final PowerManager.WakeLock lk = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WakeLock");
                // The 1000 ms timeout ends the lock even if the posted release never runs.
                lk.acquire(1000L);

                if (handler!=null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try { lk.release(); } catch (Exception e){}
                        }
                    }, 500L);
                } else {
                    // With no handler the calling thread sleeps 500 ms before releasing, so a call
                    // on the main thread blocks it that long.
                    try {
                        Thread.sleep(500);
                    } catch (Exception e){}
                    lk.release();
                }
            }
        } catch (Exception e){}
    }

    /**
     * Returns a content URI for the app tone in the internal audio store. It looks up a row with
     * the fixed title, and if none is found it inserts one pointing at title.wav in the public
     * Downloads folder; the result is null if that insert yields nothing.
     */
    private Uri findRingtoneUri(Context ctx) {
        final String title = "dingglyx2.30";
        final File appToneFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), title+".wav");
        Uri toneFile = null;
        Cursor cursor = null;
        try {
            cursor = ctx.getApplicationContext().getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE+"=?", new String[]{title}, null);
            if (cursor!=null) {
                cursor.moveToFirst();
                // On an empty result moveToFirst fails and getInt throws, so the catch leaves
                // toneFile null and the insert below runs; when rows exist only the first is used.
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                if (id>=0)
                    toneFile = Uri.parse(MediaStore.Audio.Media.INTERNAL_CONTENT_URI+"/"+id);
            }
        } catch (Exception e){}
        // Closed outside the try so the cursor is closed whether or not the lookup threw.
        if (cursor!=null) cursor.close();

        if (toneFile==null) {
            //not found
            final ContentValues values = new ContentValues();

            // The row records the file's path and its current size; a missing file gives size 0.
            values.put(MediaStore.MediaColumns.DATA, appToneFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
            values.put(MediaStore.MediaColumns.SIZE, appToneFile.length());
            values.put(MediaStore.Audio.Media.ARTIST, "Welteno");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            toneFile = ctx.getApplicationContext().getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
        }

        return toneFile;
    }

    /**
     * Shows an ongoing notification with id 1542 on CHANNEL_ID that sounds the tone from
     * findRingtoneUri on the system stream; stopRingtone removes it.
     */
    public void playRingtone(Context ctx, int iconResId, int titleResId) {
        final Uri uri = findRingtoneUri(ctx);
        final Notification noti = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setContentTitle(ctx.getResources().getText(titleResId))
                .setSmallIcon(iconResId)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setOngoing(true)
                .setSound(uri, AudioManager.STREAM_SYSTEM)
                .build();
        final NotificationManager nm = (NotificationManager) ctx.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm!=null) nm.notify(1542, noti);

    }

    /**
     * Cancelling id 1542 also removes a ringtone notification posted by Hardware.playRingtone.
     */
    public void stopRingtone(Context ctx){
        final NotificationManager nm = (NotificationManager) ctx.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm!=null)
            nm.cancel(1542);
    }

}
