/*
 * Runs a timed Wi-Fi scan loop that looks for access points whose SSID starts with a prefix, or
 * with one of a list of prefixes. Each start registers a scan-results receiver on the application
 * context, turns Wi-Fi on if needed and triggers a scan. After every result set it reports the
 * first match to a ResultRunnable and schedules another scan 3000 ms later. A timer posted for the
 * given seconds calls stop, which unregisters the receiver and runs onStop at most once. The
 * receiverScan and runStop fields let receivers and timers from earlier starts recognise that they
 * are stale and do nothing.
 */
package com.welteno.wifis;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.util.List;

@SuppressLint("MissingPermission")
public class WifiScanSimple {

    /**
     * The receiver of the latest start, or null after stop. A receiver that finds it is not this
     * one unregisters itself.
     */
    private BroadcastReceiver receiverScan = null;
    /**
     * Non-null while a started scan with a stop callback is pending. stop runs it and clears it.
     */
    private Runnable onStop = null;
    /** The latest start's stop timer; an earlier start's timer finds itself replaced and does nothing. */
    private Runnable runStop = null;

    /**
     * onResult runs on each scan that finds a match, so it can fire many times before the timer
     * ends the loop.
     */
    public void startForXsecondsLookingForPrefix(int seconds, final String toBeLookedFor, final Context context, final ResultRunnable onResult, Runnable onStop, Handler handler)
    {
        // Set before the WifiManager check, so a failed lookup still runs onStop through stop.
        this.onStop = onStop;

        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager==null) {
            stop(context, true);
            return;
        }

        // A new Handler binds to the calling thread's Looper, so a null handler needs a caller
        // thread that has one.
        if (handler==null)
            handler = new Handler();

        final Handler h = handler;


