/*
 * Drives the pager app under Robolectric against the servers provided by StandInCase. It covers
 * device registration with its template choice, the start-up step order, losing the host, signing
 * a server in with its profiles, and signing out. Each test launches PagerActivity under its own
 * device name and taps or types by visible text or @id through AndroidHost. It then polls with
 * waitUntil until the screen or servers.state shows the expected result. Server-side data is
 * seeded through register, signIn, signOut or addServer before or during the run.
 */
package com.welteno.pager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.welteno.pager.data.LocalSettings;
import com.welteno.pager.data.MainStep;
import com.welteno.standin.AndroidHost;
import com.welteno.standin.StandInState;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.welteno.standin.AndroidHost.back;
import static com.welteno.standin.AndroidHost.shows;
import static com.welteno.standin.AndroidHost.tap;
import static com.welteno.standin.AndroidHost.type;
import static com.welteno.standin.AndroidHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 to 5: start-up sequence, register, sign in and sign out against the stand-in. */
public class AccountFlowTest extends StandInCase {

    /**
     * Reads which drawable resource the sign button was built from, which tells sign-in from
     * sign-out.
     */
    private static int signIcon(PagerActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.actionSignIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void unknownDeviceRegistersAndTheSequenceReachesMain() {
        // This device is not registered on the servers, so the register popup is expected.
        PagerActivity activity = host.launch("register-device");
        List<MainStep> steps = new ArrayList<>();
        // Records each step the service reports on every step-change broadcast, dropping repeats
        // of the last step so the list shows transitions in order.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MainStep step = AndroidHost.pagerService().getCurrentStep();
                if (steps.isEmpty() || steps.get(steps.size() - 1) != step) steps.add(step);
            }
        }, new IntentFilter("SERVICE_ON_STEP_FLAG_INFO_CHANGE"));
        assertTrue(waitUntil(() -> shows(activity, "REGISTER"), 8000));
        // Kept so the test can check that the popup stays open after a failed attempt and closes
        // once the sequence finishes.
        Fragment popup = activity.getSupportFragmentManager().findFragmentByTag("register");

        type(activity, "@key", "DEMO");
        type(activity, "@password", "1111");
        tap(activity, "REGISTER");
        // Password 1111 is refused, and the popup stays open with the error.
        assertTrue(waitUntil(() -> shows(activity, "Login failed. Please double check and try again"), 5000));
        assertTrue(popup.isAdded());

        type(activity, "@password", "4321");
        tap(activity, "REGISTER");
        // Password 4321 is accepted and the template list appears.
        assertTrue(waitUntil(() -> shows(activity, "- Floor staff"), 5000));
        // Back closes only the template list; registering again shows it anew.
        back(activity);
        assertFalse(shows(activity, "- Floor staff"));
        tap(activity, "REGISTER");
        assertTrue(waitUntil(() -> shows(activity, "- Floor staff"), 5000));
        tap(activity, "- Floor staff");

        // The main screen title appears once the start-up sequence completes.
        assertTrue(waitUntil(() -> titleIs(activity, "Pager 12"), 15000));
        assertFalse(popup.isAdded());
        // The chosen template is stored on the servers as 11.
        assertEquals(11, servers.state.pager("register-device").TEMPLATE);
        // Steps before Check are ignored; from Check the service must pass Sync and Host, in that
        // order, before Main.
        assertEquals(Arrays.asList(MainStep.Check, MainStep.Sync, MainStep.Host, MainStep.Main),
                steps.subList(steps.indexOf(MainStep.Check), steps.size()));
        // The device is registered but nobody is signed in, so the button offers sign-in.
        assertEquals(R.drawable.sign_in, signIcon(activity));
    }

    @Test
    public void anAreaWithoutTemplatesRegistersWithNone() {
        PagerActivity activity = host.launch("no-template-device");
        assertTrue(waitUntil(() -> shows(activity, "REGISTER"), 8000));
        type(activity, "@key", "EMPTY");
        type(activity, "@password", "0000");
        tap(activity, "REGISTER");
        // Key EMPTY leads to an area without templates. After OK the device still registers, with
        // template 0.
        assertTrue(waitUntil(() -> shows(activity, "No Templates"), 5000));
        tap(activity, "OK");
        assertTrue(waitUntil(() -> titleIs(activity, "Pager 12"), 15000));
        assertEquals(0, servers.state.pager("no-template-device").TEMPLATE);
    }

    /**
     * Adds a server to the data the servers hand out; callers do this before launching so the
     * sign-in list includes it.
     */
    private void addServer(int id, String name) {
        StandInState.Server server = new StandInState.Server();
        server.ID = id;
        server.NAME = name;
        servers.state.data.servers.add(server);
    }

    /**
     * Registering on the server side first lets the launch skip the register popup and reach the
     * main screen.
     */
    private PagerActivity launchRegistered(String device) {
        servers.state.register("DEMO", device, 11);
        PagerActivity activity = host.launch(device);
        assertTrue(waitUntil(() -> titleIs(activity, "Pager 12"), 15000));
        return activity;
    }

    @Test
    public void losingTheHostRaisesItsFlagAndTurnsTheDotRed() {
        PagerActivity activity = launchRegistered("lost-host-device");
        // With the servers stopped, the service must raise flagHost within 20 seconds yet stay in
        // Main, and the action dot turns red.
        servers.stop();
        assertTrue(waitUntil(() -> AndroidHost.pagerService().getCurrentFlags().flagHost, 20000));
        assertEquals(MainStep.Main, AndroidHost.pagerService().getCurrentStep());
        assertEquals(R.drawable.shape_action_circle_red,
                shadowOf(activity.findViewById(R.id.actionIcon).getBackground()).getCreatedFromResId());
    }

    @Test
    public void signInConfirmsTakingAHeldServerAndPicksOneProfile() {
        PagerActivity activity = launchRegistered("signin-device");
        // The device token is set before sign-in and is later expected to equal the token the
        // servers keep for server 3.
        assertTrue(waitUntil(() -> !LocalSettings.getDeviceToken().isEmpty(), 5000));

        tap(activity, "@signClick");
        assertTrue(waitUntil(() -> shows(activity, "Carol"), 5000));
        assertTrue(shows(activity, "Alice") && shows(activity, "Bob"));
        // Neither Lunch nor zzLunch is offered while a server is still being picked.
        assertFalse(shows(activity, "Lunch") || shows(activity, "zzLunch"));

        tap(activity, "Carol");
        // Picking a server already held by another pager asks for confirmation and names that
        // pager.
        assertTrue(shows(activity, "Carol has been assigned to PG 90. Sign in anyway?"));
        tap(activity, "Confirm");
        // After confirming, the profile list appears and one profile is chosen.
        assertTrue(waitUntil(() -> shows(activity, "Lunch"), 5000));
        tap(activity, "Lunch");

        assertTrue(waitUntil(() -> titleIs(activity, "Carol"), 10000));
        StandInState.Pager pager = servers.state.pager("signin-device");
        // Server 3 is now held by this pager, with profile 21 recorded.
        assertEquals(pager, servers.state.holder(3));
        assertEquals("21", pager.PROFILES);
        assertEquals(R.drawable.sign_out, signIcon(activity));
        assertTrue(waitUntil(() -> LocalSettings.getDeviceToken().equals(servers.state.cmsTokens.get(3)), 5000));
    }

    @Test
    public void aRefusedSignInKeepsThePopupAndOneClosedMidwayStillSignsIn() {
        addServer(4, "BOOKINGS");
        PagerActivity activity = launchRegistered("refused-device");

        tap(activity, "@signClick");
        assertTrue(waitUntil(() -> shows(activity, "BOOKINGS"), 5000));
        // Another pager is signed in as server 4 before the tap, so the host refuses and the app
        // shows the host's ERROR JSON verbatim.
        servers.state.signIn("pager-of-carol", 4, true, "");
        tap(activity, "BOOKINGS");
        tap(activity, "Lunch");
        assertTrue(waitUntil(() -> shows(activity, "{\"STATUS\":\"ERROR\",\"MESSAGE\":\"BOOKINGS is signed in on PG 90\"}"), 5000));
        // The refusal leaves server 4 with the other pager.
        assertEquals(4, (int) servers.state.pager("pager-of-carol").SERVER);
        back(activity);

        tap(activity, "@signClick");
        assertTrue(waitUntil(() -> shows(activity, "Alice"), 5000));
        tap(activity, "Alice");
        // the popup is closed before the host answers, which the stand-in does within a millisecond
        View lunch = AndroidHost.find(activity, "Lunch");
        while (!(lunch.getParent() instanceof AbsListView)) lunch = (View) lunch.getParent();
        // The loop above stops at the row that is a direct child of the AbsListView, which is the
        // view whose position performItemClick needs.
        AbsListView list = (AbsListView) lunch.getParent();
        list.performItemClick(lunch, list.getPositionForView(lunch), 0);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("user-signin")).dismiss();
        // Runs the dismiss at once instead of on a later frame.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Sign-in still completes with the popup already gone.
        assertTrue(waitUntil(() -> titleIs(activity, "Alice"), 15000));
    }

    @Test
    public void aZzzProfileMakesTheProfilesAMultipleChoice() {
        // A zzz-prefixed server is offered as a profile without its prefix. Its presence turns the
        // profile list into a multiple choice with a Confirm button.
        addServer(23, "zzzTerrace");
        PagerActivity activity = launchRegistered("multi-device");

        tap(activity, "@signClick");
        assertTrue(waitUntil(() -> shows(activity, "Alice"), 5000));
        tap(activity, "Alice");
        assertTrue(waitUntil(() -> shows(activity, "Terrace"), 5000));
        tap(activity, "Lunch");
        tap(activity, "Terrace");
        tap(activity, "Confirm");

        assertTrue(waitUntil(() -> titleIs(activity, "Alice"), 10000));
        // PROFILES holds the chosen ids separated by commas; comparing them as sets ignores their
        // order.
        assertEquals(new HashSet<>(Arrays.asList("21", "23")),
                new HashSet<>(Arrays.asList(servers.state.pager("multi-device").PROFILES.split(","))));
    }

    @Test
    public void signOutWarnsOnlyTheLastPagerAndReturnsToSignIn() {
        // Server id 1 is stored locally and one event is raised, so the sign-out can later be
        // checked for clearing both.
        PagerActivity activity = signedIn("DEMO", 11, "signout-device");
        LocalSettings.setServerId(activity, 1);
        AndroidHost.raise("TABLE=T1&ZONE=A&TYPE=SERVICE");
        assertTrue(waitUntil(() -> titleIs(activity, "Alice") && AndroidHost.pagerService().getEventList().size() == 1, 15000));

        tap(activity, "@signClick");
        // While another pager is signed in, sign-out asks the plain question, and No cancels it.
        assertTrue(waitUntil(() -> shows(activity, "Do you want to Logout?"), 5000));
        tap(activity, "No");

        // With the other pager signed out, this pager is the last one and the warning changes.
        servers.state.signOut("pager-of-carol");
        tap(activity, "@signClick");
        assertTrue(waitUntil(() -> shows(activity, "You are the last person logged in! Do you want to Logout?"), 5000));
        tap(activity, "Yes, logout");

        assertTrue(waitUntil(() -> titleIs(activity, "Pager 12"), 15000));
        assertEquals(R.drawable.sign_in, signIcon(activity));
        // After logout the device holds no server and the CMS gets server 1's logout. The stored
        // server id is removed and the event list is emptied.
        assertNull(servers.state.pager("signout-device").SERVER);
        assertTrue(waitUntil(() -> servers.state.cmsLogouts.contains(1), 5000));
        assertTrue(waitUntil(() -> !activity.getSharedPreferences("constants_settings", 0).contains("KEY_SERVER_ID"), 5000));
        assertTrue(AndroidHost.pagerService().getEventList().isEmpty());
    }
}
