/*
 * Covers the device-info and connection-status popups behind the left button, WifiAliveService's
 * foreground life with its Wi-Fi lock, and PagerService restarting from its cache. The service's
 * lock and the WifiLock inside it are reached by reflection. Whether a start used the cache is
 * read from the newest Bound.onCreate line logged under CPService. Every test shares the servers
 * set up by StandInCase and uses its own device name.
 */
package com.welteno.pager;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.talletra.svp.SVPPagerEvent;
import com.welteno.pager.data.MainStep;
import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.standin.AndroidHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

import static com.welteno.standin.AndroidHost.find;
import static com.welteno.standin.AndroidHost.raise;
import static com.welteno.standin.AndroidHost.shows;
import static com.welteno.standin.AndroidHost.tap;
import static com.welteno.standin.AndroidHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10, 11, 17 and 18: device info, connection status, WifiAliveService and the service's cache. */
public class InfoAndServiceTest extends StandInCase {

    private static String text(PagerActivity activity, String id) {
        return ((TextView) find(activity, id)).getText().toString();
    }

    @Test
    public void deviceInfoShowsThePagerItsWifiAndATokenNotYetRegistered() {
        PagerActivity activity = signedIn("DEMO", 11, "info-device");
        tap(activity, "@leftClick");
        // Opened right after sign-in, before the servers hold a token, the info text reports Token
        // failed.
        assertTrue(text(activity, "@text").contains("Token failed"));
        tap(activity, "Check Google Play");
        assertFalse(ShadowLog.getLogsForTag("GoogleApiAvailability").isEmpty());

        // Waits for the servers to store a non-empty TOKEN before reopening the info.
        assertTrue(waitUntil(() -> titleIs(activity, "Alice") && !servers.state.pager("info-device").TOKEN.isEmpty(), 20000));
        AndroidHost.back(activity);
        tap(activity, "@leftClick");
        String info = text(activity, "@text");
        // Only the text up to Signal: and the closing IP and version lines are fixed, so just the
        // start and end are compared.
        assertTrue(info, info.startsWith("PagerID:\ninfo-device\nCallerID: 2001\nAreaID: 7\nGroupID: 1\nSEQ: 2\n"
                + "SSID: \"WeltenoDemo\"\nSignal: "));
        assertTrue(info, info.endsWith("IP Address: 127.0.0.1\n/ 255.255.255.0\nPager Version: 21.31"));
    }

    @Test
    public void connectionStatusChecksEachServerAndTheHost() {
        PagerActivity activity = signedInShowingAlice("DEMO", 11, "status-device");
        // A long tap opens the status popup, and all four checks must read Ok.
        AndroidHost.longTap(activity, "@leftClick");
        String[] ids = {"@tvPort1983Status", "@tvPort3002Status", "@tvPort3003Status", "@tvPortHostStatus"};
        assertTrue(waitUntil(() -> {
            for (String id : ids) if (!text(activity, id).equals("Ok")) return false;
            return true;
        }, 5000));
        assertEquals("Host port 127.0.0.1:1983:", text(activity, "@tvHostPortLabel"));
        tap(activity, "Cancel");

        // With the servers stopped, each check must read Failed within 10 seconds.
        servers.stop();
        AndroidHost.longTap(activity, "@leftClick");
        assertTrue(waitUntil(() -> {
            for (String id : ids) if (!text(activity, id).equals("Failed")) return false;
            return true;
        }, 10000));
    }

    /**
     * The service's lock field holds a WifiLockHandle whose wifiLock field is the platform lock.
     */
    private static WifiManager.WifiLock wifiLock() throws Exception {
        android.app.Service service = AndroidHost.runningService(WifiAliveService.class);
        Field lock = WifiAliveService.class.getDeclaredField("lock");
        lock.setAccessible(true);
        Field wifiLock = com.welteno.support.WifiLockHandle.class.getDeclaredField("wifiLock");
        wifiLock.setAccessible(true);
        return (WifiManager.WifiLock) wifiLock.get(lock.get(service));
    }

