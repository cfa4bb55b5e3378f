/*
 * Feeds host responses straight into an EventManager and reads its queue back as "TYPE table@zone"
 * strings. The tests cover apply order, cancel and dismiss matching, alert replacement, timeouts
 * and the repeated notification sound. Each event's first value becomes its time stamp, offset
 * from the current time so the timeout rules see the events as fresh. The sound test idles the
 * main looper to run what the manager posts.
 */
package com.welteno.pager.data;

import android.os.Handler;
import android.os.Looper;

import com.talletra.svp.SVPPagerEvent;
import com.talletra.svp.SVPTableUnitEventResponse;
import com.welteno.support.DeviceHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules by which the pager's queue follows the host's changes. */
@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a new manager. Its
     * handler is on the main looper, which the sound test advances by hand.
     */
    private final EventManager manager = new EventManager(RuntimeEnvironment.getApplication(),
            new Handler(Looper.getMainLooper()), new DeviceHandle());

    private static SVPPagerEvent event(long uid, String type, int seq, String table, String zone) {
        SVPPagerEvent e = new SVPPagerEvent();
        e.setTimeStamp(uid);
        e.setType(type);
        e.setSeq(seq);
        e.setTableName(table);
        e.setZoneName(zone);
        return e;
    }

    private void update(SVPPagerEvent... events) {
        SVPTableUnitEventResponse response = new SVPTableUnitEventResponse();
        response.queue_events = events;
        manager.updateEvents(response);
    }

    private List<String> queue() {
        List<String> list = new ArrayList<>();
        for (SVPPagerEvent e : manager.getEventList()) list.add(e.getType() + " " + e.getTable() + "@" + e.getZoneName());
        return list;
    }

    @Test
    public void aResponseIsAppliedOldestFirst() {
        // CANCEL (now+2) is listed before SERVICE (now+1). The queue ends empty only if SERVICE is
        // applied first and then cancelled, so a response is applied in time stamp order.
        long now = System.currentTimeMillis();
        update(event(now + 2, "CANCEL", 0, "T1", "A"), event(now + 1, "SERVICE", 0, "T1", "A"));
        assertTrue(queue().isEmpty());
    }

    @Test
    public void cancelMatchesBySeqOrTableWithinTheZone() {
        long now = System.currentTimeMillis();
        update(event(now, "SERVICE", 5, "T1", "A"), event(now + 1, "SERVICE", 0, "T2", "A"),
                event(now + 2, "SERVICE", 0, "T1", "B"));
        // Seq 5 matches T1@A even though the table given is X. T1@B is in another zone and stays;
        // the next cancel, with seq 0, matches by table T1 in zone B.
        update(event(now + 3, "CANCEL", 5, "X", "A"));
        assertEquals(list("SERVICE T2@A", "SERVICE T1@B"), queue());
        update(event(now + 4, "CANCEL", 0, "T1", "B"));
        assertEquals(list("SERVICE T2@A"), queue());
    }

    @Test
    public void dismissReplacesOnlyAnOpenEvent() {
        long now = System.currentTimeMillis();
        update(event(now, "SERVICE", 0, "T1", "A"));
        // The T1 dismiss replaces the open SERVICE. The T9 dismiss has nothing open and is not
        // added.
        update(event(now + 1, "DISMISS", 0, "T1", "A"), event(now + 2, "DISMISS", 0, "T9", "A"));
        assertEquals(list("DISMISS T1@A"), queue());
    }

    @Test
    public void anAlertReplacesItsTableButOtherTypesAreNotAddedTwice() {
        long now = System.currentTimeMillis();
        update(event(now, "ALERT", 0, "T1", "A"), event(now + 1, "SERVICE", 0, "T2", "A"));
        update(event(now + 2, "ALERT", 0, "T1", "A"), event(now + 3, "SERVICE", 0, "T2", "A"));
        assertEquals(list("ALERT T1@A", "SERVICE T2@A"), queue());
        // The second ALERT replaced the first, giving stamp now+2. The second SERVICE was dropped,
        // so the first keeps stamp now+1.
        assertEquals(now + 2, manager.getEventList().get(0).getTimeStamp());
        assertEquals(now + 1, manager.getEventList().get(1).getTimeStamp());
    }

    @Test
    public void alertsTimeOutAfterFiveMinutesAndOthersAfterThirty() {
        long now = System.currentTimeMillis();
        // Alerts aged 6 and 4 minutes and others aged 29 and 31: with limits of 5 and 30 minutes,
        // the 6- and 31-minute events are removed.
        manager.onCacheLoaded(list(event(now - 6 * 60_000, "ALERT", 0, "T1", "A"), event(now - 4 * 60_000, "ALERT", 0, "T2", "A"),
                event(now - 29 * 60_000, "SERVICE", 0, "T3", "A"), event(now - 31 * 60_000, "BILL", 0, "T4", "A")));
        manager.clearTimeoutEvents();
        assertEquals(list("ALERT T2@A", "SERVICE T3@A"), queue());
    }

    @Test
    public void aSecondSoundWhileTheIntervalRunsKeepsOneRepeat() {
        LocalSettings.setPagerDingerInterval(RuntimeEnvironment.getApplication(), 1);
        manager.playNotificationSound();
        // The second call comes 500 ms into the interval. The log is cleared so only plays in the
        // next 2.1 seconds count, and the test expects two there, from one repeat chain rather
        // than two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        manager.playNotificationSound();
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        int plays = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CPEvent")) {
            if (item.msg.equals("playNotificationSound > playIntervalSound")) plays++;
        }
        assertEquals(2, plays);
    }

    @SafeVarargs
    private static <T> List<T> list(T... items) {
        List<T> list = new ArrayList<>();
        for (T item : items) list.add(item);
        return list;
    }
}
