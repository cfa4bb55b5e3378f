/*
 * Checks Wi-Fi SSID/BSSID pairs, builds WifiConfiguration objects for WPA, WEP and open networks,
 * and adds or selects saved networks through WifiManager. Each add method builds its configuration
 * from newNetworkCommon plus its own security settings. It then calls updateNetwork, which removes
 * saved configurations with the same SSID before adding the new one and saving. updateAndSelect
 * works on networks already saved: it pins one to a BSSID, disables the others, enables it and
 * reconnects. SSIDs and keys go through quoteNonHex, which leaves hex strings of an allowed length
 * bare and quotes everything else.
 */
package com.welteno.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.List;
import java.util.regex.Pattern;

public class DWifiUtils {

    /**
     * True only for the all-zero BSSID with an SSID other than the literal 0x, bare or quoted. Any
     * such pair also takes the true branch of isValid's all-zero check.
     */
    public static boolean isDM98Failure(@NonNull DWifiInfo dwi) {
        return dwi.getBssid().equals("00:00:00:00:00:00") && !dwi.getSsid().equals("0x") && !dwi.getSsid().equals("\"0x\"");
    }

    /**
     * Core check behind the two public overloads. A null or empty SSID or BSSID is rejected before
     * anything else is looked at.
     */
    static boolean isValid(String ssid, String bssid) {
        // Logs both values at warning level on every call, including rejected ones.
        Log.w("DWifiUtils", "isValid:   " + ssid + "   " + bssid);

        if (ssid == null || ssid.length() <= 0 || bssid == null || bssid.length() <= 0)
            return false;
        else {
            // Worked cases: ("0x", all-zero) gives false, ("\"Home\"", all-zero) gives true, and
            // any other non-empty BSSID gives true whatever the SSID is.
            if (bssid.equals("00:00:00:00:00:00")) {
                return !(ssid.equals("0x") || ssid.equals("\"0x\""));
            } else
                return true;
        }
    }

    /**
     * A null object gives false without reading its fields.
     */
    public static boolean isValid(DWifiInfo dwifi) {
        return dwifi != null && isValid(dwifi.getSsid(), dwifi.getBssid());
    }

    /**
     * Same rule as the DWifiInfo overload, fed from the platform's WifiInfo.
     */
    public static boolean isValid(WifiInfo wi) {
        return wi != null && isValid(wi.getSSID(), wi.getBSSID());
    }

