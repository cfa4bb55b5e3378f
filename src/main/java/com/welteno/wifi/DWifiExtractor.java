/*
 * Turns Android Wi-Fi manager state into DWifiInfo values: snapshots of the current connection at
 * three levels of strictness, a list of scan results, and the set of remembered SSIDs. Every SSID
 * goes through the same DWifiUtils.quoteNonHex normalisation, so values taken from connection
 * info, scan results and saved configurations can be compared with equals. In the scan path, the
 * current connection is read once and matched against each result to set its connected flag.
 */
package com.welteno.wifi;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DWifiExtractor {
    /**
     * Stricter than extractConnectedWithout0x00: an info is returned only when the supplicant
     * state is COMPLETED or the derived detailed state is CONNECTED, so a connection still in
     * progress gives null.
     */
    public static DWifiInfo extractSurelyConnectedWithout0x00(WifiManager wifiManager) {
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo == null) return null;
        String SSID = DWifiUtils.quoteNonHex(connectionInfo.getSSID());
        String BSSID = connectionInfo.getBSSID();
        // Rejection needs both values: the quoted SSID "0x" together with the all-zero BSSID.
        // Either one alone still passes.
        if (SSID.equals("\"0x\"") && BSSID.equals("00:00:00:00:00:00")) {
            return null;
        }
        SupplicantState supplicantState = connectionInfo.getSupplicantState();
        NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(supplicantState);
        Log.i("DWifi", "DWifiInfo:   " + SSID + "   " + BSSID + "   " + supplicantState +"   " + detailedState);
        // Either condition is enough. For example, COMPLETED is accepted even if
        // getDetailedStateOf maps it to something other than CONNECTED.
        if (supplicantState == SupplicantState.COMPLETED || detailedState == NetworkInfo.DetailedState.CONNECTED) {
            return new DWifiInfo(DWifiUtils.quoteNonHex(connectionInfo.getSSID()), connectionInfo.getBSSID(), connectionInfo.getHiddenSSID());
        }
        return null;
    }

    /**
     * Same rejection rule as above, but with no state check, so a network that is still
     * associating or authenticating is returned too.
     */
    public static DWifiInfo extractConnectedWithout0x00(WifiManager wifiManager) {
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo == null) return null;
        String SSID = DWifiUtils.quoteNonHex(connectionInfo.getSSID());
        String BSSID = connectionInfo.getBSSID();
        Log.i("DWifi", "DWifiInfo:   " + SSID + "   " + BSSID);
        if (SSID.equals("\"0x\"") && BSSID.equals("00:00:00:00:00:00")) {
            return null;
        }
        return new DWifiInfo(DWifiUtils.quoteNonHex(connectionInfo.getSSID()), connectionInfo.getBSSID(), connectionInfo.getHiddenSSID());
    }

    /**
     * Applies no filtering. It gives null only when getConnectionInfo itself returns null.
     */
    public static DWifiInfo extractConnected(WifiManager wifiManager) {
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null) {
            Log.i("DWifi", "DWifiInfo:   " + DWifiUtils.quoteNonHex(connectionInfo.getSSID()) + "   " + connectionInfo.getBSSID());
            return new DWifiInfo(DWifiUtils.quoteNonHex(connectionInfo.getSSID()), connectionInfo.getBSSID(), connectionInfo.getHiddenSSID());
        } else {
            return null;
        }
    }

    /**
     * One DWifiInfo per ScanResult, in the order the system returned them. When the connection
     * info fails DWifiUtils.isValid, both identifiers stay null and no entry is marked connected.
     */
    public static List<DWifiInfo> extractScanResult(WifiManager wifiManager) {
        List<DWifiInfo> list = new ArrayList<>();
        String connectedSSID = null;
        String connectedBSSID = null;
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (DWifiUtils.isValid(connectionInfo)) {
            connectedSSID = DWifiUtils.quoteNonHex(connectionInfo.getSSID());
            connectedBSSID = connectionInfo.getBSSID();
        }
        List<ScanResult> scanResults = wifiManager.getScanResults();
        for (int i = 0; i < scanResults.size(); i++) {
            ScanResult scanResult = scanResults.get(i);
            list.add(extractScanResult(scanResult, connectedSSID, connectedBSSID));
        }
        return list;
    }

    public static DWifiInfo extractScanResult(ScanResult wifi) {
        return extractScanResult(wifi, null, null);
    }

    /**
     * signal is WifiManager.calculateSignalLevel(level, 100), which maps the RSSI onto 0..99.
     * Security is read from the capabilities string, with WPA tested first. So
     * "[WPA2-PSK-CCMP][ESS]" becomes WPA, a string with only "WEP" becomes WEP, and anything else
     * becomes Public.
     */
    public static DWifiInfo extractScanResult(ScanResult wifi, String quotedSSID, String BSSID) {
        // SSID may be null
        String SSID = DWifiUtils.quoteNonHex(wifi.SSID);
        // Keeps DWifiInfo.ssid non-null, which the sorting comparisons depend on.
        if (SSID == null) SSID = "";
        int signalLevel = WifiManager.calculateSignalLevel(wifi.level, 100);
        DWifiInfo.Security security;
        if (wifi.capabilities.contains("WPA")) {
            security = DWifiInfo.Security.WPA;
        } else if (wifi.capabilities.contains("WEP")) {
            security = DWifiInfo.Security.WEP;
        } else {
            security = DWifiInfo.Security.Public;
        }
        // The SSID must match. The BSSID is checked only when one is given, so a null BSSID marks
        // every access point sharing that SSID as connected.
        boolean connected = (quotedSSID != null)
                && (quotedSSID.equals(SSID))
                && (BSSID == null || BSSID.equals(wifi.BSSID));
        return new DWifiInfo(SSID, wifi.BSSID, signalLevel, security, connected);
    }

    /**
     * Duplicates collapse, so several saved configurations with the same normalised SSID give one
     * entry.
     */
    public static HashSet<String> extractRememberedWifi(WifiManager wifiManager) {
        HashSet<String> set = new HashSet<>();
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // Null while Wi-Fi is off: nothing is remembered then.
        if (configuredNetworks == null) return set;
        for (int i = 0; i < configuredNetworks.size(); i++) {
            WifiConfiguration wifiConfiguration = configuredNetworks.get(i);
            set.add(DWifiUtils.quoteNonHex(wifiConfiguration.SSID));
        }
        return set;
    }
}
