/*
 * Reads the current Wi-Fi state from WifiManager into five public display strings, and offers
 * broadcast-driven waiters for connection and for disconnection. extractWifiInfoReturnConnected
 * fills wssid, wbssid, wsignal, wip and wsnet in steps. It stops at the first missing piece and
 * leaves placeholder text in the rest. The private int2ip, toInetAddress and prefix-length helpers
 * turn Android's integer addresses into dotted strings. WaitForConnect registers a network-state
 * receiver and runs a fresh extraction on each broadcast; once the target SSID has an address, it
 * posts a PostConnectedRunnable carrying that WifiSupport. quote and unquote normalize SSIDs so
 * quoted and bare forms compare equal.
 */
package com.welteno.wifis;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.List;

public class WifiSupport {
    /**
     * Wall-clock time in ms of the last startRoaming call that reached a handle; 0 means there has
     * been none yet.
     */
    private long lastRoaming = 0;

    private RoamingHandle roamingHandle;

    public boolean isRoaming() {
        // True for 15800 ms after lastRoaming is stamped; while lastRoaming is still 0 the
        // difference is the whole epoch time, so this is false.
        return System.currentTimeMillis() - lastRoaming < 15800L;
    }

    public void startRoaming(Context context, Handler handler) {
        if (roamingHandle != null) {
            // The time is stamped before the callback runs, so isRoaming already reads true inside
            // it; with no handle set, nothing happens and the time is not stamped.
            lastRoaming = System.currentTimeMillis();
            roamingHandle.newSwitchOffOn(context, handler);
        }
    }

    /**
     * Callback that receives the context and handler passed to startRoaming.
     */
    interface RoamingHandle {
        void newSwitchOffOn(Context context, Handler handler);
    }

    /**
     * Display strings filled by extractWifiInfoReturnConnected; "_" marks a value that is not
     * available, while "NULL", "REFRESH", "null" or a DetailedState name show where the lookup
     * stopped.
     */
    public String wbssid;
    public String wssid;
    public String wsignal;
    public String wsnet;
    public String wip;

    /**
     * Set from isWifiEnabled on each extraction that gets a manager; left unchanged when the
     * manager is null.
     */
    public boolean isEnabled = false;

