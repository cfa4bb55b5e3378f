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
        assertTrue(text(activity, "@text").contains("Token failed"));
        tap(activity, "Check Google Play");
        assertFalse(ShadowLog.getLogsForTag("GoogleApiAvailability").isEmpty());

        assertTrue(waitUntil(() -> titleIs(activity, "Alice") && !servers.state.pager("info-device").TOKEN.isEmpty(), 20000));
        AndroidHost.back(activity);
        tap(activity, "@leftClick");
        String info = text(activity, "@text");
        assertTrue(info, info.startsWith("PagerID:\ninfo-device\nCallerID: 2001\nAreaID: 7\nGroupID: 1\nSEQ: 2\n"
                + "SSID: \"WeltenoDemo\"\nSignal: "));
        assertTrue(info, info.endsWith("IP Address: 127.0.0.1\n/ 255.255.255.0\nPager Version: 21.31"));
    }

    @Test
    public void connectionStatusChecksEachServerAndTheHost() {
        PagerActivity activity = signedInShowingAlice("DEMO", 11, "status-device");
        AndroidHost.longTap(activity, "@leftClick");
        String[] ids = {"@tvPort1983Status", "@tvPort3002Status", "@tvPort3003Status", "@tvPortHostStatus"};
        assertTrue(waitUntil(() -> {
            for (String id : ids) if (!text(activity, id).equals("Ok")) return false;
            return true;
        }, 5000));
        assertEquals("Host port 127.0.0.1:1983:", text(activity, "@tvHostPortLabel"));
        tap(activity, "Cancel");

        servers.stop();
        AndroidHost.longTap(activity, "@leftClick");
        assertTrue(waitUntil(() -> {
            for (String id : ids) if (!text(activity, id).equals("Failed")) return false;
            return true;
        }, 10000));
    }

    private static boolean lockHeld() throws Exception {
        android.app.Service service = AndroidHost.runningService(WifiAliveService.class);
        Field lock = WifiAliveService.class.getDeclaredField("lock");
        lock.setAccessible(true);
        Field wifiLock = com.welteno.support.WifiLockHandle.class.getDeclaredField("wifiLock");
        wifiLock.setAccessible(true);
        return ((WifiManager.WifiLock) wifiLock.get(lock.get(service))).isHeld();
    }

    @Test
    public void wifiAliveServiceHoldsTheLockUnderItsNotificationUntilCancelled() throws Exception {
        Application app = AndroidHost.startProcess("wifi-device");
        app.startService(new Intent(app, WifiAliveService.class));
        AndroidHost.runFor(100);
        assertNull(shadowOf(AndroidHost.runningService(WifiAliveService.class)).getLastForegroundNotification());

        app.startService(new Intent(app, WifiAliveService.class).setAction("keep-on"));
        AndroidHost.runFor(100);
        assertTrue(lockHeld());
        app.startService(new Intent(app, WifiAliveService.class).putExtra("extra-command", WifiAliveService.COMMAND_STOP_FOREGROUND));
        assertTrue(waitUntil(() -> AndroidHost.runningService(WifiAliveService.class) == null, 2000));

        app.startService(new Intent(app, WifiAliveService.class).setAction(WifiAliveService.COMMAND_START_FOREGROUND));
        AndroidHost.runFor(100);
        Notification notification = shadowOf(AndroidHost.runningService(WifiAliveService.class)).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue(lockHeld());
        assertEquals("Cancel", notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        assertTrue(waitUntil(() -> AndroidHost.runningService(WifiAliveService.class) == null, 2000));
        assertEquals(0, shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void pagerServiceResumesFromItsCacheWithinTwoHoursOnly() {
        PagerActivity activity = signedIn("DEMO", 11, "cache-device");
        raise("TABLE=T1&ZONE=A&TYPE=ALERT");
        raise("TABLE=T2&ZONE=A&TYPE=SERVICE");
        assertTrue(waitUntil(() -> host.service.get().getEventList().size() == 2, 15000));
        SVPPagerEvent old = host.service.get().getEventList().get(0);
        old.setTimeStamp(System.currentTimeMillis() - 6 * 60_000);
        host.activity.pause().stop().destroy();
        host.service.unbind().destroy();

        host.launch("cache-device");
        assertEquals(MainStep.Main, host.service.get().getCurrentStep());
        assertEquals("Alice", host.service.get().getPagerInfo().SERVER);
        List<SVPPagerEvent> events = host.service.get().getEventList();
        assertEquals(1, events.size());
        assertEquals("T2", events.get(0).getTable());
        assertEquals("http://127.0.0.1:1983", ApiBuilder.shared().lastUrl());

        host.activity.pause().stop().destroy();
        host.service.unbind().destroy();
        activity.getSharedPreferences("constants_settings", 0).edit()
                .putLong("SERVICE_CACHE_LAST_TIME", System.currentTimeMillis() - 3 * 3_600_000L).commit();
        host.launch("cache-device");
        assertEquals(MainStep.Check, host.service.get().getCurrentStep());
        assertTrue(host.service.get().getEventList().isEmpty());
        assertNull(host.service.get().getPagerInfo());
    }
}
