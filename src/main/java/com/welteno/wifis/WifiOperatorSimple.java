/*
 * Manages saved Wi-Fi configurations and connection attempts through WifiManager. It removes
 * configurations by SSID prefix, adds an open network, reconnects to a saved network through a
 * connect method found by reflection, and waits for a connection with a broadcast receiver. Names
 * are compared after WifiSupport.unquote, so quoted and bare SSIDs match alike. The static
 * connectingReceiver holds the one current wait. A new wait releases the previous one, and a
 * receiver that is no longer current unregisters itself on its next broadcast. On success the
 * receiver releases itself and posts the caller's runnable one second later.
 */
package com.welteno.wifis;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

@SuppressLint("MissingPermission")
public class WifiOperatorSimple {

    private static final String TAG = "Wifi";
    /**
     * Only this instance acts on broadcasts. An older receiver compares itself with this field and
     * unregisters when they differ.
     */
    private static BroadcastReceiver connectingReceiver;

    public static boolean enable(WifiManager wm) {
        // start wifi
        return wm.setWifiEnabled(true);
    }

    public static boolean disconnect(WifiManager wm) {
        return wm.disconnect();
    }


    /**
     * Returns the number removed when every removal succeeds. If any removal fails, it returns
     * minus the number of failures. For example, three matches with one failure return -1, and the
     * two successes are not reported. Returns 0 when the list is null or empty, or when nothing
     * matches.
     */
    public static int removeConfigsWhereSsidStartWith(String ssidStartWith, WifiManager wm) {

        List<WifiConfiguration> list = wm.getConfiguredNetworks();
        if (list != null && !list.isEmpty()) {

            String xssid;

            int removeCount = 0;
            int errorCount = 0;


            // Unquoting the prefix lets callers pass it quoted or bare. If it unquotes to an empty
            // string, it matches every configuration.
            ssidStartWith = WifiSupport.unquote(ssidStartWith);


            for (WifiConfiguration c : list) {

                xssid = WifiSupport.unquote(c.SSID);
                if (xssid != null && xssid.startsWith(ssidStartWith)) {
                    boolean result = wm.removeNetwork(c.networkId);
                    if (result)
                        removeCount++;
                    else {
                        errorCount++;
                        Log.w(TAG, "WifiOperatorSimple.removeConfigsWhereSsidStartWith:   " + c.SSID + "   failed");
                    }
                }
            }

            // The configuration is saved only if at least one removal succeeded.
            if (removeCount > 0)
                wm.saveConfiguration();

            if (errorCount == 0)
                return removeCount;
            else
                return -errorCount;
        } else return 0;
    }

    /**
     * Same return rule as the single-prefix version, with each configuration tested against the
     * prefixes in list order.
     */
    public static int removeConfigsWhereSsidStartWith(List<String> ssidStartWithList, WifiManager wm) {

        List<WifiConfiguration> list = wm.getConfiguredNetworks();
        if (list != null && !list.isEmpty()) {

            String xssid;

            int removeCount = 0;
            int errorCount = 0;


            for (WifiConfiguration c : list) {

                // A configuration matching several prefixes is removed once, for the first.
                for (String ssidStartWith : ssidStartWithList) {

                    // Unquoting reassigns only the loop variable, so the caller's list is left
                    // unchanged.
                    ssidStartWith = WifiSupport.unquote(ssidStartWith);

                    xssid = WifiSupport.unquote(c.SSID);
                    if (xssid != null && xssid.startsWith(ssidStartWith)) {
                        boolean result = wm.removeNetwork(c.networkId);
                        if (result)
                            removeCount++;
                        else {
                            errorCount++;
                            Log.w(TAG, "WifiOperatorSimple.removeConfigsWhereSsidStartWith:   " + c.SSID + "   failed");
                        }
                        break;
                    }
                }

            }

            if (removeCount > 0)
                wm.saveConfiguration();

            if (errorCount == 0)
                return removeCount;
            else
                return -errorCount;
        } else return 0;
    }


    /**
     * Saves the configuration whether or not the add worked. Returns true when addNetwork gives a
     * non-negative id.
     */
    public static boolean addNewConfig(String ssid, WifiManager wm)
    {

        int sunUpdate = wm.addNetwork(WifiUtils.newNetworkUnEncrypted(ssid, false));
        wm.saveConfiguration();

        return sunUpdate >=0;

    }


    public static void reconnect(WifiManager wm) {
        wm.reconnect();
    }

    /**
     * Picks the first saved configuration whose unquoted SSID equals the unquoted ssid. Returns
     * its id only when the reflective connect was invoked. Otherwise it falls back to plain
     * reconnect and returns -1, for example when no match leaves netId at -1 and conf null.
     */
    public static int reconnect(String ssid, WifiManager wm) {

        List<WifiConfiguration> list = wm.getConfiguredNetworks();
        if (list != null && !list.isEmpty()) {

            String configSsid ;

            WifiConfiguration conf = null;

            ssid = WifiSupport.unquote(ssid);


            int netId = -1;




            for (WifiConfiguration i : list) {

                configSsid = WifiSupport.unquote(i.SSID);
                if (configSsid != null && configSsid.equals(ssid)) {

                    netId = i.networkId;
                    conf = i;

                    break;
                }
            }

            Log.i(TAG, "reconnect:   begin");


            if(callHiddenConnect(wm, netId, conf))
            {
                Log.i(TAG, "callHiddenConnect:  tada");
                return netId;
            }

            Log.i(TAG, "reconnect: ");
            wm.reconnect();

            return -1;

        } else {
            Log.d(TAG, "reconnect:   list.isEmpty");
            wm.reconnect();
            return -1;
        }
    }

