/*
 * Tests the Wi-Fi helpers against Robolectric's shadow WifiManager. Before each test, four scan
 * results are installed: two WPA2 networks, a WEP network and an open one, all at -50 dBm.
 * configure saves a WPA network for an SSID and returns the id it gets. DWifiManager runs scanning
 * loops that hand each registered request a filtered, ordered list, and it carries out joining
 * requests. WifiScanSimple, WifiOperatorSimple, WifiSupport and WifiUtils are checked against the
 * same scan results and saved networks. Timed behaviour is checked with waitUntil and runFor.
 */
package com.welteno.wifi;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.welteno.standin.AndroidHost;
import com.welteno.wifis.WifiOperatorSimple;
import com.welteno.wifis.WifiScanSimple;
import com.welteno.wifis.WifiSupport;
import com.welteno.wifis.WifiUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.welteno.standin.AndroidHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: scanning, joining and configuring Wi-Fi on Robolectric's Wi-Fi as the device's. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private Application app;
    private WifiManager wifi;

    @Before
    public void device() {
        app = AndroidHost.startProcess("wifi-device");
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Kitchen", "02:00:00:00:00:03", "[WPA2-PSK]"),
                scan("WeltenoDemo", "02:00:00:00:01:00", "[WPA2-PSK]"), scan("Camera1", "02:00:00:00:00:01", "[WEP]"),
                scan("Bar", "02:00:00:00:00:02", "[ESS]")));
    }

    private static ScanResult scan(String ssid, String bssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        // All results share one level, so no expected order here rests on signal strength.
        result.level = -50;
        return result;
    }

    private int configure(String ssid) {
        // Saves a visible WPA network with a fixed key and returns the id that addNetwork gives
        // it.
        return wifi.addNetwork(WifiUtils.newNetworkWPA(ssid, false, "secret12"));
    }

    @Test
    public void theScanningLoopHandsEachRequestItsFilteredOrderedList() {
        configure("Bar");
        configure("Kitchen");
        DWifiManager manager = new DWifiManager(app);
        List<List<DWifiInfo>> everything = new ArrayList<>();
        List<List<DWifiInfo>> remembered = new ArrayList<>();
        // The set holds Camera1's BSSID, so that access point is left out of this request's lists.
        DWifiScanningRequest all = new DWifiScanningRequest(false, DWifiScanningRequest.OrderBy.ssid, 0, false,
                new HashSet<>(Arrays.asList("02:00:00:00:00:01")), everything::add);
        // This request differs from the first in both flags; together they give one callback,
        // listing only the two saved networks.
        DWifiScanningRequest once = new DWifiScanningRequest(true, DWifiScanningRequest.OrderBy.signal, 0, true,
                new HashSet<>(), remembered::add);
        manager.registerScanningLoop(all);
        manager.registerScanningLoop(once);

        assertTrue(waitUntil(() -> everything.size() >= 2, 5000));
        assertEquals(1, remembered.size());
        List<String> ssids = new ArrayList<>();
        for (DWifiInfo info : everything.get(0)) ssids.add(info.getSsid());
        // SSIDs come back quoted and sorted by name, with Camera1 left out.
        assertEquals(Arrays.asList("\"Bar\"", "\"Kitchen\"", "\"WeltenoDemo\""), ssids);
        // WeltenoDemo is the network the shadow reports as connected. Bar's [ESS] capabilities
        // make it Public.
        assertTrue(everything.get(0).get(2).isConnected());
        assertFalse(everything.get(0).get(0).isConnected());
        assertEquals(DWifiInfo.Security.Public, everything.get(0).get(0).security);
        assertEquals(2, remembered.get(0).size());

        // The whitelist re-filters the last scan without a new round, leaving only Kitchen.
        all.updateFilteredWhiteListSSID(new HashSet<>(Arrays.asList("\"Kitchen\"")));
        assertEquals(1, all.filterAgain().size());
        manager.unregisterScanningLoop(all);
        // After unregistering, this count must stay fixed while the new request keeps receiving
        // rounds.
        int rounds = everything.size();
        List<List<DWifiInfo>> later = new ArrayList<>();
        manager.registerScanningLoop(new DWifiScanningRequest(false, DWifiScanningRequest.OrderBy.ssid, 0, false,
                new HashSet<>(), later::add));
        assertTrue(waitUntil(() -> later.size() >= 2, 5000));
        assertEquals(rounds, everything.size());
    }

    @Test
    public void aJoiningRequestPinsTheNetworkToItsAccessPointAndSelectsIt() {
        int bar = configure("Bar");
        int kitchen = configure("Kitchen");
        // Joining pins the Kitchen configuration to the given BSSID, enables it and disables the
        // other saved networks.
        new DWifiManager(app).executeJoiningRequest(new DWifiJoiningRequest("Kitchen", "02:00:00:00:00:03"));
        waitUntil(() -> false, 100);
        assertEquals(kitchen, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("02:00:00:00:00:03", shadowOf(wifi).getWifiConfiguration(kitchen).BSSID);
        assertFalse(shadowOf(wifi).isNetworkEnabled(bar));

        // without an access point it is pinned to any, and still selected
        assertEquals(kitchen, DWifiUtils.updateAndSelect(wifi, "\"Kitchen\"", ""));
        assertEquals(kitchen, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        // a network never saved selects nothing
        assertEquals(-1, DWifiUtils.updateAndSelect(wifi, "\"Garden\"", ""));
        assertEquals(kitchen, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertTrue(shadowOf(wifi).isNetworkEnabled(kitchen));

        // The four-argument constructor with a true flag keeps the enterprise username.
        DWifiInfo enterprise = new DWifiInfo("Office", "secret12", "alice", true);
        assertEquals("alice", enterprise.enterpriseUsername);
    }

    @Test
    public void scanSimpleFindsAnSsidByPrefix() {
        // Returns the first matching SSID in quoted form, or null when no SSID has the prefix.
        assertEquals("\"Camera1\"", WifiScanSimple.lookForFirstSsidNameStartWith(app, "Cam"));
        assertNull(WifiScanSimple.lookForFirstSsidNameStartWith(app, "Garden"));
        // Bar matches the first prefix yet is passed over, so the third argument rules out SSIDs
        // that start with it.
        assertEquals("Kitchen", WifiScanSimple.lookForFirstScanResultStartWithAList(wifi.getScanResults(),
                Arrays.asList("Bar", "Kit"), "Ba").SSID);

        List<Object> found = new ArrayList<>();
        boolean[] stopped = {false};
        WifiScanSimple scanner = new WifiScanSimple();
        scanner.startForXsecondsLookingForPrefix(1, "Weltt", app, found::add, () -> stopped[0] = true, new Handler(Looper.getMainLooper()));
        // The second start replaces the first, whose prefix matches nothing. The 1.5 s check shows
        // that the 1-second run never reported a stop.
        scanner.startForXsecondsLookingForPrefix(2, "Welt", app, found::add, () -> stopped[0] = true, new Handler(Looper.getMainLooper()));
        AndroidHost.runFor(1500);
        assertFalse(stopped[0]);
        assertTrue(waitUntil(() -> stopped[0], 3000));
        assertEquals("WeltenoDemo", ((ScanResult) found.get(0)).SSID);
        assertTrue(scanner.isStopped());

        stopped[0] = false;
        // The same with a list of prefixes and no excluded prefix: the second run finds Kitchen
        // and then stops.
        scanner.startForXsecondsLookingForPrefixes(1, Arrays.asList("Garden"), null, app, found::add, () -> stopped[0] = true, new Handler(Looper.getMainLooper()));
        scanner.startForXsecondsLookingForPrefixes(2, Arrays.asList("Kit"), null, app, found::add, () -> stopped[0] = true, new Handler(Looper.getMainLooper()));
        AndroidHost.runFor(1500);
        assertFalse(stopped[0]);
        assertTrue(waitUntil(() -> stopped[0], 3000));
        assertEquals("Kitchen", ((ScanResult) found.get(found.size() - 1)).SSID);
    }

    @Test
    public void operatorSimpleRemovesAddsAndReconnects() {
        configure("Cam-1");
        configure("Cam-2");
        configure("Bar");
        // Returns how many configurations were removed, 2 here, and keeps Bar.
        assertEquals(2, WifiOperatorSimple.removeConfigsWhereSsidStartWith("Cam", wifi));
        assertTrue(WifiOperatorSimple.addNewConfig("Patio", wifi));
        List<String> left = new ArrayList<>();
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) left.add(c.SSID);
        assertEquals(new HashSet<>(Arrays.asList("\"Bar\"", "\"Patio\"")), new HashSet<>(left));
        // An SSID that was never saved gives -1.
        assertEquals(-1, WifiOperatorSimple.reconnect("Garden", wifi));
    }

    @Test
    public void wifiSupportReadsTheConnectionAndWaitsForItsChanges() {
        WifiSupport support = new WifiSupport();
        // The shadow reports loopback as the address, with a /24 mask.
        assertTrue(support.extractWifiInfoReturnConnected(app, null));
        assertEquals("\"WeltenoDemo\"", support.wssid);
        assertEquals("127.0.0.1", support.wip);
        assertEquals("255.255.255.0", support.wsnet);
        assertEquals("\"WeltenoDemo\"", WifiSupport.getConnectedSsidOrNull(app));

        List<WifiSupport> connected = new ArrayList<>();
        new WifiSupport.WaitForConnect().start(app, "WeltenoDemo", new WifiSupport.PostConnectedRunnable() {
            @Override
            public void onConnected(WifiSupport ws) {
                connected.add(ws);
            }
        }, null);
        boolean[] disconnected = {false};
        Intent change = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
        // Sent as sticky, so receivers registered afterwards still get this state.
        app.sendStickyBroadcast(change);
        // Registered while the network is connected, so it must not fire until the disconnected
        // broadcast below.
        new WifiSupport.WaitForDisconnect().start(app, () -> disconnected[0] = true, null);
        assertTrue(waitUntil(() -> connected.size() == 1, 3000));
        assertEquals("127.0.0.1", connected.get(0).wip);
        AndroidHost.runFor(1200);
        assertFalse(disconnected[0]);
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 1, 0, false, NetworkInfo.State.DISCONNECTED)));
        assertTrue(waitUntil(() -> disconnected[0], 3000));

        wifi.setWifiEnabled(false);
        // With Wi-Fi off, the method reports not connected and puts REFRESH in wssid.
        assertFalse(support.extractWifiInfoReturnConnected(app, null));
        assertEquals("REFRESH", support.wssid);
        assertNull(WifiSupport.getConnectedSsidOrNull(app));
    }

    @Test
    public void wifiUtilsBuildsQuotedConfigurations() {
        // WPA wraps the SSID and key in quotes and sets the hidden flag and the PSK key
        // management.
        WifiConfiguration wpa = WifiUtils.newNetworkWPA("Home", true, "secret12");
        assertEquals("\"Home\"", wpa.SSID);
        assertEquals("\"secret12\"", wpa.preSharedKey);
        assertTrue(wpa.hiddenSSID && wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // An SSID that is already quoted is not quoted again, and the WEP key goes quoted into
        // slot 0.
        WifiConfiguration wep = WifiUtils.newNetworkWEP("\"Shop\"", false, "abcde");
        assertEquals("\"Shop\"", wep.SSID);
        assertEquals("\"abcde\"", wep.wepKeys[0]);
        assertTrue(WifiUtils.newNetworkUnEncrypted("Open", false).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }
}