    @Test
    public void wifiAliveServiceHoldsTheLockUnderItsNotificationUntilStoppedOrCancelled() throws Exception {
        Application app = AndroidHost.startProcess("wifi-device");
        app.startService(new Intent(app, WifiAliveService.class));
        AndroidHost.runFor(100);
        // A start without an action does not put the service in the foreground.
        assertNull(shadowOf(AndroidHost.runningService(WifiAliveService.class)).getLastForegroundNotification());

        // COMMAND_START_FOREGROUND as the action takes the lock.
        app.startService(new Intent(app, WifiAliveService.class).setAction(WifiAliveService.COMMAND_START_FOREGROUND));
        AndroidHost.runFor(100);
        WifiManager.WifiLock lock = wifiLock();
        assertTrue(lock.isHeld());
        // COMMAND_STOP_FOREGROUND arrives as the extra-command extra, not as the action; it must
        // stop the service and release the lock.
        app.startService(new Intent(app, WifiAliveService.class).putExtra("extra-command", WifiAliveService.COMMAND_STOP_FOREGROUND));
        assertTrue(waitUntil(() -> AndroidHost.runningService(WifiAliveService.class) == null, 2000));
        assertFalse(lock.isHeld());

        app.startService(new Intent(app, WifiAliveService.class).setAction(WifiAliveService.COMMAND_START_FOREGROUND));
        AndroidHost.runFor(100);
        Notification notification = shadowOf(AndroidHost.runningService(WifiAliveService.class)).getLastForegroundNotification();
        assertNotNull(notification);
        WifiManager.WifiLock again = wifiLock();
        assertTrue(again.isHeld());
        // The notification's Cancel action stops the service, releases the new lock and leaves no
        // notification.
        AndroidHost.tapNotification("Cancel");
        assertTrue(waitUntil(() -> AndroidHost.runningService(WifiAliveService.class) == null, 2000));
        assertFalse(again.isHeld());
        assertEquals(0, shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).size());
    }

    /**
     * Walks CPService logs from newest to oldest, up to the latest Bound.onCreate: line, and
     * reports whether it ends with with-cache. It fails the test if no such line exists.
     */
    private static boolean startedFromCache() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CPService");
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith("Bound.onCreate:")) return logs.get(i).msg.endsWith("with-cache");
        }
        throw new AssertionError("PagerService was not created");
    }

    @Test
    public void pagerServiceResumesFromItsCacheWithinTwoHoursOnly() {
        PagerActivity activity = signedIn("DEMO", 11, "cache-device");
        raise("TABLE=T1&ZONE=A&TYPE=ALERT");
        raise("TABLE=T2&ZONE=A&TYPE=SERVICE");
        assertTrue(waitUntil(() -> AndroidHost.pagerService().getEventList().size() == 2, 15000));
        PagerService first = AndroidHost.pagerService();
        // The first event is aged six minutes, and only the other event is expected back from the
        // cache.
        first.getEventList().get(0).setTimeStamp(System.currentTimeMillis() - 6 * 60_000);
        AndroidHost.home();
        // Going home leaves no PagerService running.
        assertNull(AndroidHost.pagerService());

        AndroidHost.launchAgain();
        assertTrue(startedFromCache());
        // A new service instance resumes in Main with the signed-in server, only T2, and the API
        // pointed at host port 1983.
        assertNotSame(first, AndroidHost.pagerService());
        assertEquals(MainStep.Main, AndroidHost.pagerService().getCurrentStep());
        assertEquals("Alice", AndroidHost.pagerService().getPagerInfo().SERVER);
        List<SVPPagerEvent> events = AndroidHost.pagerService().getEventList();
        assertEquals(1, events.size());
        assertEquals("T2", events.get(0).getTable());
        assertEquals("http://127.0.0.1:1983", ApiBuilder.shared().lastUrl());

        AndroidHost.home();
        // Moving the cache time three hours back puts it past two hours, so the next launch starts
        // without the cache and with no events.
        activity.getSharedPreferences("constants_settings", 0).edit()
                .putLong("SERVICE_CACHE_LAST_TIME", System.currentTimeMillis() - 3 * 3_600_000L).commit();
        AndroidHost.launchAgain();
        assertFalse(startedFromCache());
        assertTrue(AndroidHost.pagerService().getEventList().isEmpty());
    }
}
