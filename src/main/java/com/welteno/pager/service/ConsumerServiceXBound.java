/*
 * Adds binding and a cache of service state around the Main step service. Bound clients get a
 * LocalBinder whose getService returns this instance, so they can call public methods such as
 * stopNotificationSoundVibrate directly. onCreate restores the cache if it was saved within the
 * last two hours, and onDestroy saves the current state before the base classes tear down.
 */
package com.welteno.pager.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.welteno.pager.data.LocalSettings;
import com.welteno.pager.data.ServiceCache;

public abstract class ConsumerServiceXBound extends ConsumerService5Main {

    /** Binder handed to bound clients */
    private final IBinder binder = new LocalBinder();

    /** Client can invoke bindService() to connect to the service */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Bound.onBind: ");
        // The same binder instance, created with the service, is returned for every bind.
        return binder;
    }

    /** All clients unbind */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Bound.onUnbind: ");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 載入快取資料 (2小時內)
        if (LocalSettings.serviceLastTimeCache(this)
                > System.currentTimeMillis() - 7_200_000L) {
            // 7_200_000 ms is two hours; the cache loads only if its saved time is later than now
            // minus that.
            Log.i(TAG, "Bound.onCreate:   with-cache");
            onCacheLoaded(LocalSettings.serviceLoadCache(this));
        }
        else {
            Log.i(TAG, "Bound.onCreate:   fresh");
        }
    }

    /** 停聲和震動 */
    public void stopNotificationSoundVibrate() {
        // 停聲 & 震動
        getDeviceHandle().stopNotiSound();
        getDeviceHandle().stopVibrate(this);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Bound.onDestroy: ");
        // serverTime stays 0 when there is no server info, so the next onCreate sees a save time
        // far older than two hours and starts fresh. The cache is written before super.onDestroy,
        // while the fields still hold the current state.
        long serverTime = 0;
        // 存Server時間進Cache
        if (null != pagerInfo && !pagerInfo.isServerEmpty()) {
            serverTime = System.currentTimeMillis();
        }
        // 存進Cache
        LocalSettings.serviceSaveCache(this, serverTime, new ServiceCache(
                currentStep, currentFlags,
                checkInfo, syncConfigs, hostAddress, hostInfo, pagerInfo,
                queueTime, getEventManager().getEventList()
        ));
        // Super
        super.onDestroy();
    }

    /**
     * Local Binder with public getService() method that return ConsumerServiceXBound
     * */
    public class LocalBinder extends Binder {
        public ConsumerServiceXBound getService() {
            // Return parent
            return ConsumerServiceXBound.this;
        }
    }
}