    // Listener for the hidden connect calls; only logs the callbacks
    static class LoggingInvocationHandler implements InvocationHandler {

        /**
         * Logs the callback name and its first argument, if there is one, at error level. Returns
         * null for every call.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

            String methodName = method.getName();

            if (args != null && args.length >= 1)
                Log.e(TAG, "invoke:  " + methodName + "   " + args[0]);
            else
                Log.e(TAG, "invoke:  " + methodName + "   ");

            return null;
        }

    }

    // Calls the hidden WifiManager.connect(int / WifiConfiguration, listener) through reflection
    private static boolean callHiddenConnect(WifiManager wm, int netId, WifiConfiguration conf)  {

        // Any failure here is logged and turned into false: a missing method, a proxy or argument
        // error, or an exception from the invoked method.
        try {

            Method[] allMethods = wm.getClass().getMethods();

            Object proxyOnLogger = null;

            Method connectById=null, connectByConfig=null;
            Class<?> listener = null;
            // Every public method named connect is sorted by its first parameter type, and the
            // last of each kind wins. The listener type is taken from the second parameter. A
            // connect method with fewer than two parameters throws here and ends in false.
            for (Method m:allMethods){
                if (m.getName().equals("connect")){
                    m.setAccessible(true);
                    Class<?>[] types = m.getParameterTypes();
                    if (types[0] == WifiConfiguration.class){
                        connectByConfig = m;
                    }else{
                        connectById = m;
                    }
                    listener = types[1];
                }
            }

            // If the proxy cannot be built, proxyOnLogger stays null and connect is still invoked
            // with a null listener. With no connect method found, listener is null and this step
            // fails first.
            try {

                proxyOnLogger = Proxy.newProxyInstance(listener.getClassLoader(),
                        new Class[] { listener },
                        new LoggingInvocationHandler());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (connectById != null || connectByConfig != null) {
                // The id form is preferred whenever netId is non-negative. The config form is used
                // only otherwise. If neither fits, for example only the id form exists and netId
                // is -1, the method ends in false.
                if (connectById!=null && netId >= 0) {
                    Log.d(TAG, "Method 'connect(int)' found");
                    connectById.invoke(wm, netId, proxyOnLogger);
                    // True means the call returned without throwing, not that a connection was
                    // made.
                    return true;
                } else if (connectByConfig!=null && conf!=null){
                    Log.d(TAG, "Method 'connect(WifiConfiguration)' found");
                    connectByConfig.invoke(wm, conf, proxyOnLogger);
                    return true;
                }
            } else {
                throw new Exception("Method 'connect' not found");
            }
        } catch (Exception e) {
            Log.e(TAG, "callHiddenConnect: ", e );
        }
        return false;
    }


    /**
     * Exceptions are ignored, so releasing a receiver that is not registered, or releasing it
     * twice, has no effect.
     */
    private static void releaseReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }


    /**
     * Starts a new wait, replacing any earlier one. post receives the filled WifiSupport in its ws
     * field before it runs.
     */
    public static void doWaitUntilConnected(final Context context, final String toConnect, final Handler handler, final WifiSupport.PostConnectedRunnable post) {


        if (connectingReceiver != null) {
            releaseReceiver(context, connectingReceiver);
            connectingReceiver = null;
        }


        connectingReceiver = new BroadcastReceiver() {


            // Each receiver has its own WifiSupport, whose wssid and wip are refreshed from every
            // broadcast.
            WifiSupport ws = new WifiSupport();
            // Once set, this stays true for this receiver. It lets a later connection count even
            // when its SSID differs from toConnect.
            boolean disconnectedOrConnectingOnce = false;

            @Override
            public void onReceive(Context context, Intent intent) {


                try {


                    if (this == connectingReceiver) {


                        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        // A broadcast without network info, or a null wip below, throws. The
                        // exception is absorbed by the empty catch at the end, and the broadcast
                        // is ignored.
                        NetworkInfo.DetailedState state = info.getDetailedState();

                        ws.extractWifiInfoReturnConnected(context, state);

                        Log.d(TAG, "doWaitUntilConnected.onReceive:   " + ws.wssid + " - " + toConnect + "     ip: " + ws.wip);

                        if( ( "DISCONNECTED".equals(ws.wip)) || ("CONNECTING".equals(ws.wip)) )
                            disconnectedOrConnectingOnce = true;

                        if (ws.wip.split("\\.").length > 3 &&
                            ws.wssid != null) {


                            if ( disconnectedOrConnectingOnce || WifiSupport.quote(ws.wssid).equals(WifiSupport.quote(toConnect)) ) {

                                // this and connectingReceiver are the same object here, so the
                                // second release has no effect.
                                releaseReceiver(context, this);
                                releaseReceiver(context, connectingReceiver);
                                connectingReceiver = null;
                                post.ws = ws;

                                // post runs on the caller's handler 1000 ms after the connection
                                // is seen.
                                handler.postDelayed(post, 1000);
                            }
                        }

                    }else
                    {
                        // A stale receiver from an earlier wait unregisters itself and does
                        // nothing else.
                        releaseReceiver(context, this);
                    }

                } catch (Exception e) {
                }
            }
        };

        IntentFilter filterc = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(connectingReceiver, filterc);

    }

}
