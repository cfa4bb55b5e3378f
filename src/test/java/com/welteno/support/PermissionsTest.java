/*
 * Tests PermissionRequestor, PermissionOrDie and CheckPermissionBefore from the caller's side
 * through small activities. Screen hands results for request code 12233 to its requestor, OrDie
 * counts onPermissionReady calls, and Checking exposes checkAndRequest. Runtime permissions are
 * answered through AndroidHost.answerPermissions. WRITE_SETTINGS and location are changed through
 * shadow system services, followed by a pause and resume so the classes check again. The ready
 * counters show when each flow goes on, and how many times.
 */
package com.welteno.support;

import android.Manifest;
import android.location.LocationManager;
import android.provider.Settings;

import com.welteno.standin.AndroidHost;
import com.welteno.support.activity.AbstractActivity;
import com.welteno.support.activity.CheckPermissionBefore;
import com.welteno.support.activity.PermissionOrDie;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.welteno.standin.AndroidHost.shows;
import static com.welteno.standin.AndroidHost.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: PermissionRequestor, PermissionOrDie and CheckPermissionBefore as their callers use them. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * The requestor must be set before a 12233 result arrives, because it is called without a null
     * check.
     */
    public static class Screen extends AbstractActivity {
        PermissionRequestor requestor;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == 12233) requestor.onRequestPermissionsResult(this, permissions, grantResults);
        }
    }

    public static class OrDie extends PermissionOrDie {
        /**
         * The list is static so a test can swap it before the activity is built. The
         * write-settings test restores it in finally because the field outlives the test.
         */
        static String[] permissions = {Manifest.permission.RECORD_AUDIO};
        int ready;

        @Override
        protected String[] rawListPermissions() {
            return permissions;
        }

        @Override
        protected void onPermissionReady() {
            ready++;
        }
    }

    public static class Checking extends CheckPermissionBefore {
        /**
         * Makes the protected checkAndRequest callable from the tests.
         */
        void check(String[] permissions, Runnable ready) {
            checkAndRequest(permissions, ready);
        }
    }

    /**
     * Counts ready calls from requestor() and the Checking callbacks. JUnit gives each test a
     * fresh instance, so the count starts at 0.
     */
    private int ready;

    @Before
    public void process() {
        AndroidHost.startProcess("permissions-device");
    }

    /** Taps OK, and gives the system screen that this opens, before the host passes it by. */
    private static String okOpensScreen(android.app.Activity activity) {
        // Idling the main looper lets the click's posted work start the settings screen.
        // getNextStartedActivity takes that intent off the recorded list, so each call sees the
        // next one.
        AndroidHost.find(activity, "OK").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction();
    }

    private static void cannotWriteSettings() {
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS app op for this uid and package to errored, after which the
        // tests expect the write-settings dialog.
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
    }

    private static void allowWriteSettings() {
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
    }

    private PermissionRequestor requestor(String... permissions) {
        // An anonymous requestor over the given permissions that counts readiness in the test's
        // ready field.
        return new PermissionRequestor() {
            @Override
            protected String[] rawListPermissions() {
                return permissions;
            }

            @Override
            protected void onPermissionReady() {
                ready++;
            }
        };
    }

    @Test
    public void theRequestorAsksForWhatIsMissingAndAsksAgainAfterARefusal() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Assigned to the screen's field in the same statement, so that results reach this
        // requestor.
        PermissionRequestor requestor = screen.requestor = requestor(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_SECURE_SETTINGS);
        requestor.checkAndRequest(screen);
        assertEquals(12233, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Only RECORD_AUDIO is requested, although WRITE_SECURE_SETTINGS is listed too.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        AndroidHost.answerPermissions(screen, false);
        // A refusal shows the retry dialog, and its button sends the request again.
        assertTrue(shows(screen, "You must allow all permissions to continue"));
        tap(screen, "Ok, try again");
        // an interrupted request answers with nothing, and is refused too
        screen.onRequestPermissionsResult(12233, new String[0], new int[0]);
        assertEquals(0, ready);
        // The dialog is back after the empty answer, so another request goes out. This one is
        // granted and ready reaches 1.
        tap(screen, "Ok, try again");
        AndroidHost.answerPermissions(screen, true);
        assertEquals(1, ready);

        // With everything granted, a new check calls ready at once, without any request.
        requestor.checkAndRequest(screen);
        assertEquals(2, ready);
    }

    @Test
    public void writeSettingsIsAskedForOnTheSystemScreen() {
        cannotWriteSettings();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        requestor(Manifest.permission.WRITE_SETTINGS).checkAndRequest(screen);
        // OK on this dialog opens the system write-settings screen, and nothing becomes ready
        // while the op stays errored.
        assertTrue(shows(screen, "Please grant the permission: Can modify system settings."));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, okOpensScreen(screen));
        assertEquals(0, ready);
    }

    @Test
    public void permissionOrDieKeepsAskingUntilAllowed() {
        ActivityController<OrDie> controller = Robolectric.buildActivity(OrDie.class).setup();
        OrDie activity = controller.get();
        // The request goes out during setup, with code 11223.
        assertEquals(11223, shadowOf(activity).getLastRequestedPermission().requestCode);
        AndroidHost.answerPermissions(activity, false);
        // After a refusal, "Ok, try again" sends a new request, still with no ready call.
        tap(activity, "Ok, try again");
        assertEquals(0, activity.ready);

        AndroidHost.answerPermissions(activity, true);
        assertEquals(1, activity.ready);
    }

    @Test
    public void permissionOrDieGoesOnOnceWriteSettingsIsAllowedOnTheSystemScreen() {
        cannotWriteSettings();
        OrDie.permissions = new String[] {Manifest.permission.WRITE_SETTINGS};
        try {
            ActivityController<OrDie> controller = Robolectric.buildActivity(OrDie.class).setup();
            // OK opens the write-settings screen. Once the op is allowed, the pause and resume of
            // a return from that screen make the activity ready once.
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, okOpensScreen(controller.get()));
            allowWriteSettings();
            controller.pause().resume();
            assertEquals(1, controller.get().ready);
        } finally {
            OrDie.permissions = new String[] {Manifest.permission.RECORD_AUDIO};
        }
    }

    @Test
    public void checkPermissionBeforeWaitsForLocationThenWriteSettings() {
        // Wifi and location are granted, but the location service is off and write settings is
        // errored, so the check stops at each of these in turn.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        cannotWriteSettings();
        ActivityController<Checking> controller = Robolectric.buildActivity(Checking.class).setup();
        Checking activity = controller.get();

        activity.check(new String[] {Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_SETTINGS}, () -> ready++);
        assertTrue(shows(activity, "Since Android 6, in order to use the Wifi scanning & joining features, you must enable the location service first"));
        // OK opens the location settings screen, and the check is picked up again only on resume.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, okOpensScreen(activity));

        shadowOf(location).setLocationEnabled(true);
        // The location service and the GPS provider are both switched on before resuming. Write
        // settings is then the next step.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.pause().resume();
        assertTrue(shows(activity, "Please grant the permission: Can modify system settings."));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, okOpensScreen(activity));
        assertEquals(0, ready);

        allowWriteSettings();
        controller.pause().resume();
        // Once the op is allowed, the resume lets the callback run exactly once.
        assertEquals(1, ready);

        // a ready step that asks for more waits for that answer too
        activity.check(new String[] {Manifest.permission.RECORD_AUDIO}, () -> {
            ready++;
            activity.check(new String[] {Manifest.permission.VIBRATE}, () -> ready++);
        });
        // The first grant runs the outer callback, which starts a nested check for VIBRATE. The
        // second grant and resume run the inner callback, so ready goes from 1 to 2 to 3.
        AndroidHost.answerPermissions(activity, true);
        controller.pause().resume();
        assertEquals(2, ready);
        AndroidHost.answerPermissions(activity, true);
        controller.pause().resume();
        assertEquals(3, ready);
    }
}
