/*
 * Join target: the SSID normalised by quoteNonHex, plus a BSSID that becomes null when given null
 * or empty, meaning no particular access point.
 */
package com.welteno.wifi;

public class DWifiJoiningRequest {
    public final String targetBSSID;
    public final String targetSSID;

    public DWifiJoiningRequest(String SSID, String BSSID) {
        targetSSID = DWifiUtils.quoteNonHex(SSID);
        if (BSSID == null || BSSID.length() <= 0) {
            targetBSSID = null;
        } else{
            targetBSSID = BSSID;
        }
    }
}
