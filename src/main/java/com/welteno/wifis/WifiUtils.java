/*
 * Builds WifiConfiguration objects for WPA, WEP and open networks. Each public builder starts from
 * newNetworkCommon, which clears every allowed-bitset and sets the quoted SSID and the hidden
 * flag. The builder then adds only the bits and keys for its security type, so no flag is carried
 * over from WifiConfiguration's defaults.
 */
package com.welteno.wifis;

import android.net.wifi.WifiConfiguration;

public class WifiUtils {

    public static WifiConfiguration newNetworkWPA(String ssid, boolean hiddenSSID, String pwd) {
        WifiConfiguration config = newNetworkCommon(ssid, hiddenSSID);

        // quote wraps the passphrase in double quotes; null or empty becomes a pair of quotes, and
        // an already quoted value is kept as is.
        config.preSharedKey = WifiSupport.quote(pwd);

        // For WPA
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

        // For WPA
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        // Both the WPA and RSN protocols are allowed.
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        // WPA key management
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // Both PSK and EAP key management are set, and TKIP and CCMP are allowed below as pairwise
        // and group ciphers.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);

        // For WPA

        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

        return config;
    }

    public static WifiConfiguration newNetworkWEP(String ssid, boolean hiddenSSID, String password) {
        WifiConfiguration config = newNetworkCommon(ssid, hiddenSSID);

        // The key goes in slot 0, which is also marked as the transmit key; quoting follows the
        // same rules as for the SSID.
        config.wepKeys[0] = WifiSupport.quote(password);
        config.wepTxKeyIndex = 0;

        // For WEP
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

        //WEP SET
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        // For WEP
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        // Both 40-bit and 104-bit WEP group ciphers are allowed, plus CCMP and TKIP.
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        return config;
    }

    public static WifiConfiguration newNetworkUnEncrypted(String ssid, boolean hiddenSSID) {
        WifiConfiguration config = newNetworkCommon(ssid, hiddenSSID);

        // No key management for open networks
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        return config;
    }

    private static WifiConfiguration newNetworkCommon(String ssid, boolean hiddenSSID) {
        WifiConfiguration config = new WifiConfiguration();

        // Clearing first leaves each bitset holding only what the calling builder sets afterwards.
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        // quote turns Home into "Home" and leaves an SSID that is already quoted as it is.
        config.SSID = WifiSupport.quote(ssid);

        config.hiddenSSID = hiddenSSID;

        return config;
    }
}
