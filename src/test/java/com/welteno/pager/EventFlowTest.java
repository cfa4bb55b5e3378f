/*
 * Follows events raised on the host through to the pager's event list, sounds and dialogs. raise
 * sends a table event built from TABLE, ZONE, TYPE and optional MESSAGE, VOD, IMG, AUDIO or ISSUER
 * parameters and returns the host's JSON, from which uid takes the event id. Tests wait for rows
 * to appear, check their layout class, then swipe or tap them and check both the screen and
 * servers.state. Reflection reads private fields such as the service's sound pool and
 * PagerLayout's attended set.
 */
package com.welteno.pager;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welteno.pager.activity.ConsumerActivity0Layout;
import com.welteno.pager.dialogs.AudioDialog;
import com.welteno.pager.view.DismissLayout;
import com.welteno.pager.view.PagerLayout;
import com.welteno.standin.AndroidHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Set;

import static com.welteno.standin.AndroidHost.back;
import static com.welteno.standin.AndroidHost.raise;
import static com.welteno.standin.AndroidHost.row;
import static com.welteno.standin.AndroidHost.shows;
import static com.welteno.standin.AndroidHost.swipe;
import static com.welteno.standin.AndroidHost.tap;
import static com.welteno.standin.AndroidHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 to 9: the host's table events in the list, attended or dismissed by a swipe, and their dialogs. */
public class EventFlowTest extends StandInCase {

    /**
     * Counts the child views the list has laid out, not adapter items.
     */
    private static int rows(PagerActivity activity) {
        return ((ListView) activity.findViewById(R.id.eventListView)).getChildCount();
    }

