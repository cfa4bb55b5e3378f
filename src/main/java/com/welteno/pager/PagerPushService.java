/*
 * Receives Firebase pushes and routes them by payload. Pushes with a "file" key are wrapped in a
 * "PAGER_FB_PUSH" local broadcast for PagerActivity, and sendNotification is the fallback. All
 * other pushes wake the screen and post a big-text notification built from the "title" and "body"
 * fields. This happens only while PagerActivity is not between onStart and onStop.
 */
package com.welteno.pager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.support.DeviceHandle;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PagerPushService extends FirebaseMessagingService {
    private static final String TAG = "PagerPushService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.i(TAG, "onNewToken:   " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.i(TAG, "onMessageReceived");

        Map<String,String> payload= message.getData();


        // A file push is always broadcast. The system notification is added when no receiver
        // takes the broadcast, that is when PagerActivity is not resumed to show it.
        if(payload!=null && payload.containsKey("file")){
            Log.i(TAG, "onMessageReceived > recording push");
            Intent intent = new Intent("PAGER_FB_PUSH");
            intent.putExtra("data", message);
            Log.i(TAG, "sendBroadcast");
            if(!LocalBroadcastManager.getInstance(this).sendBroadcast(intent)){
                sendNotification(message);
            }
        }else {
            // When PagerActivity is started, a push without a file is dropped and no notification
            // is shown.
            if (!PagerActivity.isOnScreen) {
                DeviceHandle.wakeScreenUp(this, null);

                Log.i(TAG, "onMessageReceived:   " + ApiBuilder.shared().getGsonCore().toJson(payload));

                // The ID is the current time in seconds, so pushes in different seconds get
                // separate notifications and two in the same second replace each other; 30 * 60 *
                // 1000 passes 1,800,000 ms.
                DeviceHandle.showNotificationBigText(this,
                        R.mipmap.ic_notification, payload.get("title"), payload.get("body"),
                        30 * 60 * 1000L,
                        R.raw.welteno,
                        PagerActivity.class,
                        (int) (System.currentTimeMillis() / 1000));
            }
        }

    }

    /**
     * Builds a tappable notification that opens PagerActivity with the whole RemoteMessage under
     * "data", which onCreate or onNewIntent hands to handlePushNotification.
     */
    private void sendNotification(RemoteMessage message) {

        Map<String, String> payload = message.getData();

        if(payload==null) return ;
        String title = payload.get("title");
        String body = payload.get("body");

        Intent intent = new Intent(this, PagerActivity.class);
        intent.putExtra("data",message);
        // Request code 0 with FLAG_ONE_SHOT: the tap intent can be used only once. With
        // FLAG_UPDATE_CURRENT a pending intent still unused takes this push's message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // The "Audio Recording" channel is separate from the channels PagerApplication creates and
        // plays the default notification sound.
        String channelId = "Audio Recording";
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not add a second one, so this can
            // run on every push.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Audio Recording",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Fixed ID 0, so a new recording notification replaces one still shown.
        notificationManager.notify(0, notificationBuilder.build());

    }

}
