/*
 * Exercises the support library's helpers under Robolectric: duration formatting and device
 * identity in Utils, vibration, notifications and wake locks in DeviceHandle and Hardware, the
 * id-keyed ListMap, and two fragment helpers. The @Before method starts a fresh process before
 * each test. Results are read back through Robolectric shadows of the vibrator, notification and
 * power services. The Input subclass keeps the dialog's root view from setup, so later calls to
 * the protected update methods can act on it. Delayed work is reached by advancing time with
 * AndroidHost.runFor before each check.
 */
package com.welteno.support;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.welteno.pager.PagerActivity;
import com.welteno.pager.R;
import com.welteno.standin.AndroidHost;
import com.welteno.support.activity.AbstractActivity;
import com.welteno.support.data.IDEntity;
import com.welteno.support.data.ListMap;
import com.welteno.support.fragment.AbstractFragment;
import com.welteno.support.fragment.InputDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

import static com.welteno.standin.AndroidHost.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 23: Utils, DeviceHandle, Hardware, ListMap, InputDialogFragment and AbstractFragment. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    /**
     * An empty concrete AbstractActivity, so that Robolectric can build one and host the fragments
     * under test.
     */
    public static class Screen extends AbstractActivity {
    }

    /**
     * Makes InputDialogFragment's protected view updates callable from the test, always against
     * the root view saved in setup.
     */
    public static class Input extends InputDialogFragment {
        View root;

        /**
         * Saves the root view for the loading, message and hide calls, and sets the title text
         * that the test then looks for on screen.
         */
        @Override
        protected void setup(View rootView, int titleId, int key, int password, int button1, int button2) {
            root = rootView;
            ((TextView) rootView.findViewById(titleId)).setText("Sign in to the CMS");
        }

        void loading(String status) {
            updateViewLoading(root, status);
        }

        void message(String status, String button1, String button2) {
            // Both click listeners do nothing, because the test checks only text and visibility.
            updateViewMessage(root, status, button1, v -> { }, button2, v -> { });
        }

        void hide() {
            hideInputs(root);
        }
    }

    private Application app;

    @Before
    public void process() {
        // The name given here is what getDeviceMacAddress later reports, so the address check
        // below compares against it.
        app = AndroidHost.startProcess("support-device");
    }

    private Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void utilsFormatDurationsAndKnowTheAppAndDevice() {
        // 75 seconds gives minutes and seconds, 01:15; 3600 seconds gives an hours field,
        // 01:00:00.
        assertEquals("01:15", Utils.durationFormat(75));
        assertEquals("01:00:00", Utils.durationFormat(3600));
        // A missing asset yields an empty string instead of an exception.
        assertEquals("", Utils.loadAssetFileIntoString(app, "missing.txt"));
        assertEquals("support-device", Utils.getDeviceMacAddress(app));
        // The two-argument form of getDeviceMacAddress passes the readiness check, while 16 hex
        // digits without colons and the short "ab:c" both fail it.
        assertTrue(Utils.isMacAddressReady(Utils.getDeviceMacAddress(app, true)));
        assertFalse(Utils.isMacAddressReady("0123456789abcdef") || Utils.isMacAddressReady("ab:c"));
    }

    @Test
    public void deviceHandleVibratesByItsHapticAndPostsAndWakes() {
        DeviceHandle handle = new DeviceHandle();
        handle.setVibrationHaptic(3);
        handle.vibrate(app, true);
        // Haptic level 3 produces three repetitions of the 2000/1000 ms pair.
        assertArrayEquals(new long[] {2000, 1000, 2000, 1000, 2000, 1000}, shadowOf(vibrator()).getPattern());
        handle.setVibrationHaptic(0);
        handle.vibrate(app, true);
        // Level 0 produces a single 1000 ms vibration instead of a pattern.
        assertEquals(1000, shadowOf(vibrator()).getMilliseconds());
        handle.stopVibrate(app);
        assertFalse(shadowOf(vibrator()).isVibrating());

        // Posted under id 7 with a 60 000 ms timeout. The id is how the shadow looks the
        // notification up below.
        DeviceHandle.showNotificationBigText(app, R.mipmap.ic_notification, "Table 4", "Needs water", 60_000, R.raw.welteno,
                PagerActivity.class, 7);
        Notification notification = shadowOf(notifications()).getNotification(7);
        assertEquals(DeviceHandle.CHANNEL_ID, notification.getChannelId());
        assertEquals("Needs water", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(60_000, notification.getTimeoutAfter());

        DeviceHandle.wakeScreenUp(app, new Handler(Looper.getMainLooper()));
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());
        // Advancing 600 ms passes the point where wakeScreenUp releases its lock on the given
        // handler.
        AndroidHost.runFor(600);
        assertFalse(wake.isHeld());
        handle.acquire(app);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // A second acquire while the lock is held creates no new wake lock, so the latest lock is
        // still the same object.
        handle.acquire(app);
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        handle.release();
        assertFalse(lock.isHeld());
    }

    @Test
    public void hardwareRingsVibratesAndWakes() {
        // A count of 2 gives two 2000/1000 pairs, the same shape as DeviceHandle's haptic pattern.
        Hardware.vibrate(app, 2);
        assertArrayEquals(new long[] {2000, 1000, 2000, 1000}, shadowOf(vibrator()).getPattern());
        Hardware.playRingtone(app, R.mipmap.ic_notification, "Ring", "now");
        // Hardware posts its ringing notification under the fixed id 1542 on DeviceHandle's
        // channel, and stopRingtone cancels that id.
        assertEquals("Ring", shadowOf(notifications()).getNotification(1542).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(DeviceHandle.CHANNEL_ID, shadowOf(notifications()).getNotification(1542).getChannelId());
        Hardware.stopRingtone(app);
        assertNull(shadowOf(notifications()).getNotification(1542));
        Hardware.wakeScreen(app);
        // wakeScreen leaves no wake lock held once it returns.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * A minimal IDEntity. The id is the ListMap key, and the name shows which of two same-id
     * elements survived.
     */
    static class Item implements IDEntity {
        final long id;
        final String name;

        Item(long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public long getId() {
            return id;
        }
    }

    @Test
    public void aListMapKeepsOneElementForEachId() {
        ListMap<Item> list = new ListMap<>();
        list.add(new Item(1, "a"));
        list.add(new Item(2, "b"));
        // A second element with id 1 drops the earlier one and is appended, so the order becomes
        // b, c.
        list.add(new Item(1, "c"));
        assertEquals(2, list.size());
        assertEquals("c", list.get(1).name);
        assertEquals("c", list.getDataMap().get(1L).name);
        // Inserting id 2 at 0 first removes b, which leaves [d, c] with the size unchanged.
        list.add(0, new Item(2, "d"));
        assertEquals("d", list.get(0).name);
        assertEquals(2, list.size());
        // Once d, the old id 2, is removed, the list is [c], and e lands after it at index 1.
        list.add(2, new Item(2, "e"));
        assertEquals("e", list.get(1).name);
        assertEquals("e", list.getDataMap().get(2L).name);
        // Each element follows the same rule: f replaces c, g is appended, then h replaces g,
        // which gives [e, f, h].
        list.addAll(Arrays.asList(new Item(1, "f"), new Item(3, "g"), new Item(3, "h")));
        assertEquals(3, list.size());
        assertEquals("f", list.getDataMap().get(1L).name);
        assertEquals("h", list.get(2).name);
        // Removing by index also drops h's id from the map.
        list.remove(2);

        // Removal by object matches on id alone, so a different name still removes f.
        assertTrue(list.remove(new Item(1, "other")));
        assertEquals(1, list.size());
        assertFalse(list.getDataMap().containsKey(1L));
        list.remove(0);
        // The list and the map empty together.
        assertTrue(list.isEmpty() && list.getDataMap().isEmpty());
    }

    @Test
    public void anInputDialogSwitchesBetweenLoadingAndItsMessage() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Input input = new Input();
        input.show(screen.getSupportFragmentManager(), "input");
        // Lets the dialog transaction run so that its view exists before root is read.
        AndroidHost.runFor(50);
        assertTrue(shows(screen, "Sign in to the CMS"));
        View root = input.root;

        // The loading state hides the first button and disables the key field.
        input.loading("  Working ");
        assertTrue(shows(screen, "Working"));
        assertEquals(View.GONE, root.findViewById(com.welteno.support.R.id.button1).getVisibility());
        assertFalse(root.findViewById(com.welteno.support.R.id.key).isEnabled());

        // The status is parsed as HTML, so only the link's text remains in the view. The message
        // state also shows the local-host checkbox.
        input.message("See <a href=\"https://example.invalid\">help</a>", "Sign In", "Cancel");
        assertEquals("See help", ((TextView) root.findViewById(com.welteno.support.R.id.status)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(com.welteno.support.R.id.cbxLocalhost).getVisibility());
        assertTrue(shows(screen, "Cancel"));
        input.hide();
        // After hideInputs, a null status and a null second button leave both the checkbox and the
        // status gone.
        input.message(null, "Sign In", null);
        assertEquals(View.GONE, root.findViewById(com.welteno.support.R.id.cbxLocalhost).getVisibility());
        assertEquals(View.GONE, root.findViewById(com.welteno.support.R.id.status).getVisibility());
    }

    @Test
    public void aFragmentsDialogsCloseWhenItPauses() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        AbstractFragment fragment = new AbstractFragment();
        controller.get().getSupportFragmentManager().beginTransaction().add(fragment, "page").commitNow();
        fragment.showMessage("Title", "Hello there");
        assertTrue(shows(controller.get(), "Hello there"));
        // Pausing the host activity dismisses the dialog that the fragment opened.
        controller.pause();
        assertFalse(shows(controller.get(), "Hello there"));
    }
}