        receiverScan = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {

                // A receiver left over from an earlier start unregisters itself and drops the
                // results.
                if (this != receiverScan){
                    try { context.getApplicationContext().unregisterReceiver(this); } catch (Exception e){}
                    return;
                }

                ScanResult  scanResult =
                        lookForFirstScanResultStartWith(wifiManager.getScanResults(), toBeLookedFor);

                if (scanResult!=null) {
                    onResult.run(scanResult);
                }


                // Asks for another scan 3000 ms after each result set. A scan still pending after
                // stop delivers results that no receiver here acts on.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).startScan();
                    }
                }, 3000);

            }
        };
        context.getApplicationContext() .registerReceiver(receiverScan, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));


        // When Wi-Fi is off, the enable request is posted first, and the first scan is posted 3000
        // ms after it.
        if (!wifiManager.isWifiEnabled()){

            h.post(new Runnable() {
                @Override
                public void run() {
                    wifiManager.setWifiEnabled(true);
                }
            });

            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wifiManager.startScan();
                }
            }, 3000);

        }
        else {
            h.post(new Runnable() {
                @Override
                public void run() {
                    wifiManager.startScan();
                }
            });
        }

        // seconds is turned into milliseconds, so 20 gives 20000. A later start replaces runStop,
        // so after start(10) and then start(30) five seconds later, only the second timer stops,
        // at 35 seconds.
        h.postDelayed(runStop = new Runnable() {
            @Override
            public void run() {
                if (this == runStop)
                    stop(context, true);
            }
        }, seconds*1000);
    }


    /**
     * Same flow as the single-prefix start. Matching also skips any SSID that contains
     * stopIfByBiggerDepthFound.
     */
    public void startForXsecondsLookingForPrefixes
            (int seconds, final List<String> toBeLookedFor, final String stopIfByBiggerDepthFound, final Context context,
             final ResultRunnable onResult, Runnable onStop, Handler handler)
    {
        this.onStop = onStop;

        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager==null) {
            stop(context, true);
            return;
        }

        if (handler==null)
            handler = new Handler();

        final Handler h = handler;


        receiverScan = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {

                // Unregisters through both the broadcast's context and the captured one. Failures
                // are ignored.
                if (this != receiverScan){
                    try { c.getApplicationContext().unregisterReceiver(this); } catch (Exception e){}
                    try { context.getApplicationContext().unregisterReceiver(this); } catch (Exception e){}
                    return;
                }

                List<ScanResult> wList = null;
                // Reads the results through the broadcast's context. If that throws or gives null,
                // it falls back to the WifiManager captured at start.
                try {
                    wList = ((WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getScanResults();
                } catch (Exception e){
                }
                ScanResult scanResult = lookForFirstScanResultStartWithAList
                        ( wList==null ? wifiManager.getScanResults() : wList,
                          toBeLookedFor, stopIfByBiggerDepthFound);

                if (scanResult!=null) {
                    onResult.run(scanResult);
                }


                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).startScan();
                    }
                }, 3000);

            }
        };
        context.getApplicationContext() .registerReceiver(receiverScan, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));


        if (!wifiManager.isWifiEnabled()){

            h.post(new Runnable() {
                @Override
                public void run() {
                    wifiManager.setWifiEnabled(true);
                }
            });

            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wifiManager.startScan();
                }
            }, 3000);

        }
        else {
            h.post(new Runnable() {
                @Override
                public void run() {
                    wifiManager.startScan();
                }
            });
        }

        h.postDelayed(runStop = new Runnable() {
            @Override
            public void run() {
                if (this == runStop)
                    stop(context, true);
            }
        }, seconds*1000);
    }



    /**
     * callStop false clears onStop without running it. Either way onStop runs at most once.
     */
    public void stop(Context context, boolean callStop)
    {
        // Unregister errors are ignored, and the field is cleared, so calling stop twice is
        // harmless.
        if (receiverScan!=null)
        {
            try { context.getApplicationContext().unregisterReceiver(receiverScan); } catch (Exception e){}
            receiverScan = null;
        }

        if (onStop != null){

            if (callStop)
                onStop.run();
            onStop = null;
        }
    }

    /**
     * Also true before any start, and during a scan that was started with a null onStop.
     */
    public boolean isStopped(){
        return onStop==null;
    }

    /**
     * Uses the last scan results without starting a scan. Returns the matching SSID after
     * WifiSupport.quote, or null.
     */
    public static String lookForFirstSsidNameStartWith(Context context, String toBeLookedFor)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return lookForFirstSsidNameStartWith(wifiManager.getScanResults(), toBeLookedFor);
    }


    public static String lookForFirstSsidNameStartWith(List<ScanResult> results, String toBeLookedFor)
    {
        ScanResult  scanResult = lookForFirstScanResultStartWith(results, toBeLookedFor);

        if (scanResult==null)
            return null;
        else
            return WifiSupport.quote(scanResult.SSID);
    }


    /**
     * Returns the first result in list order whose quoted SSID starts with the quoted prefix minus
     * its last character. For example, Cam quoted as "Cam" becomes "Cam, which matches "Camera1".
     * Returns null for a null or empty list, or when nothing matches.
     */
    public static ScanResult lookForFirstScanResultStartWith(List<ScanResult> results, String ssidStartWith)
    {

        if (results==null || results.isEmpty())
            return null;


        ssidStartWith = WifiSupport.quote(ssidStartWith);

        // drop the closing quote so the name works as a prefix
        int len =  ssidStartWith.length();
        ssidStartWith = ssidStartWith.substring(0, len-1);


        String scannedSsid;
        for (final ScanResult result : results) {
            scannedSsid = WifiSupport.quote(result.SSID);

            if( scannedSsid.startsWith(ssidStartWith) )
            {
                return result;
            }
        }
        return null;
    }


    /**
     * Scan order decides, not prefix order: the first result matching any prefix is returned. A
     * null stopIfByBiggerDepthFound turns the exclusion off.
     */
    public static ScanResult lookForFirstScanResultStartWithAList(List<ScanResult> results, List<String> ssidStartWithList, String stopIfByBiggerDepthFound)
    {

        if (results==null || results.isEmpty())
            return null;


        // Logs the exclusion string and the number of results on every call.
        Log.i("Wifi", "lookForFirstScanResultStartWithAList:  " + stopIfByBiggerDepthFound + " - " + results.size() );


        String wssid = null;
        for (final ScanResult result : results) {

            wssid = WifiSupport.quote(result.SSID);

            // The test is a substring search on the quoted SSID, so the excluded text may appear
            // anywhere in the name.
            if (stopIfByBiggerDepthFound!=null && wssid.contains(stopIfByBiggerDepthFound))
            {
                continue;
            }


            for (String ssidStartWith : ssidStartWithList) {

                // Each prefix is quoted and trimmed again for every result. Only the loop variable
                // changes, never the caller's list.
                ssidStartWith = WifiSupport.quote(ssidStartWith);

                int len = ssidStartWith.length();
                ssidStartWith = ssidStartWith.substring(0, len - 1);


                if (wssid.startsWith(ssidStartWith)) {
                    return result;
                }

            }
        }
        return null;
    }

    /**
     * Called with the matching ScanResult, passed as an Object.
     */
    public interface ResultRunnable {

        void run(Object result);

    }
}
