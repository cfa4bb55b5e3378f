/*
 * Drives the signed-in pager app against the served state in `servers.state`. It checks the push
 * token upload, voice pushes and their dialog, notifications posted while the screen is away, VOD
 * being switched on and off, the call list and SampleService. Each test signs a device in through
 * the three-argument signedIn, acts through `tap`, `cmsPush` and the host's helpers, then polls
 * with `waitUntil` until the served state or the screen shows the expected result. The VOD and
 * call checks read process-wide state: default shared preferences, `DataStore.shared()` and
 * `Receiver.mObveliaEngine`.
 */
package com.welteno.pager;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.welteno.pager.activity.ListCallerActivity;
import com.welteno.pager.data.DataStore;
import com.welteno.pager.data.LocalSettings;
import com.welteno.standin.AndroidHost;
import com.welteno.standin.StandInState;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.obvelia.sipua.ui.Receiver;
import org.obvelia.sipua.ui.RegisterService;
import org.robolectric.RuntimeEnvironment;

import static com.welteno.standin.AndroidHost.cmsPush;
import static com.welteno.standin.AndroidHost.shows;
import static com.welteno.standin.AndroidHost.tap;
import static com.welteno.standin.AndroidHost.top;
import static com.welteno.standin.AndroidHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 to 16: push token, pushes, VOD, calls and SampleService. */
public class PushVodCallTest extends StandInCase {

    /**
     * Registers the device with template 11 when the area is "DEMO" and with 0 otherwise, then
     * signs it in and launches the screen through the base class. It grants RECORD_AUDIO to the
     * application only when asked, sets server id 1 and waits up to 15 seconds for the header to
     * show the signed-in user. The VOD test passes false so that the app has to request the
     * permission itself.
     */
    private PagerActivity signedIn(String area, String device, boolean allowRecordAudio) {
        PagerActivity activity = signedIn(area, area.equals("DEMO") ? 11 : 0, device);
        if (allowRecordAudio) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        LocalSettings.setServerId(activity, 1);
        assertTrue(waitUntil(() -> titleIs(activity, "Alice"), 15000));
        return activity;
    }

    /** A second voice file, in the kitchen, at the URL given. */
    private void kitchenVoice(String url) {
        // Voice 502 joins the served voice list beside 501, and callers add it before signing in.
        // The failure test points it at "missing.wav" and the notification test at "tone.wav".
        StandInState.Voice voice = new StandInState.Voice();
        voice.ID = 502;
        voice.URL = url;
        voice.FROM = "Kitchen";
        voice.TYPE = "VOICE";
        servers.state.data.voices.add(voice);
    }