    /**
     * Compares ssid exactly with the stored conf.SSID, so the caller must pass it in the same
     * form, quoted or bare. Returns -1 when no saved configuration matches; otherwise returns the
     * id handed to enableNetwork.
     */
    public static int updateAndSelect(WifiManager wm, String ssid, String bssid) {

        String xssid;
        String xbssid;


        // Disconnects first. Every path afterwards calls reconnect, including the early -1 return.
        wm.disconnect();


        WifiConfiguration bestwifiConfig = null;

        List<WifiConfiguration> configs = wm.getConfiguredNetworks();


        Integer bestNetId = null;
        // Starts at 0. If the second pass keeps no configuration, for example because the re-read
        // list is null, network 0 is enabled and 0 is returned.
        Integer currentNetId = 0;
        // What the chosen configuration's BSSID is set to below.
        String pinned = (bssid != null && bssid.length() > 0) ? bssid : "any";

        // Only the first configuration whose SSID matches is pinned here. Later duplicates are
        // handled in the second pass.
        if (configs != null)
            for (WifiConfiguration conf : configs) {
                xssid = conf.SSID;
                if (xssid != null) {
                    if (xssid.equals(ssid)) {
                        bestNetId = conf.networkId;
                        bestwifiConfig = conf;
                        break;
                    }
                }
            }


        // Without a saved configuration for the SSID nothing is selected: the others stay as
        // they are, and -1 is returned.
        if (bestNetId == null) {
            wm.reconnect();
            return -1;
        }

        if (bestNetId != null) {
            if (bssid != null && bssid.length() > 0) {
                bestwifiConfig.BSSID = bssid;

                // updateNetwork returns the network id, or -1 on failure. The configuration is
                // saved only on success. After a failure the stored BSSID stays unchanged, so the
                // second pass keeps that entry only if its stored BSSID is null or already equals
                // pinned.
                int updateResult = wm.updateNetwork(bestwifiConfig);
                if (updateResult >= 0)
                    wm.saveConfiguration();
            } else {
                bestwifiConfig.BSSID = "any";

                int updateResult1 = wm.updateNetwork(bestwifiConfig);
                if (updateResult1 >= 0)
                    wm.saveConfiguration();
            }
        }


        // Re-read so the second pass compares BSSIDs as WifiManager now stores them, not as they
        // are held in the local object.
        configs = wm.getConfiguredNetworks();

        if (configs != null)
            for (WifiConfiguration conf : configs) {
                xssid = conf.SSID;
                xbssid = conf.BSSID;

                // Keeps the configuration whose BSSID is null or the one set above and disables
                // every other one. This includes same-SSID duplicates pinned to another BSSID. If
                // several qualify, the last one wins.
                if (xssid != null && xssid.equals(ssid))
                    if (xbssid == null)
                        currentNetId = conf.networkId;
                    else if (xbssid.equals(pinned))
                        currentNetId = conf.networkId;
                    else
                        wm.disableNetwork(conf.networkId);
                else
                    wm.disableNetwork(conf.networkId);

            }

        // With the second argument true, WifiManager also disables every other network while
        // enabling this one.
        wm.enableNetwork(currentNetId, true);
        wm.reconnect();

        return currentNetId;
    }

    /**
     * The password stays bare only when it is exactly 64 hex digits. For example, secret123 is
     * stored as "secret123". Both WPA and RSN protocols, PSK and EAP key management, and TKIP and
     * CCMP ciphers are allowed.
     */
    public static WifiConfiguration newNetworkWPA(DWifiInfo dwiTarget) {

        WifiConfiguration wc = newNetworkCommon(dwiTarget);


        // For WPA
        wc.preSharedKey = quoteNonHex(dwiTarget.getPassword(), 64);
        wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

        return wc;
    }

    /**
     * The add result from updateNetwork is not returned, so the returned configuration does not
     * show whether the add succeeded.
     */
    public static WifiConfiguration addNetworkWPA(WifiManager wm, DWifiInfo dwiTarget) {

        WifiConfiguration wc = newNetworkWPA(dwiTarget);

        updateNetwork(wm, wc);

        return wc;
    }


    /**
     * The WEP key stays bare only at 10, 26 or 58 hex digits. For example, abcde is all hex but
     * has length 5, so it becomes "abcde". It is written to slot 0, which wepTxKeyIndex selects.
     */
    public static WifiConfiguration newNetworkWEP(DWifiInfo dwiTarget) {

        WifiConfiguration wc = newNetworkCommon(dwiTarget);

        // For WEP
        wc.wepKeys[0] = quoteNonHex(dwiTarget.getPassword(), 10, 26, 58);
        wc.wepTxKeyIndex = 0;
        wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

        return wc;
    }

    public static WifiConfiguration addNetworkWEP(WifiManager wm, DWifiInfo dwiTarget) {

        WifiConfiguration wc = newNetworkWEP(dwiTarget);

        updateNetwork(wm, wc);

        return wc;
    }


    /**
     * Only key management NONE is set on top of the common fields.
     */
    public static WifiConfiguration newNetworkUnEncrypted(DWifiInfo dwiTarget) {

        WifiConfiguration wc = newNetworkCommon(dwiTarget);

        // For no-security
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        return wc;
    }