    /**
     * Treats an IllegalArgumentException from row as no row for that table.
     */
    private static boolean hasRow(PagerActivity activity, String table) {
        try {
            row(activity, table);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Keeps the digits after "UID": in the raised JSON; for {"UID":42,"X":1} it gives 42. Text
     * without UID reaches parseLong unchanged and fails with NumberFormatException.
     */
    private static long uid(String raised) {
        return Long.parseLong(raised.replaceAll(".*\"UID\":(\\d+).*", "$1"));
    }

    /**
     * Reads a declared field, private or not, by reflection; owner is null for static fields.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Goes from the pager service's deviceHandle field to that handle's pool field.
     */
    private SoundPool soundPool() throws Exception {
        Object deviceHandle = field(com.welteno.pager.service.AbstractService.class, AndroidHost.pagerService(), "deviceHandle");
        return (SoundPool) field(com.welteno.support.DeviceHandle.class, deviceHandle, "pool");
    }

    /**
     * Counts shown dialogs whose R.id.text view is a TextView holding exactly this text; other
     * dialogs are skipped.
     */
    private static int dialogsShowing(String text) {
        int count = 0;
        for (Dialog dialog : AndroidHost.shownDialogs()) {
            if (dialog.getWindow().getDecorView().findViewById(R.id.text) instanceof TextView
                    && ((TextView) dialog.getWindow().getDecorView().findViewById(R.id.text)).getText().toString().equals(text)) count++;
        }
        return count;
    }

    @Test
    public void raisedEventsShowWithTheirLayoutsSoundVibrationAndOnePopup() throws Exception {
        PagerActivity activity = signedInShowingAlice("DEMO", 11, "events-device");
        raise("TABLE=T1&ZONE=Patio&TYPE=ALERT");
        raise("TABLE=T2&ZONE=Bar&TYPE=SERVICE&MESSAGE=Two coffees please\n*Table: T2");
        // ALERT and SERVICE should give PagerLayout rows, BILL a DismissLayout row, and the ISSUER
        // text should be shown.
        raise("TABLE=T3&ZONE=Hall&TYPE=BILL&ISSUER=Kiosk");

        assertTrue(waitUntil(() -> rows(activity) == 3, 10000));
        assertTrue(row(activity, "T1") instanceof PagerLayout);
        assertTrue(row(activity, "T2") instanceof PagerLayout);
        assertTrue(row(activity, "T3") instanceof DismissLayout);
        assertTrue(shows(activity, "Kiosk"));
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.welteno));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[] {2000, 1000, 2000, 1000}, shadowOf(vibrator).getPattern());
        // The popup shows the message without its *Table line, and only one such popup is open for
        // the three events.
        assertEquals(1, dialogsShowing("Two coffees please"));
        // At least one answer must come back over the socket.
        assertTrue(waitUntil(() -> servers.socketAnswers.get() > 0, 10000));
    }

    @Test
    public void eventsStillArriveAfterTheSocketOutlivesItsAutoDisconnectInterval() {
        // Sets an auto-disconnect interval of 8 on the first template before launch. After 20
        // seconds of run time a new event must still reach the list.
        servers.state.data.areas.get(0).templates.get(0).configs.addProperty("pager_auto_disconnect_interval", 8);
        PagerActivity activity = signedInShowingAlice("DEMO", 11, "reconnect-device");
        AndroidHost.runFor(20000);
        raise("TABLE=T4&ZONE=Bar&TYPE=ALERT");
        assertTrue(waitUntil(() -> hasRow(activity, "T4"), 10000));
    }

    @Test
    public void aDingerIntervalRepeatsTheSoundUntilTheScreenIsTouched() throws Exception {
        // A one-second dinger interval on the second template, with the device signed in on
        // template 12.
        servers.state.data.areas.get(0).templates.get(1).configs.addProperty("dg_ios_pager_dinger_interval", 1);
        PagerActivity activity = signedInShowingAlice("DEMO", 12, "dinger-device");
        raise("TABLE=T1&ZONE=Patio&TYPE=ALERT");
        assertTrue(waitUntil(() -> rows(activity) == 1, 10000));
        SoundPool pool = soundPool();
        // Clears earlier plays, so the wait only passes on a repeat within 1.5 seconds.
        shadowOf(pool).clearPlayed();
        assertTrue(waitUntil(() -> shadowOf(pool).wasResourcePlayed(R.raw.welteno), 1500));

        long t = SystemClock.uptimeMillis();
        // A down and an up event 10 ms apart count as one touch on the screen.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        AndroidHost.runFor(100);
        // Plays and logs are cleared after the touch, so the next interval tick must log that it
        // stops and play nothing.
        shadowOf(pool).clearPlayed();
        ShadowLog.clear();
        assertTrue(waitUntil(() -> logged("CPEvent", "playNotificationSound > stop interval sound"), 2000));
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.welteno));
    }

    @Test
    public void dismissReplacesMovingChangesTheZoneAndCancelRemoves() {
        PagerActivity activity = signedInShowingAlice("DEMO", 11, "changes-device");
        raise("TABLE=T4&ZONE=A&TYPE=SERVICE");
        assertTrue(waitUntil(() -> hasRow(activity, "T4") && row(activity, "T4") instanceof PagerLayout, 10000));
        // Same table T4: DISMISS turns the row into a DismissLayout.
        raise("TABLE=T4&ZONE=A&TYPE=DISMISS");
        assertTrue(waitUntil(() -> hasRow(activity, "T4") && row(activity, "T4") instanceof DismissLayout, 10000));
        // Zone A#B moves the event to zone B and shows it as a PagerLayout again, still as a
        // single row.
        raise("TABLE=T4&ZONE=A#B&TYPE=SERVICE");
        assertTrue(waitUntil(() -> hasRow(activity, "T4") && row(activity, "T4") instanceof PagerLayout
                && ((TextView) row(activity, "T4").findViewById(R.id.zone)).getText().toString().equals("B"), 10000));
        assertEquals(1, rows(activity));
        // CANCEL in the new zone B removes the last row.
        raise("TABLE=T4&ZONE=B&TYPE=CANCEL");
        assertTrue(waitUntil(() -> rows(activity) == 0, 10000));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void swipingARowAttendsItCallsItsVodAndAnUnknownUidDismissesIt() throws Exception {
        PagerActivity activity = signedIn("DEMO", 11, "attend-device");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(waitUntil(() -> titleIs(activity, "Alice"), 15000));
        long t5 = uid(raise("TABLE=T5&ZONE=Bar&TYPE=SERVICE&VOD=3001"));
        assertTrue(waitUntil(() -> hasRow(activity, "T5"), 10000));

        // Swiping a live event attends it: the host drops it and the row goes. Its uid is kept in
        // PagerLayout's static attendedEvents, and a call from caller 2001 to VOD 3001 is recorded
        // with state 1.
        swipe(activity, "T5");
        assertTrue(waitUntil(() -> !servers.state.live.containsKey(t5), 5000));
        assertTrue(waitUntil(() -> !hasRow(activity, "T5"), 10000));
        assertTrue(((Set<Long>) field(PagerLayout.class, null, "attendedEvents")).contains(t5));
        assertTrue(waitUntil(() -> servers.state.callStates.contains("2001>3001:1"), 5000));

        long t6 = uid(raise("TABLE=T6&ZONE=Bar&TYPE=ALERT"));
        assertTrue(waitUntil(() -> hasRow(activity, "T6"), 10000));
        // Taking T6 out of the host's live events first makes the swipe hit an unknown uid, which
        // dismisses the row locally instead of attending it.
        servers.state.live.remove(t6);
        swipe(activity, "T6");
        assertTrue(waitUntil(() -> !hasRow(activity, "T6"), 3000));
        assertTrue(ConsumerActivity0Layout.dismissedEvents.contains(t6));
    }

    @Test
    public void swipingADismissRowTakesItOffTheList() {
        PagerActivity activity = signedInShowingAlice("DEMO", 11, "dismiss-device");
        long t7 = uid(raise("TABLE=T7&ZONE=Hall&TYPE=BILL"));
        assertTrue(waitUntil(() -> hasRow(activity, "T7"), 10000));
        swipe(activity, "T7");
        assertTrue(waitUntil(() -> !hasRow(activity, "T7"), 3000));
        assertTrue(ConsumerActivity0Layout.dismissedEvents.contains(t7));
        // Swiping a BILL row only dismisses it locally; the host still lists the event as live.
        assertTrue(servers.state.live.containsKey(t7));
    }

    @Test
    public void aRowOpensItsMessageImageAndAudio() {
        PagerActivity activity = signedInShowingAlice("DEMO", 11, "dialogs-device");
        raise("TABLE=T8&ZONE=Bar&TYPE=SERVICE&MESSAGE=Look at this&IMG=1");
        // An event with a message opens its message dialog once, and back closes it.
        assertTrue(waitUntil(() -> hasRow(activity, "T8") && dialogsShowing("Look at this") == 1, 10000));
        back(activity);
        assertEquals(0, dialogsShowing("Look at this"));

        // The row's Message button reopens the same dialog.
        tap(activity, "Message");
        assertEquals(1, dialogsShowing("Look at this"));
        back(activity);
        tap(activity, "Image");
        // The Image button loads the event's picture, which the servers serve at 64 by 48 pixels.
        assertTrue(waitUntil(() -> shows(activity, "@imgEventImage")
                && ((ImageView) AndroidHost.find(activity, "@imgEventImage")).getDrawable() instanceof BitmapDrawable, 5000));
        android.graphics.Bitmap picture = ((BitmapDrawable) ((ImageView) AndroidHost.find(activity, "@imgEventImage")).getDrawable()).getBitmap();
        assertEquals(64, picture.getWidth());
        assertEquals(48, picture.getHeight());
        tap(activity, "Close");
        assertFalse(shows(activity, "@imgEventImage"));

        raise("TABLE=T9&ZONE=Deck&TYPE=SERVICE&AUDIO=1&MESSAGE=Table nine speaks");
        // An audio event opens AudioDialog with its message. Play closes it, and assertPlayed
        // checks the playback.
        assertTrue(waitUntil(() -> shows(activity, "Table nine speaks") && AudioDialog.isShowing, 10000));
        tap(activity, "Play");
        assertTrue(waitUntil(() -> !AudioDialog.isShowing && !shows(activity, "Table nine speaks"), 5000));
        assertPlayed();
    }

    @Test
    public void anAudioDialogClosedWithItsScreenLetsTheNextScreenShowOne() throws Exception {
        PagerActivity activity = signedInShowingAlice("DEMO", 11, "audio-away-device");
        raise("TABLE=T9&ZONE=Deck&TYPE=SERVICE&AUDIO=1&MESSAGE=Table nine speaks");
        assertTrue(waitUntil(() -> shows(activity, "Table nine speaks") && AudioDialog.isShowing, 10000));
        // With the audio dialog still open the app goes home. Tapping a CMS push notification then
        // opens a new activity signed in as the same server.
        AndroidHost.home();
        AndroidHost.cmsPush("TITLE=Hello&BODY=Table 4 is waiting");
        assertTrue(waitUntil(() -> AndroidHost.notifications().contains("Table 4 is waiting"), 5000));
        AndroidHost.tapNotification("Table 4 is waiting");
        assertTrue(waitUntil(() -> AndroidHost.top() != activity && titleIs(AndroidHost.top(), "Alice"), 10000));

        raise("TABLE=T10&ZONE=Deck&TYPE=SERVICE&AUDIO=1&MESSAGE=Table ten speaks");
        // The next audio event must show on the new screen, so the static AudioDialog.isShowing
        // flag has to be cleared when the first screen closed.
        assertTrue(waitUntil(() -> shows(AndroidHost.top(), "Table ten speaks"), 10000));
    }
}
