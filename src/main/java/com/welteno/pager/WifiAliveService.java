/*
 * Foreground service that holds a Wi-Fi lock while its notification is shown. A start command
 * posts the notification, including a Cancel action that sends the stop command back here, and
 * then acquires the lock. A stop command releases the lock, stops the service and removes the
 * notification. One lazily created lock handle serves both paths.
 */
package com.welteno.pager;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.welteno.support.DeviceHandle;
import com.welteno.support.WifiLockHandle;

public class WifiAliveService extends Service {
    private WifiLockHandle lock;
    private static final String CHANNEL_ID = "welteno.wifi.alive";
    public static final String COMMAND_STOP_FOREGROUND = "stop-foreground";
    public static final String COMMAND_START_FOREGROUND = "start-foreground";
    private static final int NOTIFICATION_ID                       = 258021;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startForeground() {
        // When the package lookup fails, both helpers return empty strings and the title reads "
        // always on ()".
        String title = getAppName() + " always on (" + getVersion() + ")";
        DeviceHandle.createNotificationChannel(this,
                CHANNEL_ID,
                title,
                "Keep wifi always on for notifications",
                NotificationCompat.PRIORITY_DEFAULT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(title)
                .setContentText("Keep wifi always on for notifications")
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Keep wifi always on for notifications"))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Both the action and the "extra-command" extra carry the stop command, so onStartCommand
        // recognises it either way.
        Intent intent = new Intent(this, WifiAliveService.class);
        intent.setAction(COMMAND_STOP_FOREGROUND);
        intent.putExtra("extra-command", COMMAND_STOP_FOREGROUND);
        PendingIntent pendingIntent = PendingIntent.getService(this, NOTIFICATION_ID, intent, 0);
        builder.addAction(R.mipmap.baseline_close_white_24, "Cancel", pendingIntent);
        // The lock is taken only after the service is in the foreground; a repeated start command
        // calls acquire again on the same handle.
        startForeground(NOTIFICATION_ID, builder.build());
        getLock().acquire(this);
    }

    private void stopForeground() {
        getLock().release(this);
        stopSelf();
        try {
            // A failure to cancel is ignored; the lock is already released and the stop already
            // requested.
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        } catch (Exception ignore) {
        }
    }

    private String getAppName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
        } catch (Exception ex) {
            return "";
        }
    }

    private String getVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing.
        if (intent != null) {
            String action = intent.getAction();
            // With no action, the "extra-command" extra is used; with neither, nothing happens.
            if (action == null) {
                action = intent.getStringExtra("extra-command");
                if (action == null)
                    return START_NOT_STICKY;
            }
            switch (action) {
                // Any unrecognised command goes to the start branch, since default shares this
                // case.
                case COMMAND_START_FOREGROUND:
                default:
                    startForeground();
                    break;
                case COMMAND_STOP_FOREGROUND:
                    stopForeground();
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Created on first use and kept for the life of the service, so release acts on the handle
     * that acquire used.
     */
    private WifiLockHandle getLock() {
        if (lock == null) {
            lock = new WifiLockHandle();
        }
        return lock;
    }

}
