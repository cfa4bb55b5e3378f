/*
 * Entry point owning the system WifiManager, a Handler and the application context. It keeps the
 * registered scanning requests and a lazily created DWifiScanner. The first registration starts
 * the scanner. On each scan the scanner calls onScanResult, which gives every request its own copy
 * of the results, posts its notifier, drops one-shot requests and stops the scanner once none
 * remain. Join requests are posted to the handler and passed to DWifiUtils.updateAndSelect.
 */
package com.welteno.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DWifiManager {
    final WifiManager wifiManager;
    final Handler mainHandler;
    final Context context;

    private List<DWifiScanningRequest> scanningRequests = new ArrayList<>();
    private DWifiScanner scanner;

    @SuppressLint("WifiManagerPotentialLeak")
    public DWifiManager(Context context, Handler mainHandler) {
        this.context = context.getApplicationContext();
        this.mainHandler = mainHandler;
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    @SuppressLint("WifiManagerPotentialLeak")
    public DWifiManager(Context context) {
        // new Handler() binds to the calling thread's Looper, so this constructor needs a thread
        // that has one, usually the main thread.
        this(context, new Handler());
    }

    public void registerScanningLoop(DWifiScanningRequest scanningRequest) {
        boolean wasEmpty = this.scanningRequests.isEmpty();
        this.scanningRequests.add(scanningRequest);
        // Only the empty-to-non-empty transition starts scanning. Later registrations join the
        // loop already running.
        if (wasEmpty) getScanner().startScanning();
    }

    public void unregisterScanningLoop(DWifiScanningRequest scanningRequest) {
        // Removes every occurrence of a request registered more than once. The scanner keeps
        // running until the next onScanResult finds the list empty.
        while (scanningRequests.remove(scanningRequest)) {}
    }

    /**
     * Stops the scanner only when no request is left; otherwise it does nothing.
     */
    public void clearEverythingAsMuchAsPossible() {
        if (scanningRequests.isEmpty()) {
            getScanner().stopScanning();
        }
    }

    private DWifiScanner getScanner() {
        if (scanner == null) scanner = new DWifiScanner(this);
        return scanner;
    }

    //
    // Joining
    //

    public void executeJoiningRequest(final DWifiJoiningRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DWifiUtils.updateAndSelect(wifiManager, request.targetSSID, request.targetBSSID);
            }
        });
    }

    public DWifiInfo extractConnected() {
        return DWifiExtractor.extractConnected(wifiManager);
    }

    //
    // Scanner
    //

    void onScanResult() {
        if (scanningRequests.isEmpty()) {
            getScanner().stopScanning();
            return;
        }
        List<DWifiInfo> list = DWifiExtractor.extractScanResult(wifiManager);
        // The remembered set is fetched at most once per scan, and only if some request asks for
        // it.
        HashSet<String> hashRemembered = null;
        for (int i = 0; i < scanningRequests.size(); i++) {
            DWifiScanningRequest request = scanningRequests.get(i);
            // Each request gets its own copy, so no two notifiers share a list or set. If a newer
            // scan arrives before the posted notifier runs, the notifier reads the newer data.
            request.setListWifiInfo(new ArrayList<>(list));
            if (request.filterRememberedOnly) {
                if (hashRemembered == null) {
                    hashRemembered = DWifiExtractor.extractRememberedWifi(wifiManager);
                }
                request.setRememberedWifi(new HashSet<>(hashRemembered));
            }
            mainHandler.post(request.notifier);
            if (request.oneshot) {
                // Decrementing i keeps the loop on the entry that shifted down. Removing index 1
                // of 3 moves the old index 2 to 1, and that entry is visited next.
                scanningRequests.remove(i);
                i--;
            }
        }
        if (scanningRequests.isEmpty()) {
            getScanner().stopScanning();
        }
    }

}