    public static WifiConfiguration addNetworkUnEncrypted(WifiManager wm, DWifiInfo dwiTarget) {

        WifiConfiguration wc = newNetworkUnEncrypted(dwiTarget);

        updateNetwork(wm, wc);

        return wc;
    }


    /**
     * Clears every allowed-set so each builder starts empty and only its own bits are set. The
     * SSID is passed with no allowed lengths, so an all-hex name such as CAFE stays bare while
     * Home becomes "Home". A null or empty SSID becomes null.
     */
    private static WifiConfiguration newNetworkCommon(DWifiInfo dwiTarget) {
        WifiConfiguration wc = new WifiConfiguration();
        wc.allowedAuthAlgorithms.clear();
        wc.allowedGroupCiphers.clear();
        wc.allowedKeyManagement.clear();
        wc.allowedPairwiseCiphers.clear();
        wc.allowedProtocols.clear();

        wc.SSID = quoteNonHex(dwiTarget.getSsid());
        wc.hiddenSSID = dwiTarget.isHidden();

        return wc;
    }


    /**
     * Returns the first saved id whose SSID equals ssid exactly. Returns null when there is none
     * or the list is null.
     */
    private static Integer findNetworkInExistingConfig(WifiManager wm, String ssid) {
        String xssid;

        final List<WifiConfiguration> configs = wm.getConfiguredNetworks();

        if (configs != null)
            for (final WifiConfiguration conf : configs) {
                xssid = conf.SSID;
                if (xssid != null && xssid.equals(ssid))
                    return conf.networkId;
            }

        return null;

    }

    /**
     * Each pass re-reads the list and removes one configuration with the same SSID, stopping once
     * none is found or one can't be removed. The initial 0 only makes the loop run once.
     */
    private static int updateNetwork(WifiManager wm, WifiConfiguration wc) {
        Integer foundNetworkId = 0;
        int updateResult;

        // Remove the existing configurations for this network
        while (foundNetworkId != null) {
            // Matches on wc.SSID in its quoted or bare form, so a saved entry stored in the other
            // form is not found or removed.
            foundNetworkId = findNetworkInExistingConfig(wm, wc.SSID);
            if (foundNetworkId != null) {
                // One that may not be removed would be found on every pass, so it is left.
                if (!wm.removeNetwork(foundNetworkId))
                    break;
                wm.saveConfiguration();
            }
        }

        // addNetwork returns the new id or -1. The configuration is saved only when the add
        // succeeded.
        updateResult = wm.addNetwork(wc);

        if (updateResult >= 0)
            wm.saveConfiguration();

        return updateResult;
    }

    /**
     * The + requires at least one digit, so an empty string never counts as hex.
     */
    private static final Pattern HEX_DIGITS = Pattern.compile("[0-9A-Fa-f]+");

    /**
     * With no lengths given, any all-hex string qualifies. Otherwise its length must equal one of
     * them. Null is never hex.
     */
    private static boolean isHexOfLength(CharSequence s, int... lengths) {
        if (s == null || !HEX_DIGITS.matcher(s).matches())
            return false;
        if (lengths.length == 0)
            return true;
        for (int length : lengths) {
            if (s.length() == length)
                return true;
        }
        return false;
    }


    /**
     * Null or empty input returns null. A lone " character counts as already quoted, because its
     * first and last character are the same quote.
     */
    public static String convertToQuotedString(String string) {
        if (string == null || string.isEmpty()) {
            return null;
        }
        // If already quoted, there is no need to add quotes.
        if (string.charAt(0) == '"' && string.charAt(string.length() - 1) == '"') {
            return string;
        }
        return '"' + string + '"';
    }

    /**
     * Example: with lengths 10, 26 and 58, "0123456789" (10 hex digits) is returned as is, and
     * "pass" is returned as "\"pass\"".
     */
    public static String quoteNonHex(String value, int... allowedLengths) {
        if (isHexOfLength(value, allowedLengths)) {
            return value;
        } else {
            return convertToQuotedString(value);
        }
    }


}