    /**
     * The VOD tests read "username", "password", "server", "stun_server_port" and "on" from these
     * default preferences.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void thePushTokenGoesToTheHostOnceItIsFound() {
        // The device is registered but never signed in, so the token has to reach the host without
        // a sign-in.
        servers.state.register("DEMO", "token-device", 11);
        host.launch("token-device");
        // Polls up to 20 seconds until the local token is non-empty and equals the TOKEN the host
        // holds for this pager.
        assertTrue(waitUntil(() -> !LocalSettings.getDeviceToken().isEmpty()
                && LocalSettings.getDeviceToken().equals(servers.state.pager("token-device").TOKEN), 20000));
        assertTrue(LocalSettings.getDeviceToken().startsWith("android_"));
    }

    @Test
    public void aVoicePushOpensTheRecordingOnceAndListeningMarksItAttended() {
        PagerActivity activity = signedIn("DEMO", "voice-device", false);
        // The same push is sent twice. The checks below expect a single list row and a single
        // dialog, so a repeated FILE id opens the recording only once.
        cmsPush("FILE=501");
        cmsPush("FILE=501");
        assertTrue(waitUntil(() -> shows(activity, "From: Front desk"), 5000));
        assertEquals(1, ((android.widget.ListView) activity.findViewById(R.id.eventListView)).getChildCount());
        assertEquals(1, AndroidHost.shownDialogs().size());

        // stopped while it loads, it is neither played nor marked
        tap(activity, "Play");
        // Tapping the play icon while the recording still loads stops it. After 1.5 seconds of run
        // time the host must still show ATTENDED as 0.
        tap(activity, "@imgPlayIcon");
        AndroidHost.runFor(1500);
        assertEquals(0, servers.state.voice(501).ATTENDED);

        // the screen turns: the dialog comes back with its recording
        PagerActivity turned = (PagerActivity) AndroidHost.rotate();
        // AndroidHost.rotate() returns the new activity, and the dialog with the same sender must
        // reappear on it, still only once.
        assertTrue(waitUntil(() -> shows(turned, "From: Front desk"), 5000));
        assertEquals(1, AndroidHost.shownDialogs().size());
        tap(turned, "Play");
        // This time playback runs, so within 5 seconds the host records the voice as attended and
        // by whom.
        assertTrue(waitUntil(() -> servers.state.voice(501).ATTENDED == 1, 5000));
        assertEquals("Pager 12", servers.state.voice(501).ATTENDED_BY);
        // The dialog closes by itself after playback, and assertPlayed then checks that no "Failed
        // to play audio" toast was shown.
        assertTrue(waitUntil(() -> !shows(turned, "From: Front desk"), 3000));
        assertPlayed();
    }

    @Test
    public void aRecordingThatFailsToPlayIsNotMarkedAttended() {
        kitchenVoice("missing.wav");
        PagerActivity activity = signedIn("DEMO", "failing-voice-device", false);
        cmsPush("FILE=502");
        assertTrue(waitUntil(() -> shows(activity, "From: Kitchen"), 5000));
        tap(activity, "Play");
        // The button showing "Play" again within 3 seconds marks the end of the failed attempt.
        // Another 1.5 seconds pass before the host is checked.
        assertTrue(waitUntil(() -> shows(activity, "Play"), 3000));
        AndroidHost.runFor(1500);
        // The failed play leaves ATTENDED at 0, and the dialog stays open.
        assertEquals(0, servers.state.voice(502).ATTENDED);
        assertTrue(shows(activity, "From: Kitchen"));
    }

    @Test
    public void pushesWhileTheScreenIsAwayBecomeNotificationsThatOpenIt() throws Exception {
        kitchenVoice("tone.wav");
        PagerActivity activity = signedIn("DEMO", "away-device", false);
        // paused under another window, the screen takes no broadcast: a voice push is a notification
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        // With the activity paused, this voice push must surface as a notification carrying its
        // BODY text.
        cmsPush("FILE=502&TITLE=Kitchen&BODY=A kitchen message");
        assertTrue(waitUntil(() -> AndroidHost.notifications().contains("A kitchen message"), 5000));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);

        // With the app in the background, a voice push and a plain text push both become
        // notifications.
        AndroidHost.home();
        cmsPush("FILE=501&TITLE=Front desk&BODY=A voice message");
        cmsPush("TITLE=Hello&BODY=Table 4 is waiting");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly two notifications are expected here, and the one at index 0 is on the "Audio
        // Recording" channel.
        assertTrue(waitUntil(() -> shadowOf(manager).size() == 2, 5000));
        assertEquals("Audio Recording", shadowOf(manager).getNotification(0).getChannelId());
        // Tapping the voice notification must bring PagerActivity back on screen with the
        // recording's dialog open.
        AndroidHost.tapNotification("A voice message");
        assertTrue(waitUntil(() -> PagerActivity.isOnScreen && shows(top(), "From: Front desk"), 5000));

        AndroidHost.home();
        // A plain text push, once tapped, only brings back the main screen: the header shows the
        // user and no voice dialog is open.
        cmsPush("TITLE=Hello&BODY=Table 5 is waiting");
        assertTrue(waitUntil(() -> AndroidHost.notifications().contains("Table 5 is waiting"), 5000));
        AndroidHost.tapNotification("Table 5 is waiting");
        assertTrue(waitUntil(() -> PagerActivity.isOnScreen && titleIs(top(), "Alice") && !shows(top(), "From: Front desk"), 5000));
    }

    @Test
    public void vodIsSwitchedOnWithTheCmsAccountOnceRecordAudioIsAllowedAndOffAtSignOut() {
        PagerActivity activity = signedIn("DEMO", "vod-device", false);
        // Without RECORD_AUDIO the app requests it. Until the answer, the caller id, privacy,
        // speaker and STUN port are already set, but the engine is still null.
        assertTrue(waitUntil(() -> shadowOf(activity).getLastRequestedPermission() != null, 5000));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("2001", DataStore.shared().getCallerId());
        assertTrue(DataStore.shared().getIsPrivacy() && DataStore.shared().isSpeakerOn());
        assertEquals("3478", prefs().getString("stun_server_port", null));
        assertNull(Receiver.mObveliaEngine);

        // Granting the permission switches VOD on. The username equals the caller id, the engine
        // registers and RegisterService starts within 2 seconds.
        AndroidHost.answerPermissions(activity, true);
        assertEquals("2001", prefs().getString("username", null));
        assertEquals("sip-2001", prefs().getString("password", null));
        assertEquals("127.0.0.1", prefs().getString("server", null));
        assertTrue(Receiver.mObveliaEngine.isRegistered());
        assertTrue(waitUntil(() -> AndroidHost.runningService(RegisterService.class) != null, 2000));

        // Signing out goes through a confirmation dialog. After "Yes" the service must stop within
        // 15 seconds.
        tap(activity, "@signClick");
        assertTrue(waitUntil(() -> shows(activity, "Yes"), 5000));
        tap(activity, "Yes");
        assertTrue(waitUntil(() -> AndroidHost.runningService(RegisterService.class) == null, 15000));
        // The default here is true, so this passes only if "on" was written as false, not merely
        // left unset.
        assertFalse(prefs().getBoolean("on", true));
        assertNull(Receiver.mObveliaEngine);
    }

    @Test
    public void withoutACallerIdVodStaysOffAndThereIsNoCallButton() {
        // The "EMPTY" area gets template 0 and RECORD_AUDIO is granted up front, so a missing
        // permission is not what keeps VOD off here.
        PagerActivity activity = signedIn("EMPTY", "no-sip-device", true);
        // The app logs this message under "DlyActivity" when it leaves VOD off.
        assertTrue(waitUntil(() -> logged("DlyActivity", "onPagerSignedIn:  VOD is not enabled"), 5000));
        assertNull(Receiver.mObveliaEngine);
        assertTrue(DataStore.shared().getCallerId().isEmpty());
        assertFalse(shows(activity, "Call"));
    }

    @Test
    public void theCallListCallsAShortTokenAtOnceAndPushesALongOneFirst() throws Exception {
        PagerActivity activity = signedIn("DEMO", "call-device", true);
        // The test waits for both the engine and the Call button before opening the call menu.
        assertTrue(waitUntil(() -> Receiver.mObveliaEngine != null && shows(activity, "Call"), 5000));

        tap(activity, "Call");
        // With nobody queued, the call-back list opens empty and shows its notice.
        tap(activity, "Call-back queue");
        assertTrue(top() instanceof ListCallerActivity);
        assertTrue(shows(top(), "There is nobody to call."));
        AndroidHost.back(top());

        tap(activity, "Call");
        tap(activity, "Make a call");
        // The list is expected to hold other extensions and pagers, but neither this pager's own
        // 2001 nor the 4001 call button.
        assertTrue(waitUntil(() -> shows(top(), "3001 - Front desk"), 5000));
        assertTrue(shows(top(), "2090 - PG 90") && shows(top(), "3002 - Kitchen"));
        assertFalse(shows(top(), "2001 - PG 12") || shows(top(), "4001 - Call button 1"));

        tap(top(), "3001 - Front desk");
        // Tapping 3001 places the call at once, and the host records it as "2001>3001:1".
        assertTrue(waitUntil(() -> servers.state.callStates.contains("2001>3001:1"), 5000));
        tap(top(), "2090 - PG 90");
        // Tapping 2090 first sends one push carrying that pager's token, and no call is recorded
        // yet at that moment.
        assertTrue(waitUntil(() -> servers.state.pushes.size() == 1, 5000));
        assertTrue(servers.state.pushes.get(0).contains(servers.state.pager("pager-of-carol").TOKEN));
        assertFalse(servers.state.callStates.contains("2001>2090:1"));
        // The call to 2090 follows within 6 seconds, and the history then holds both calls.
        assertTrue(waitUntil(() -> servers.state.callStates.contains("2001>2090:1"), 6000));
        assertEquals(2, DataStore.shared().getHistoryCalls().size());

        // a screen closed while the pushed call waits places no call
        tap(top(), "2090 - PG 90");
        // A second tap on 2090 sends a second push. While that call waits, a tapped notification
        // takes over the screen.
        assertTrue(waitUntil(() -> servers.state.pushes.size() == 2, 5000));
        cmsPush("TITLE=Hello&BODY=Table 4 is waiting");
        assertTrue(waitUntil(() -> AndroidHost.notifications().contains("Table 4 is waiting"), 3000));
        AndroidHost.tapNotification("Table 4 is waiting");
        AndroidHost.runFor(5000);
        // After 5 more seconds "2001>2090:1" must appear exactly once, which is the call from the
        // first tap.
        assertEquals(1, java.util.Collections.frequency(servers.state.callStates, "2001>2090:1"));
    }

    @Test
    public void sampleServiceRunsVodInTheForegroundUntilStopped() {
        Application app = AndroidHost.startProcess("sample-device");
        // A StartVOD with no caller extras must neither set "on" nor post a foreground
        // notification.
        app.startService(new Intent(app, SampleService.class).setAction("StartVOD"));
        // A condition that is never true just lets 200 ms of run time pass, and the result is
        // ignored.
        waitUntil(() -> false, 200);
        // The default here is false, so "on" may be either unset or false.
        assertFalse(prefs().getBoolean("on", false));
        assertNull(shadowOf(AndroidHost.runningService(SampleService.class)).getLastForegroundNotification());

        // With caller, password and provider extras, the service goes to the foreground, writes
        // the caller as username and registers the engine.
        app.startService(new Intent(app, SampleService.class).setAction("StartVOD")
                .putExtra("caller", "2002").putExtra("password", "sip-2002").putExtra("provider", "127.0.0.1"));
        waitUntil(() -> false, 200);
        Notification notification = shadowOf(AndroidHost.runningService(SampleService.class)).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("welteno.pager.3", notification.getChannelId());
        assertEquals("2002", prefs().getString("username", null));
        assertTrue(Receiver.mObveliaEngine.isRegistered());

        app.startService(new Intent(app, SampleService.class).setAction("StopVOD"));
        // StopVOD ends the service within 2 seconds, writes "on" as false and clears the engine.
        assertTrue(waitUntil(() -> AndroidHost.runningService(SampleService.class) == null, 2000));
        assertFalse(prefs().getBoolean("on", true));
        assertNull(Receiver.mObveliaEngine);
    }
}
