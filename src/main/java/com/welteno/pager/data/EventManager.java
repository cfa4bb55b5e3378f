/*
 * Keeps the list of active pager events and merges each server response into it, then decides
 * whether the device should sound or vibrate. updateEvents sorts a response by timestamp and walks
 * it: DISMISS replaces a matching entry, CANCEL removes matches, and any other type is added or
 * merged, with a zone written as "old#new" first clearing the old zone. Two events match when
 * their seq is positive and equal, or their tables are equal, and their zone names are also equal;
 * every lookup uses this rule. All methods that touch the queue are synchronized, and
 * clearTimeoutEvents expires entries by age. Sound goes through DeviceHandle, either once or
 * repeated on the main looper until a response arrives with no events.
 */
package com.welteno.pager.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talletra.svp.SVPPagerEvent;
import com.talletra.svp.SVPTableUnitEventResponse;
import com.welteno.pager.R;
import com.welteno.support.DeviceHandle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventManager
{
    private static final String TAG = "CPEvent";
    /**
     * Milliseconds added to an ALERT event's timestamp before comparing with the current time; the
     * field is not final, so the expiry can be changed at runtime.
     */
    public static long ALERT_EVENT_TIMEOUT = 1000 * 60 * 5;                           // 5 minutes
    /**
     * Expiry for every event type other than ALERT, in milliseconds, used the same way by
     * clearTimeoutEvents.
     */
    public static long SERVICE_EVENT_TIMEOUT = 1000 * 60 * 30;                        // 30 minutes
    /**
     * Marker for a table line inside an event message: trimEventMessage cuts the message at its
     * last occurrence, and trimEventTableZone reads the table name from a line that starts with
     * it.
     */
    public static final String PREFIX_TABLE = "*Table: ";
    public static final String PREFIX_ZONE = "*Zone: ";

    /**
     * This field and the three after it are reset at the start of every updateEvents call and
     * describe only the latest response. lastNewMessageId holds the timestamp of the last counted
     * event, or -1 when there was none.
     */
    public String lastNewMessageFound;
    public SVPPagerEvent lastEvent;
    public long lastNewMessageId;
    public int countNewEventWithMessage;
    /**
     * Set from getQueueSize of the latest response, or 0 when the response is null.
     */
    public int lastResponseSize;

    ///////////////////////////////////////////////////////////////////////////////
    private Handler handler;
    private DeviceHandle deviceHandle;
    /**
     * These defaults are overwritten by applySettings; defaultPostAlert decides whether
     * updateEvents plays one sound after the loop or lets each added event play its own.
     */
    private int defaultHaptic = 0;
    private boolean defaultPostAlert = true;
    private boolean defaultVibrateOnCancel = false;
    /**
     * Guarded by the synchronized methods; outside callers get a copy through getEventList.
     */
    private final List<SVPPagerEvent> queueEvents = new ArrayList<>();
    WeakReference<Context> weakContext;
    /**
     * Checked by playIntervalSound on every tick; only playNotificationSound sets it and only
     * stopNotiIntervalSound clears it.
     */
    private boolean isRunningIntervalNotiSound = false;
    /**
     * Bound to the main looper, so the repeating sound ticks run on the UI thread whatever thread
     * started them.
     */
    private final Handler intervalHandler = new Handler(Looper.getMainLooper());

    ///////////////////////////////////////////////////////////////////////////////
    public EventManager(Context context, Handler handler, DeviceHandle deviceHandle)
    {
        this.weakContext = new WeakReference<>(context);
        this.handler = handler;
        this.deviceHandle = deviceHandle;

        // Runs through getDeviceHandle, so after construction deviceHandle is non-null even when
        // null was passed in, and it has received haptic 0.
        this.applySettings(this.defaultHaptic, this.defaultPostAlert, this.defaultVibrateOnCancel);
    }

    /**
     * Resets the queue and the latest-response fields; lastResponseSize and any running interval
     * sound are left as they are.
     */
    public synchronized void clearEventsAtSignout()
    {
        this.lastNewMessageFound = null;
        this.lastEvent = null;
        this.lastNewMessageId = -1;
        this.countNewEventWithMessage = 0;
        this.queueEvents.clear();
    }

    /**
     * Expired events are collected first and removed after the loop, because removing inside the
     * indexed loop would skip the entry after each removal. For example, an ALERT stamped at 10:00
     * is dropped once the clock passes 10:05, and any other type once it passes 10:30; timestamps
     * must be in epoch milliseconds for this comparison.
     */
    public synchronized void clearTimeoutEvents()
    {
        ///////////////////////////////////////////////////////////////////////////////
        List<SVPPagerEvent> outOfDateEvents = new ArrayList<>();
        for (int i = 0; i < this.queueEvents.size(); i++) {
            SVPPagerEvent event = this.queueEvents.get(i);

            // The continue keeps ALERT events from also being tested against the longer service
            // timeout.
            if ("ALERT".equals(event.getType())) {
                if (event.getTimeStamp() + EventManager.ALERT_EVENT_TIMEOUT < System.currentTimeMillis()) {
                    Log.i(TAG, "cleanUpTask: Out of date event : " + event.toString());
                    outOfDateEvents.add(event);
                }
                continue;
            }

            if (event.getTimeStamp() + EventManager.SERVICE_EVENT_TIMEOUT < System.currentTimeMillis()) {
                Log.i(TAG, "cleanUpTask: Out of date event : " + event.toString());
                outOfDateEvents.add(event);
            }
        }

        ///////////////////////////////////////////////////////////////////////////////
        if (!outOfDateEvents.isEmpty()) {
            this.queueEvents.removeAll(outOfDateEvents);
        }
    }

    /**
     * The response is treated as empty when it is null, has no array, or has a zero-length array;
     * that stops the interval sound. When getQueueSize is 0 or less, the method returns after
     * resetting the latest-response fields and leaves the queue untouched.
     */
    public synchronized void updateEvents(SVPTableUnitEventResponse queueEventsResponse)
    {
        boolean noEvents = false;
        if (queueEventsResponse == null || queueEventsResponse.queue_events == null) {
            noEvents = true;
        }
        else
        {
            Log.i(TAG, "Begin: updateEvents => queueEvents: " + this.queueEvents.size()
                    + " total response event: " + queueEventsResponse.queue_events.length);
            if (queueEventsResponse.queue_events.length > 0) {
                noEvents = false;
            } else {
                noEvents = true;
            }
        }

        ///////////////////////////////////////////////////////////////////////////////
        if (noEvents) {
            // no events in the response => stop the interval sound
            stopNotiIntervalSound();
        }

        ///////////////////////////////////////////////////////////////////////////////
        this.lastNewMessageFound = null;
        this.lastEvent = null;
        this.lastNewMessageId = -1;
        this.countNewEventWithMessage = 0;
        this.lastResponseSize = queueEventsResponse == null ? 0 : queueEventsResponse.getQueueSize();
        if (this.lastResponseSize <= 0) {
            Log.i(TAG, "END: updateEvents => queueEvents: " + this.queueEvents.size());
            return;
        }

        ///////////////////////////////////////////////////////////////////////////////
        boolean isHaptic = this.defaultPostAlert;
        boolean isVibrateOnCancel = this.defaultVibrateOnCancel;

        boolean isCanceled = false;

        List<SVPPagerEvent> newEvents = new ArrayList<>();
        // Captured before any change, so cancel vibration reacts only to a net shrink. For
        // example, with 3 queued events, a response that cancels one and adds one leaves 3, which
        // is not below 3, so there is no vibration.
        int oldQueueSize = this.queueEvents.size();
        // Sorting the array in place by ascending timestamp makes later events in the same
        // response act last: a DISMISS after an add replaces it, and lastEvent ends as the newest
        // counted event. Null entries compare equal to everything.
        Arrays.sort(queueEventsResponse.queue_events, new Comparator<SVPPagerEvent>()
        {
            @Override
            public int compare(SVPPagerEvent e1, SVPPagerEvent e2)
            {
                if (e1 == null || e2 == null) {
                    return 0;
                }
                if (e1.getTimeStamp() < e2.getTimeStamp()) {
                    return -1;
                }
                if (e1.getTimeStamp() == e2.getTimeStamp()) {
                    return 0;
                }
                return 1;
            }
        });

        ///////////////////////////////////////////////////////////////////////////////
        Log.i(TAG, "===================== updateEvents ===============================");
        for (SVPPagerEvent feEvent : queueEventsResponse.queue_events) {
            ///////////////////////////////////////////////////
            Log.i(TAG,    "updateEvents:  " +
                    feEvent.getTimeStamp() +
                    " - " + feEvent.getTable() +
                    " - " + feEvent.getZoneName() +
                    " - " + feEvent.getType() +
                    ", message: " + feEvent.getMessage());

            ///////////////////////////////////////////////////
            int seq = feEvent.getSeq();
            String table = feEvent.getTable();
            String zoneName = feEvent.getZoneName();

            // CANCEL, DISMISS
            switch (feEvent.getType()) {
                // Replaces a matching queued event in place; with no match the event is dropped
                // and never added.
                case "DISMISS":
                    replaceEvent(feEvent);
                    break;
                // Removes every queued event that matches this seq or table together with this
                // zone, and records that a cancel happened for the vibration check below.
                case "CANCEL":
                    isCanceled = true;
                    newClearEvent(seq, table, zoneName, !isHaptic, isVibrateOnCancel);
                    break;
                default:
                    // [old zone]#[new zone]: clear the old zone, then move the event to the new zone
                    Pattern pattern = Pattern.compile("([^#]+)#(.+)");
                    Matcher matcher = pattern.matcher(zoneName);
                    if (matcher.matches()) {
                        Log.i(TAG, "updateEvents matches message: " + feEvent.getMessage());
                        newClearEvent(seq, table, matcher.group(1), !isHaptic, isVibrateOnCancel);
                        feEvent.setZoneName(matcher.group(2));
                    } else {
                        // An event with audio counts even without text, and lastNewMessageFound
                        // keeps whatever text an earlier event in this response set, or null.
                        if (feEvent.hasAudio()) {
                            this.lastEvent = feEvent;
                            this.lastNewMessageId = feEvent.getTimeStamp();
                            this.countNewEventWithMessage++;
                        } else if (feEvent.getMessage() != null) {
                            Log.i(TAG, "updateEvents no matches message: " + feEvent.getMessage());
                            // Only non-blank text counts; the trimmed text becomes
                            // lastNewMessageFound.
                            String feMessage = feEvent.getMessage().trim();
                            if (feMessage.length() > 0) {
                                this.lastEvent = feEvent;
                                this.lastNewMessageFound = feMessage;
                                this.lastNewMessageId = feEvent.getTimeStamp();
                                this.countNewEventWithMessage++;
                            }
                        } else {
                            Log.i(TAG, "updateEvents no matches message null: ");
                        }
                    }

                    ///////////////////////////////////////////////////
                    Log.i(TAG, "updateEvents addEvent");
                    // Every event that is neither DISMISS nor CANCEL reaches here, zone moves
                    // included, and is kept for the survival check after the loop.
                    addEvent(feEvent, !isHaptic);
                    newEvents.add(feEvent);
                    break;
            }
        }

        // play sound or vibrate
        boolean isShouldPlayNotiSound = false;
        if (isHaptic) {
            for (SVPPagerEvent newEvent: newEvents) {
                // An added event may have been removed again by a later CANCEL in the same
                // response, so sound plays only if at least one added event still has a match in
                // the queue.
                if (this.exists(newEvent)) {
                    // an added event is still in the queue
                    isShouldPlayNotiSound = true;
                    break;
                }
            }

            if (isShouldPlayNotiSound) {
                Log.i(TAG, "playNotiSound");
                this.playNotificationSound();
            } else if (isCanceled) {
                if (this.queueEvents.size() < oldQueueSize) {
                    if (isVibrateOnCancel) {
                        this.getDeviceHandle().vibrate(weakContext.get(), false);
                    }
                }
            }
        }

        Log.i(TAG, "END: updateEvents => queueEvents: " + this.queueEvents.size());
    }

    ///////////////////////////////////////////////////////////////////////////////
    public void stopNotiIntervalSound() {
        this.isRunningIntervalNotiSound = false;
        Log.i(TAG, "playNotificationSound > stopNotiIntervalSound");
    }

    /**
     * Repeats sound and vibration every pagerDingerInterval seconds on the main looper until
     * stopNotiIntervalSound clears the flag. The flag is checked before each play, so a stop takes
     * effect at the next tick. For example, 10 repeats every 10000 ms. Every tick goes through
     * intervalHandler, so a new start can drop the pending one and only one chain runs.
     */
    public void playIntervalSound(final int pagerDingerInterval) {
        if (!this.isRunningIntervalNotiSound) {
            Log.i(TAG, "playNotificationSound > stop interval sound");
            return;
        }

        Log.i(TAG, "playNotificationSound > playIntervalSound");
        // Each tick plays the sound and vibrates before scheduling the next one, so the first play
        // happens immediately rather than after one interval.
        this.getDeviceHandle().playNotiSound(weakContext.get(), R.raw.welteno);
        this.getDeviceHandle().vibrate(weakContext.get(), true);

        ///////////////////////////////////////////////////
        intervalHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playIntervalSound(pagerDingerInterval);
            }
        }, pagerDingerInterval * 1000);
    }

    public void playNotificationSound() {
        // The interval is read from preferences on every call, so a changed setting applies from
        // the next start; the default of 0 plays once.
        int pagerDingerInterval = LocalSettings.getPagerDingerInterval(weakContext.get());
        if (pagerDingerInterval > 0) {
            Log.i(TAG, "playNotificationSound, play interval pagerDingerInterval: " + pagerDingerInterval);
            // play interval mode infinity
            this.isRunningIntervalNotiSound = true;
            this.intervalHandler.removeCallbacksAndMessages(null);
            this.playIntervalSound(pagerDingerInterval);
        } else {
            Log.i(TAG, "playNotificationSound, play one pagerDingerInterval: " + pagerDingerInterval);
            // play onetime
            this.getDeviceHandle().playNotiSound(weakContext.get(), R.raw.welteno);
            this.getDeviceHandle().vibrate(weakContext.get(), true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    private void newClearEvent(int seq, String table, String zoneName, boolean isWSD, boolean isVibrateOnCancel)
    {
        List<SVPPagerEvent> removeItems = new ArrayList<>();
        for (SVPPagerEvent event : this.queueEvents) {
            if ((seq > 0 && seq == event.getSeq()) || event.getTable().equals(table)) {
                if (event.getZoneName().equals(zoneName)) {
                    removeItems.add(event);
                }
            }
        }

        if (isWSD && isVibrateOnCancel && !removeItems.isEmpty()) {
            this.getDeviceHandle().vibrate(this.weakContext.get(), false);
        }

        this.queueEvents.removeAll(removeItems);
    }

    /**
     * Used for ALERT events. The first match is overwritten at its position, so repeated alerts
     * for the same table and zone collapse into one entry carrying the latest data; with no match
     * the event is appended.
     */
    private void addOrReplaceEvent(SVPPagerEvent svpPagerEvent)
    {
        Log.i(TAG, "addOrReplaceEvent: " + svpPagerEvent.getMessage());
        boolean found = false;

        // when received ADD
        for (int j = 0; j < this.queueEvents.size(); j++) {
            if (((svpPagerEvent.getSeq() > 0 && this.queueEvents.get(j).getSeq() == svpPagerEvent.getSeq())
                    || this.queueEvents.get(j).getTable().equals(svpPagerEvent.getTable())) && this.queueEvents.get(j).getZoneName()
                    .equals(svpPagerEvent.getZoneName())
            ) {
                Log.i(TAG, "Add or Replace " + this.queueEvents.set(j, svpPagerEvent).toString());
                found = true;
                break;
            }
        }

        if (!found) {
            this.queueEvents.add(svpPagerEvent);
        }
    }
    /**
     * Only the first match is replaced, and nothing is appended when there is no match.
     */
    private void replaceEvent(SVPPagerEvent svpPagerEvent) {
        // when received DISMISS
        for (int j = 0; j < this.queueEvents.size(); j++) {
            if (((svpPagerEvent.getSeq() > 0 && this.queueEvents.get(j).getSeq() == svpPagerEvent.getSeq())
                    || this.queueEvents.get(j).getTable().equals(svpPagerEvent.getTable())) && this.queueEvents.get(j).getZoneName()
                    .equals(svpPagerEvent.getZoneName())
            ) {
                Log.i(TAG, "Replace " + this.queueEvents.set(j, svpPagerEvent).toString());
                break;
            }
        }
    }

    /**
     * Applies the same match rule as the other lookups and logs both the new and the matching
     * queued event when found.
     */
    private boolean exists(SVPPagerEvent e1) {
        for (int i = 0; i < this.queueEvents.size(); i++) {
            if (((e1.getSeq() > 0 && this.queueEvents.get(i).getSeq() == e1.getSeq())
                    || this.queueEvents.get(i).getTable().equals(e1.getTable()))
                    && this.queueEvents.get(i).getZoneName().equals(e1.getZoneName())
            ) {
                SVPPagerEvent e2 = this.queueEvents.get(i);
                Log.i(TAG, "exists new event: seq: " + e1.getSeq() + ", table: " + e1.getTable()
                    + ", zone name: " + e1.getZoneName() + ", message: " + e1.getMessage());
                Log.i(TAG, "exists old event: seq: " + e2.getSeq() + ", table: " + e2.getTable()
                    + ", zone name: " + e2.getZoneName() + ", message: " + e2.getMessage());
                return true;
            }
        }
        return false;
    }

    /**
     * ALERT events replace a match, while other types are appended only when no match exists, so
     * the first such event stays and later duplicates are skipped. Sound and vibration follow only
     * when isWSD is true, whether or not anything was added.
     */
    private void addEvent(SVPPagerEvent svpPagerEvent, boolean isWSD)
    {
        if (svpPagerEvent.getType().equals("ALERT")) {
            this.addOrReplaceEvent(svpPagerEvent);
        }
        else if (!exists(svpPagerEvent)) {
            // not exists then add new
            this.queueEvents.add(svpPagerEvent);
            Log.i(TAG, "addEvent message: " + svpPagerEvent.getMessage() + ", total after add: " + this.queueEvents.size());
        } else {
            Log.i(TAG, "addEvent message exists skip add: " + svpPagerEvent.getMessage());
        }

        if (!isWSD) {
            // if setting don't allow make noise =>>> do nothing
            return;
        }

        // if settings allow make noise ==>> allow playNotificationSound
        this.getDeviceHandle().playNotiSound(weakContext.get(), R.raw.welteno);
        this.getDeviceHandle().vibrate(this.weakContext.get(), true);
    }

    ///////////////////////////////////////////////////////////////////////////////
    public static String trimEventMessage(String message)
    {
        if (message == null) {
            return "";
        }

        message = message.trim();
        try {
            int index = message.lastIndexOf(EventManager.PREFIX_TABLE);
            if (index == 0) {
                message = "";
            } else if (index > 0) {
                message = message.substring(0, index);
            }
        } catch (Exception e) {
            // do nothing
        }

        try {
            int index = message.lastIndexOf(EventManager.PREFIX_ZONE);
            if (index == 0) {
                message = "";
            } else if (index > 0) {
                message = message.substring(0, index);
            }
        } catch (Exception e) {
            // do nothing
        }

        return message.trim();
    }

    /**
     * Returns a modified clone for display, leaving the passed event unchanged. For a device type
     * containing "tablet" and seq 7, table "12" shows as "[7] 12". A "*Table: " or "*Zone: " line
     * in the message overrides the table or zone, the last such line wins, and the seq prefix is
     * dropped in that case. deviceType must be non-null.
     */
    public static SVPPagerEvent trimEventTableZone(SVPPagerEvent pagerEvent, String deviceType)
    {
        SVPPagerEvent pe = pagerEvent.selfClone();

        String trimTable = pe.getTable();
        if (pe.getSeq() > 0 && deviceType.toLowerCase().contains("tablet")) {
            trimTable = "[" + pe.getSeq() + "] " + trimTable;
        }
        String trimZone = pe.getZoneName();

        try {
            if (pe.getMessage() != null && pe.getMessage().length() > 0) {
                String[] lines = pe.getMessage().split("\n");
                for (String line: lines) {
                    line = line.trim();
                    if (line.startsWith(EventManager.PREFIX_TABLE)) {
                        trimTable = line.substring(EventManager.PREFIX_TABLE.length());
                    } else if (line.startsWith(EventManager.PREFIX_ZONE)) {
                        trimZone = line.substring(EventManager.PREFIX_ZONE.length());
                    }
                }
            }
        } catch (Exception e) {
            // do nothing
        }

        pe.setTableName(trimTable);
        pe.setZoneName(trimZone);
        return pe;
    }

    ///////////////////////////////////////////////////////////////////////////////
    public synchronized void onCacheLoaded(List<SVPPagerEvent> cachedEvents)
    {
        this.queueEvents.clear();
        if (cachedEvents != null) {
            this.queueEvents.addAll(cachedEvents);
        }
    }

    public synchronized List<SVPPagerEvent> getEventList()
    {
        // A copy, so callers can iterate without holding the lock while updateEvents changes the
        // queue.
        return new ArrayList<>(this.queueEvents);
    }

    /**
     * Not synchronized. The wsd and vibrate-on-cancel values take effect at the next updateEvents,
     * while the haptic level is pushed to the device immediately.
     */
    public void applySettings(int haptic, boolean wsd, boolean vibrateOnCancel)
    {
        this.defaultHaptic = haptic;
        this.defaultPostAlert = wsd;
        this.defaultVibrateOnCancel = vibrateOnCancel;

        this.getDeviceHandle().setVibrationHaptic(this.defaultHaptic);
    }

    ///////////////////////////////////////////////////////////////////////////////
    private Handler getHandler()
    {
        if (this.handler == null) {
            this.handler = new Handler();
        }
        return this.handler;
    }

    private DeviceHandle getDeviceHandle()
    {
        // Reached only when null was passed to the constructor; the stored haptic level is applied
        // to the new handle.
        if (this.deviceHandle == null) {
            this.deviceHandle = new DeviceHandle();
            this.deviceHandle.setVibrationHaptic(this.defaultHaptic);
        }
        return this.deviceHandle;
    }

    ///////////////////////////////////////////////////////////////////////////////
    public void releaseResource() {
        // do nothing
    }
}
