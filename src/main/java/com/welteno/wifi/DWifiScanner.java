/*
 * Runs a repeating scan loop on the manager's handler. startScanning clears earlier state,
 * registers receivers for scan results and network state changes, schedules a scan after 100 ms
 * and a liveness check after 6 s. Each scan-results broadcast notifies the manager inline, then
 * schedules the next scan 100 ms later, so scans chain one after another; network changes also
 * reschedule a scan. Every scheduled step returns early once stopScanning has cleared
 * keepScanning, and doRelease unregisters receivers and removes pending callbacks.
 */
package com.welteno.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.Log;

public class DWifiScanner {
    private static final String TAG = "DWifiScanner";

    /**
     * Gate checked by every scheduled step, so callbacks already queued become no-ops after
     * stopScanning.
     */
    private boolean keepScanning = false;
    /**
     * Time of the last startScan call. It stays 0 until the first scan, so a check that runs
     * before any scan always restarts the loop.
     */
    private long lastStartScan = 0;

    private final DWifiManager manager;

    private final BroadcastReceiver receiverScanResult;
    private final BroadcastReceiver receiverWifiConnect;
    private final Runnable runnableCheckAlive;
    private final Runnable runnableStartScan;
    private final Runnable runnableNotifier;

    DWifiScanner(DWifiManager manager) {
        this.manager = manager;
        receiverScanResult = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                onScanResult();
            }
        };
        receiverWifiConnect = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "receiverWifiConnect: " + intent.getExtras());
                delayScan();
            }
        };
        runnableCheckAlive = new Runnable() {
            @Override
            public void run() {
                doCheckAlive();
            }
        };
        runnableNotifier = new Runnable() {
            @Override
            public void run() {
                doNotify();
            }
        };
        runnableStartScan = new Runnable() {
            @Override
            public void run() {
                doStartScan();
            }
        };
    }

    //
    // Public
    //

    public void startScanning() {
        Log.i(TAG, "startScanning: ");
        keepScanning = true;
        // Releasing first stops repeated starts from registering receivers twice or leaving
        // duplicate callbacks queued. Unregistering a receiver that isn't registered throws, and
        // doRelease swallows that.
        doRelease();
        doRegister();
        delayScan();
        delayCheck();
    }

    public void stopScanning() {
        keepScanning = false;
        doRelease();
    }

    //
    // Internal working methods
    //

    protected void doStartScan() {
        Log.i(TAG, "doStartScan: ");
        if (!keepScanning) return;
        lastStartScan = System.currentTimeMillis();
        // The return value of startScan is ignored. If no results ever arrive, doCheckAlive
        // restarts the loop.
        manager.wifiManager.startScan();
    }

    protected void onScanResult() {
        Log.i(TAG, "onScanResult: ");
        // Runs the notifier inline instead of posting it, so the manager sees the results before
        // the next scan is scheduled.
        runnableNotifier.run();
        delayScan();
    }

    protected void doNotify() {
        Log.i(TAG, "doNotify: ");
        if (!keepScanning) return;
        // Exceptions from the manager are swallowed, so onScanResult still goes on to delayScan
        // and the loop continues.
        try {
            manager.onScanResult();
        } catch (Exception e) { }
    }

    protected void doCheckAlive() {
        Log.i(TAG, "doCheckAlive: ");
        if (!keepScanning) return;
        // With a scan started at t=0: a check at 6 s sees 6000 < 12000 and reschedules; a check at
        // 12 s or later restarts everything.
        if (System.currentTimeMillis() - lastStartScan >= 12000) {
            Log.i(TAG, "doCheckAlive: 12s");
            startScanning();
        } else {
            delayCheck();
        }
    }

    private void doRegister() {
        Log.i(TAG, "doRegister: ");
        try {
            manager.context.registerReceiver(receiverScanResult, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        } catch (Exception e) { }
        try {
            manager.context.registerReceiver(receiverWifiConnect, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        } catch (Exception e) { }
    }

    private void delayScan() {
        Log.i(TAG, "delayScan: ");
        if (!keepScanning) return;
        try {
            // Removing before posting keeps at most one scan pending. Three network broadcasts 50
            // ms apart produce a single scan 100 ms after the last one.
            manager.mainHandler.removeCallbacks(runnableStartScan);
        } catch (Exception e) { }
        try {
            manager.mainHandler.postDelayed(runnableStartScan, 100);
        } catch (Exception e) { }
    }

    private void delayCheck() {
        if (!keepScanning) return;
        try {
            manager.mainHandler.removeCallbacks(runnableCheckAlive);
        } catch (Exception e) { }
        try {
            manager.mainHandler.postDelayed(runnableCheckAlive, 6000);
        } catch (Exception e) { }
    }

    private void delayNotify() {
        if (!keepScanning) return;
        try {
            manager.mainHandler.post(runnableNotifier);
        } catch (Exception e) { }
    }

    /**
     * Each step has its own try, so a failure in one does not skip the others.
     */
    private void doRelease() {
        Log.i(TAG, "doRelease: ");
        try {
            manager.context.unregisterReceiver(receiverWifiConnect);
        } catch (Exception e) { }
        try {
            manager.context.unregisterReceiver(receiverScanResult);
        } catch (Exception e) { }
        try {
            manager.mainHandler.removeCallbacks(runnableCheckAlive);
        } catch (Exception e) { }
        try {
            manager.mainHandler.removeCallbacks(runnableNotifier);
        } catch (Exception e) { }
        try {
            manager.mainHandler.removeCallbacks(runnableStartScan);
        } catch (Exception e) { }
    }

}