    public boolean extractWifiInfoReturnConnected(Context context, NetworkInfo.DetailedState state) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return extractWifiInfoReturnConnected(manager, state);
    }

    /**
     * Returns true only when Wi-Fi is on, connection info exists, the SSID is non-null and does
     * not start with "0x", and the IP is non-zero; each earlier exit writes placeholders and
     * returns false. A given state supplies readable status text in place of the SSID or IP;
     * otherwise it is derived from the supplicant state once connection info exists.
     */
    public boolean extractWifiInfoReturnConnected(WifiManager manager, NetworkInfo.DetailedState state) {
        if (manager == null) {
            wbssid = "NULL";
            wssid = "NULL";
            wsignal = "_";
            wsnet = "_";
            wip = "_";
            return false;
        }
        isEnabled = manager.isWifiEnabled();

        if (!isEnabled) {
            wbssid = "REFRESH";
            wssid = "REFRESH";
            wsignal = "_";
            wsnet = "_";
            wip = "_";
            return false;
        }

        WifiInfo wifi = manager.getConnectionInfo();
        // With state null, wssid keeps whatever an earlier call left in it.
        if (wifi == null) {
            if (state != null) {
                wssid = state.name();
            }
            wsignal = "_";
            wsnet = "_";
            wip = "_";
            wbssid = "_";
            return false;
        } else {
            wssid = wifi.getSSID();
            wbssid = wifi.getBSSID();
            // calculateSignalLevel maps the RSSI onto 0..99 here, so the text reads like "73 /
            // 100".
            wsignal = WifiManager.calculateSignalLevel(wifi.getRssi(), 100) + " / 100";
        }

//             / 显示wifi连接的 接入点名称 / 信号强度
        if (wssid == null) {
            if (state != null) {
                wssid = state.name();
            }
            wbssid = "null";
            wsignal = "_";
            wsnet = "_";
            wip = "_";
            return false;
        }
        // The prefix test runs on the value as getSSID returned it; a match is replaced by the
        // state name, and wsignal keeps the level just computed.
        if (wssid.startsWith("0x")) {
            if (state == null) state = WifiInfo.getDetailedStateOf(wifi.getSupplicantState());
            if (state != null)
                wssid = state.name();
            else
                wssid = "_";

            wbssid = "_";
            wsnet = "_";
            wip = "_";
            return false;
        }
//            / 显示 wifi IP


        int iip = wifi.getIpAddress();
        // A zero address means no IP yet, so wip shows the state name instead and the subnet is
        // not looked up.
        if (iip == 0) {
            if (state == null) state = WifiInfo.getDetailedStateOf(wifi.getSupplicantState());
            if (state != null)
                wip = state.name();
            else
                wip = "_";

            wsnet = "_";
            return false;
        } else {
            wip = int2ip(iip);
        }


//             / 显示 wifi MASK

        DhcpInfo dhcp = manager.getDhcpInfo();
        if (dhcp == null) {
            wsnet = "_";
        } else {
            if (dhcp.netmask == 0) {
                wsnet = "0.0.0.0";
                try {
                    String hostIP;
                    NetworkInterface ni = NetworkInterface.getByInetAddress(toInetAddress(dhcp.ipAddress));
                    List<InterfaceAddress> ias = ni.getInterfaceAddresses();
                    for (InterfaceAddress ia : ias) {
                        hostIP = ia.getAddress().toString();
                        while (hostIP.contains("/")) {
                            hostIP = hostIP.substring(hostIP.indexOf("/") + 1);
                        }
                        if (hostIP.equals(wip)) {
                            // Common prefix lengths are spelled out; any other length goes through
                            // toStringFromNetworkPrefixLength.
                            switch (ia.getNetworkPrefixLength()) {
                                case 8:
                                    wsnet = "255.0.0.0";
                                    break;
                                case 16:
                                    wsnet = "255.255.0.0";
                                    break;
                                case 24:
                                    wsnet = "255.255.255.0";
                                    break;
                                default:
                                    wsnet = toStringFromNetworkPrefixLength(ia.getNetworkPrefixLength());
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // do nothing
                }
            } else {
                // The netmask uses the same low-byte-first order as the IP, so 0x00FFFFFF gives
                // 255.255.255.0.
                wsnet = int2ip(dhcp.netmask);
            }
        }

        return true;
    }


    /**
     * Reads the lowest byte as the first octet: 0x0101A8C0 gives 192.168.1.1. Masking each shifted
     * value with 0xFF drops the sign bits of a negative int.
     */
    @SuppressLint("DefaultLocale")
    private static String int2ip(int ipInt) {
        return String.format("%d.%d.%d.%d", ipInt & 0xFF, (ipInt >> 8) & 0xFF,
                (ipInt >> 16) & 0xFF, (ipInt >> 24) & 0xFF);
    }

    private static byte[] toIPByteArray(int ip) {
        // Uses the same low-byte-first order as int2ip, so the bytes match the dotted string.
        return new byte[]{(byte) ip, (byte) (ip >>> 8), (byte) (ip >>> 16), (byte) (ip >>> 24)};
    }

    private static InetAddress toInetAddress(int addr) {
        // Returns null if getByAddress throws; four bytes are always passed, so its length rule is
        // met.
        try {
            return InetAddress.getByAddress(toIPByteArray(addr));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a dotted mask from a prefix length: 20 gives -1 << 12 = 0xFFFFF000, hence
     * 255.255.240.0. The cast to byte followed by & 0xFF turns the top octet back into 255; the
     * arithmetic shift sign-extends it to -1.
     */
    private static String toStringFromNetworkPrefixLength(short length) {
        // Leftmost "length" bits on
        int maskBit = -1 << (32 - length);

        int octet1 = (int) ((maskBit & 0xFF000000) >> 24);
        octet1 = (byte) octet1 & 0xFF;

        int octet2 = (int) ((maskBit & 0x00FF0000) >> 16);
        octet2 = (byte) octet2 & 0xFF;

        int octet3 = (int) ((maskBit & 0x0000FF00) >> 8);
        octet3 = (byte) octet3 & 0xFF;

        int octet4 = (int) (maskBit & 0x000000FF);
        octet4 = (byte) octet4 & 0xFF;

        return octet1 + "." + octet2 + "." + octet3 + "." + octet4;
    }


    public static boolean isWifiEnabled(Context context) {

        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager.isWifiEnabled();

    }

    public static String getConnectedSsidOrNull(Context context) {

        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return getConnectedSsidOrNull(manager);

    }

    /**
     * Returns null when the manager is missing, Wi-Fi is off, or there is no usable SSID;
     * otherwise it returns the SSID in double quotes. Both bare Home and quoted "Home" come back
     * as "Home" with quotes. Here the "0x" test runs after unquote.
     */
    public static String getConnectedSsidOrNull(WifiManager manager) {

        if (manager == null) return null;
        if (!manager.isWifiEnabled()) return null;

        WifiInfo wifiInfo = manager.getConnectionInfo();
        if (wifiInfo == null) return null;
        String ssid = wifiInfo.getSSID();
        if (ssid == null) return null;
        if (unquote(ssid).startsWith("0x")) {
            return null;
        }
        return quote(ssid);

    }

    /**
     * Wraps the value in double quotes unless it already starts and ends with one; null or empty
     * becomes a pair of quotes. A lone quote character is returned unchanged, because it both
     * starts and ends with a quote.
     */
    public static String quote(String src) {
        if (src != null && src.length() > 0) {
            if (!(src.startsWith("\"") && src.endsWith("\""))) {
                return "\"" + src + "\"";
            }
        } else {
            src = "\"\"";
        }
        return src;
    }

    public static String unquote(String src) {
        // Strips one pair of outer quotes only when more than two characters are present, so a
        // bare pair of quotes and null are returned as given.
        if (src != null && src.length() > 2) {
            if (src.startsWith("\"") && src.endsWith("\"")) {
                return src.substring(1, src.length() - 1);
            }
        }
        return src;
    }

    /**
     * Waits for a connection to target; start begins the wait and release ends it.
     */
    public static class WaitForConnect {
        private BroadcastReceiver connectingReceiver;
        private Context context;
        private Handler handler;
        private PostConnectedRunnable post;
        private String target;

        public void start(@NonNull Context context, @NonNull String target, @NonNull PostConnectedRunnable post, @Nullable Handler handler) {

            this.context = context.getApplicationContext();
            // Without a handler, new Handler() binds to the calling thread's looper, which must
            // exist on that thread.
            this.handler = handler == null ? new Handler() : handler;
            this.target = target;
            this.post = post;

            doListen();
        }

        private void doListen() {

            // Only one receiver stays registered, so calling start again replaces the earlier
            // wait.
            if (connectingReceiver != null)
                releaseReceiver();

            if (context == null || post == null || target == null) return;

            connectingReceiver = new BroadcastReceiver() {

                // One WifiSupport per receiver, reused across broadcasts and handed to post on a
                // match.
                WifiSupport ws = new WifiSupport();

                @Override
                public void onReceive(Context context, Intent intent) {

                    BroadcastReceiver this2 = connectingReceiver;
                    try {
                        // A receiver that no longer matches connectingReceiver was replaced or
                        // released, so it unregisters itself instead of acting.
                        if (this == this2) {

                            NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                            // Any exception, such as a broadcast without the network info extra,
                            // is swallowed by the catch below, and the receiver stays registered.
                            ws.extractWifiInfoReturnConnected(context, netInfo.getDetailedState());

                            // More than three dot-separated parts means wip holds an address
                            // rather than "_" or a state name; both SSIDs are quoted first so bare
                            // and quoted forms compare equal.
                            if (ws.wip.split("\\.").length > 3 && ws.wssid != null &&
                                    quote(ws.wssid).equals(quote(target))) {

                                // Unregistered before posting, so later broadcasts cannot post a
                                // second time.
                                releaseReceiver();

                                post.ws = ws;

                                // Runs on the handler one second later, with post.ws already set.
                                handler.postDelayed(post, 1000);
                            }

                        } else {
                            releaseReceiver(this);
                        }
                    } catch (Exception ignored) {
                    }
                }
            };
            context.registerReceiver(connectingReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }

        private void releaseReceiver() {
            releaseReceiver(connectingReceiver);
            connectingReceiver = null;
        }

        private void releaseReceiver(BroadcastReceiver receiver) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }

        }

        /**
         * Calling start after release sets up a fresh wait, since start reassigns every field.
         */
        public void release() {
            releaseReceiver();
            // A match already posted is called off too.
            if (handler != null) handler.removeCallbacks(post);
            context = null;
            handler = null;
            post = null;
        }
    }

    public abstract static class PostConnectedRunnable implements Runnable {
        /**
         * Assigned by WaitForConnect just before the post, so onConnected receives the WifiSupport
         * that matched.
         */
        public WifiSupport ws;

        @Override
        public void run() {
            onConnected(ws);
        }

        public abstract void onConnected(WifiSupport ws);
    }


    /**
     * Runs post one second after the first network-state broadcast that shows Wi-Fi not connected,
     * so the sticky broadcast of a connection still up is passed over.
     */
    public static class WaitForDisconnect {
        private BroadcastReceiver connectingReceiver;
        private Context context;
        private Handler handler;
        private Runnable post;

        /**
         * The handler default and the use of the application context follow WaitForConnect.start.
         */
        public void start(@NonNull Context context, @NonNull Runnable post, @Nullable Handler handler) {

            this.context = context.getApplicationContext();
            this.handler = handler == null ? new Handler() : handler;
            this.post = post;

            doListen();
        }

        /**
         * As in WaitForConnect, an earlier receiver is released first, so only one is live.
         */
        private void doListen() {
            if (connectingReceiver != null)
                releaseReceiver();

            if (context == null || post == null) return;

            connectingReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    BroadcastReceiver this2 = connectingReceiver;
                    try {
                        // A stale receiver unregisters itself, as in WaitForConnect.
                        if (this == this2) {

                            NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                            // Any broadcast whose NetworkInfo is not connected triggers the post,
                            // connecting states included; a missing extra throws and is ignored.
                            if (!netInfo.isConnected()) {
                                // Releasing before posting means post runs at most once per start.
                                releaseReceiver();
                                handler.postDelayed(post, 1000);
                            }

                        } else {
                            releaseReceiver(this);
                        }
                    } catch (Exception ignored) {
                    }
                }
            };
            context.registerReceiver(connectingReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }


        /**
         * Unlike WaitForConnect.release, this does not remove a post already queued, so that post
         * still runs.
         */
        public void release() {
            releaseReceiver();
            context = null;
            handler = null;
            post = null;
        }

        private void releaseReceiver() {
            releaseReceiver(connectingReceiver);
            connectingReceiver = null;
        }

        private void releaseReceiver(BroadcastReceiver receiver) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
        }
    }


}
