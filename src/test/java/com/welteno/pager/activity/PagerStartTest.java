/*
 * Checks the main screen's first start. With the servers down, the header shows the app name, the
 * activity binds the same PagerService the host reports, and the status dot turns red. Once the
 * servers return with the device registered, the header shows "Pager 12" and the dot turns green.
 */
package com.welteno.pager.activity;

import com.welteno.pager.PagerActivity;
import com.welteno.pager.R;
import com.welteno.pager.StandInCase;
import com.welteno.standin.AndroidHost;
import com.welteno.standin.VendorServers;

import org.junit.Test;

import static com.welteno.standin.AndroidHost.waitUntil;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the main screen, its header and status dot, and the bound PagerService. */
public class PagerStartTest extends StandInCase {

    /**
     * Compares the resource id that the header icon's background drawable was created from.
     */
    private static boolean dotIs(PagerActivity activity, int shape) {
        return shadowOf(activity.findViewById(R.id.actionIcon).getBackground()).getCreatedFromResId() == shape;
    }

    @Test
    public void startShowsHeaderBindsServiceAndTheDotTurnsGreenOnceTheHostIsFound() throws Exception {
        servers.stop();
        PagerActivity activity = host.launch("start-test-device");
        assertTrue(titleIs(activity, activity.getString(R.string.app_name)));
        assertTrue(waitUntil(() -> activity.mService != null, 3000));
        assertSame(AndroidHost.pagerService(), activity.mService);
        assertTrue(waitUntil(() -> dotIs(activity, R.drawable.shape_action_circle_red), 5000));

        // Assigning the field lets the base class's @After stop this new instance.
        servers = VendorServers.start();
        servers.state.register("DEMO", "start-test-device", 11);
        assertTrue(waitUntil(() -> titleIs(activity, "Pager 12") && dotIs(activity, R.drawable.shape_action_circle_green), 30000));
    }
}
