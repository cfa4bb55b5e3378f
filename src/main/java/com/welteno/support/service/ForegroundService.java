/*
 * Base for services that run in the foreground with a notification and are driven by start intents
 * whose action is ACTION_START or ACTION_STOP. A start creates the channel, builds the
 * notification, calls startForeground, and schedules postStartThisService 3 seconds later on the
 * handler. A stop removes the notification and schedules postStopThisService 3 seconds later; by
 * default that hook calls stopSelf. Each delayed runnable is stored in a field and runs its hook
 * only if it is still the stored one, so a newer schedule of the same kind supersedes an older
 * one. Subclasses add behaviour by overriding the hooks or onStartAction.
 */
package com.welteno.support.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.welteno.support.DeviceHandle;

public abstract class ForegroundService extends AbstractService {

  public static final String ACTION_START = "ACTION_START";
  public static final String ACTION_STOP = "ACTION_STOP";

  public static final String BROADCAST_START_FAIL = "BROADCAST_START_FAIL";
  public static final String BROADCAST_STOP_FAIL = "BROADCAST_STOP_FAIL";

  public static final String EXTRA_CLASS_NAME = "EXTRA_CLASS_NAME";

  /**
   * Channel id used for both the channel and the builder. NOTIFICATION_ID serves as the foreground
   * notification id, the id that is cancelled, and the request code of the close PendingIntent.
   */
  protected final String CHANNEL_ID;
  protected final int NOTIFICATION_ID;
  protected final int iconNotification;
  protected final String title;
  protected final String description;
  protected final int iconClose;
  protected final Class<?> explicitClass;
  /**
   * Set each time startThisServiceForeground builds the notification; stopThisServiceForeground
   * does nothing until this is set.
   */
  protected Notification foregroundNotification = null;

  protected ForegroundService(String channelID,
                              int notificationID,
                              @DrawableRes int notificationSmallIcon,
                              String notificationTitle,
                              String notificationContentText,
                              @DrawableRes int notificationActionCloseIcon,
                              Class<?> explicitCloseClass) {
    super();
    CHANNEL_ID = channelID;
    NOTIFICATION_ID = notificationID;
    this.iconNotification = notificationSmallIcon;
    this.title = notificationTitle;
    this.description = notificationContentText;
    this.iconClose = notificationActionCloseIcon;
    this.explicitClass = explicitCloseClass;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  protected Runnable runnablePostStartThisService = null;

  protected void startThisService() {
    startThisServiceForeground();
    delayPostStartThisService();
  }

  protected void startThisServiceForeground() {
    // Create notification channel first
    DeviceHandle.createNotificationChannel(this, CHANNEL_ID, title, description, 0);

    // update builder
    NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(iconNotification)
        .setContentTitle(title)
        .setContentText(description)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    // close action
    if (iconClose > 0 && explicitClass != null) {
      // A Stop button is added only when a positive icon id and a target class were given. It
      // starts that class as a service, and its onStartCommand receives ACTION_STOP both as the
      // action and as the extra-command extra.
      Intent i = new Intent(this, explicitClass);
      i.setAction(ACTION_STOP);
      i.putExtra("extra-command", ACTION_STOP);
      PendingIntent pendingIntent = PendingIntent.getService(this, NOTIFICATION_ID, i, 0);
      nbuilder.addAction(iconClose, "Stop", pendingIntent);
    }

    // update foreground notification instance
    foregroundNotification = nbuilder.build();

    // set foreground, this starts the notification
    startForeground(NOTIFICATION_ID, foregroundNotification);
  }

  protected void delayPostStartThisService() {
    delay(runnablePostStartThisService = new Runnable() {
      @Override
      public void run() {
        // A later start replaces the field, so this older runnable returns without calling the
        // hook. Two starts 1 s apart therefore call postStartThisService once, 3 s after the
        // second start.
        if (this != runnablePostStartThisService) {
          return;
        }
        postStartThisService();
      }
    }, 3000);
  }

  protected void postStartThisService() {
  }

  protected void stopThisService() {
    stopThisServiceForeground();
    delayPostStopThisService();
  }

  protected void stopThisServiceForeground() {
    if (foregroundNotification != null) {

      // Passing true also removes the notification. The direct cancel below is a second attempt,
      // and its errors are ignored.
      stopForeground(true);

      // also cancel the notification directly
      try {
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);

      } catch (Exception ex) {
      }
    }
  }

  protected void delayPostStopThisService() {
    getHandler().postDelayed(runnablePostStopThisService = new Runnable() {
      @Override
      public void run() {
        // Uses the same supersede check as the post-start runnable, here against
        // runnablePostStopThisService.
        if (this != runnablePostStopThisService) {
          return;
        }
        postStopThisService();
      }
    }, 3000);
  }

  /**
   * The default ends the service. An override that does not call super leaves the service running
   * after a stop.
   */
  protected void postStopThisService() {
    stopSelf();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, a null action, or an action that is blank after trimming is ignored. For
    // example, " ACTION_STOP " is trimmed and stops the service. START_NOT_STICKY is returned
    // whether or not the action was handled.
    if (intent != null) {
      String action = intent.getAction();
      if (action != null) {
        action = action.trim();
        if (action.length() > 0) {
          if (onStartAction(action, intent)) {
            return START_NOT_STICKY;
          }
        }
      }
    }
    return START_NOT_STICKY;
  }

  protected boolean onStartAction(String action, Intent intent) {
    // Only the two actions here return true; any other action does nothing and returns false.
    switch (action) {
      case ACTION_START:
        startThisService();
        return true;
      case ACTION_STOP:
        stopThisService();
        return true;
    }
    return false;
  }

  protected Runnable runnablePostStopThisService = null;

}
