/*
 * Wraps one WifiManager lock, created on the first acquire with the context's class simple name as
 * its tag and reused afterward; release does nothing until a lock exists. WiFi locks count
 * references by default, so each acquire needs its own release.
 */
package com.welteno.support;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Holds a Wifi lock to keep the Wifi radio awake
 *
 */
public class WifiLockHandle {

    private WifiManager.WifiLock wifiLock;

    public void acquire(final Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (wifiLock == null)
                wifiLock = wifiManager.createWifiLock(context.getClass().getSimpleName());
            wifiLock.acquire();
        }
    }

    public void release(final Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiLock != null)
            wifiLock.release();
    }
}
