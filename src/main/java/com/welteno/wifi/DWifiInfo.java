/*
 * Mutable holder for one Wi-Fi network, used for connection snapshots, scan entries and join
 * credentials. Each constructor fills a different subset of fields and leaves the rest at their
 * defaults: bssid "", signal 0, Security.Unknown, password "", username null.
 */
package com.welteno.wifi;

import android.support.annotation.NonNull;

public class DWifiInfo {
    @NonNull
    public String ssid = "";   // non-null, for sorting

    /**
     * Constructors can overwrite the "" default with null when the caller passes null.
     */
    public String bssid = "";
    /**
     * Set only by the scan constructor (0..99). Every other instance keeps 0, so a scanning filter
     * with threshold 0 drops it, because that test is strictly greater-than.
     */
    public int signal;
    public boolean hidden = false;
    public boolean connected = false;
    /**
     * Scan-built entries replace this with Public, WEP or WPA; the other constructors leave
     * Unknown.
     */
    public DWifiInfo.Security security = DWifiInfo.Security.Unknown;

    public String password = "";
    public String enterpriseUsername = null;

    public int eapMethod;

    public DWifiInfo(@NonNull String ssid, String bssid, boolean hidden) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.hidden = hidden;
    }

    public DWifiInfo(@NonNull String ssid, String password, String enterpriseUsername, boolean hidden) {
        this.ssid = ssid;
        this.password = password;
        this.enterpriseUsername = enterpriseUsername;
        this.hidden = hidden;
    }

    /**
     * Used by DWifiExtractor for each scan result.
     */
    public DWifiInfo(@NonNull String ssid, String bssid, int signal, DWifiInfo.Security security, boolean connected) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.signal = signal;
        this.security = security;
        this.connected = connected;
    }

    public DWifiInfo(@NonNull String ssid, String password, String enterpriseUsername, int eapMethod) {
        this.ssid = ssid;
        this.password = password;
        this.enterpriseUsername = enterpriseUsername;
        this.eapMethod = eapMethod;
    }

    public enum Security {
        Public, WEP, WPA, Unknown
    }

    @NonNull
    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public String getPassword() {
        return password;
    }

    public int getSignal() {
        return signal;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isConnected() {
        return connected;
    }
}
