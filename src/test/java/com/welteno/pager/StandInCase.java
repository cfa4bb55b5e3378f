package com.welteno.pager;

import android.app.Activity;
import android.widget.TextView;

import com.welteno.standin.AndroidHost;
import com.welteno.standin.VendorServers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.welteno.standin.AndroidHost.waitUntil;
import static org.junit.Assert.assertTrue;

/** The app against the vendor's servers' stand-in, started afresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInCase {
    protected VendorServers servers;
    protected final AndroidHost host = new AndroidHost();

    @Before
    public void startServers() throws Exception {
        servers = VendorServers.start();
    }

    @After
    public void stopServers() {
        if (servers != null) servers.stop();
    }

    /** Whether the app has logged the message under the tag. */
    protected static boolean logged(String tag, String message) {
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    /** The sound played to its end: a failed playback shows its error as a toast. */
    protected static void assertPlayed() {
        for (android.widget.Toast toast : org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts()) {
            String text = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(toast), "text");
            assertTrue(text, text == null || !text.startsWith("Failed to play audio"));
        }
    }

    protected static boolean titleIs(Activity activity, String title) {
        return ((TextView) activity.findViewById(R.id.actionTitle)).getText().toString().equals(title);
    }

    /** A pager registered with the template (0 for none) and signed in to Alice, its screen open. */
    protected PagerActivity signedIn(String area, int template, String device) {
        servers.state.register(area, device, template);
        servers.state.signIn(device, 1, false, "0");
        return host.launch(device);
    }

    protected PagerActivity signedInShowingAlice(String area, int template, String device) {
        PagerActivity activity = signedIn(area, template, device);
        assertTrue(waitUntil(() -> titleIs(activity, "Alice"), 15000));
        return activity;
    }
}
