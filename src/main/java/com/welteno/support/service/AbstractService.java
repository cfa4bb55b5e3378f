/*
 * Base Android service that gives subclasses one lazily created Handler, used for immediate and
 * delayed posts. It also offers helpers that send Intents through LocalBroadcastManager and a way
 * to register local receivers that onDestroy later unregisters. The handler and the DeviceHandle
 * are both created on first use and reused afterwards; onCreate forces both to exist early.
 */
package com.welteno.support.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welteno.support.DeviceHandle;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractService extends Service {

  public static final String TAG = "CPService";

  private Handler handler;

  @Override
  public void onCreate() {
    super.onCreate();
    // Creating the handler here binds it to the looper of the thread running onCreate. If the
    // first call came from some other thread, the handler would bind to that thread's looper
    // instead, or fail if that thread has none.
    getHandler();
    getDeviceHandle();
  }

  protected void removeCallback(Runnable runnable) {
    // Any exception is ignored, so callers can cancel a runnable without error handling.
    try {
      getHandler().removeCallbacks(runnable);
    } catch (Exception ex) {
    }
  }

  protected void delay(Runnable runnable) {
    getHandler().post(runnable);
  }

  protected void delay(Runnable runnable, long delayInMillis) {
    getHandler().postDelayed(runnable, delayInMillis);
  }

  protected Handler getHandler() {
    if (handler == null) {
      handler = new Handler();
    }
    return handler;
  }

  private DeviceHandle deviceHandle;

  protected DeviceHandle getDeviceHandle() {
    if (deviceHandle == null) {
      deviceHandle = new DeviceHandle();
    }
    return deviceHandle;
  }

  protected void broadcastLocal(Intent intent) {
    LocalBroadcastManager.getInstance(AbstractService.this).sendBroadcast(intent);
  }

  protected void broadcastLocal(String action) {
    Intent intent = new Intent(action);
    LocalBroadcastManager.getInstance(AbstractService.this).sendBroadcast(intent);
  }

  protected void broadcastLocal(String action, String key, String val) {
    Intent intent = new Intent(action);
    intent.putExtra(key, val);
    LocalBroadcastManager.getInstance(AbstractService.this).sendBroadcast(intent);
  }

  protected void broadcastLocal(String action, String key, int val) {
    Intent intent = new Intent(action);
    intent.putExtra(key, val);
    LocalBroadcastManager.getInstance(AbstractService.this).sendBroadcast(intent);
  }

  /**
   * Holds every receiver whose registration succeeded; onDestroy unregisters each one and then
   * empties the list.
   */
  private List<BroadcastReceiver> localReceivers;

  protected void registerLocalReceiver(BroadcastReceiver receiver, String action) {
    if (localReceivers == null) {
      localReceivers = new ArrayList<>();
    }
    try {
      // The receiver is added to the list only after registration returns without throwing.
      // Registering the same receiver twice adds it twice.
      LocalBroadcastManager.getInstance(getApplicationContext())
          .registerReceiver(receiver, new IntentFilter(action));
      localReceivers.add(receiver);
    } catch (Exception ex) {
    }
  }

  @Override
  public void onDestroy() {
    Log.i(TAG, "onDestroy: ");

    if (localReceivers != null) {
      for (BroadcastReceiver recv : localReceivers) {
        try {
          // A failure for one receiver is ignored and does not stop the others from being
          // unregistered.
          LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(recv);
        } catch (Exception ex) {
        }
      }
      localReceivers.clear();
    }

    super.onDestroy();
  }
}
