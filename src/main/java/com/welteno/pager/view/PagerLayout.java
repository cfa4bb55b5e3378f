/*
 * A swipeable row for one SVPPagerEvent, held in the view's tag, that reports the event to the
 * host through cancelTableUnitEvent when swiped fully and may then place a call. setTag fills the
 * table, zone and timer views and picks the row colour from the shared attended and rejected sets.
 * A full swipe in onTranslateChange marks the event attended and starts an AttendingTask, whose
 * onPostExecute paints the result, may send a dismissal broadcast and may call makeCall. makeCall
 * resolves the number against the stored caller lists and either dials through the SIP engine at
 * once or first sends a push notification. RejectingTask follows the same request pattern for
 * rejections.
 */
package com.welteno.pager.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talletra.svp.SVPPagerEvent;
import com.welteno.pager.R;
import com.welteno.pager.activity.ConsumerActivity0Layout;
import com.welteno.pager.data.DataStore;
import com.welteno.pager.data.EventManager;
import com.welteno.pager.data.LocalSettings;
import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.pager.retrofit.CmsApi;
import com.welteno.pager.retrofit.HostApi;
import com.welteno.pager.retrofit.entity.Caller;
import com.welteno.pager.retrofit.entity.CallersResponse;
import com.welteno.pager.retrofit.entity.PushBody;
import com.welteno.support.Utils;
import com.welteno.support.view.SVPWatchView;
import com.xenione.libs.swipemaker.AbsCoordinatorLayout;
import com.xenione.libs.swipemaker.SwipeLayout;
import com.yanzhenjie.loading.dialog.LoadingDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import okhttp3.ResponseBody;

import org.obvelia.sipua.ui.Receiver;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PagerLayout extends AbsCoordinatorLayout {

    private SwipeLayout mForegroundView;
    private View mBackgroundView;
    /**
     * These sets are static so every row shares them and a recycled row can restore its colour.
     * Both are keyed by event timestamp, and synchronized, since the tasks change them off the UI
     * thread.
     */
    private static Set<Long> attendedEvents = Collections.synchronizedSet(new HashSet<>());
    private static Set<Long> rejectedEvents = Collections.synchronizedSet(new HashSet<>());

    public PagerLayout(Context context) {
        super(context);
    }

    public PagerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PagerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onTranslateChange(float globalPercent, int index, float relativePercent) {
        Log.i("CPLayout", String.format("onTranslateChange: globalPercent (%f) index (%d) relativePercent (%f)", globalPercent, index, relativePercent));
        // When index is 0 the background shows the attend label on green. Both tasks swap that
        // label for a connecting text while their request runs.
        if (index == 0) {
            ((TextView) mBackgroundView).setText(R.string.attend_uppercase);
            mBackgroundView.setBackgroundColor(this.getResources().getColor(R.color.swipe_green));
        }
        // At a full swipe the timestamp goes into attendedEvents before the request runs, so a row
        // rebound meanwhile already shows green. doInBackground removes it again on any failure.
        if (globalPercent == 1) {
            SVPPagerEvent event = (SVPPagerEvent) getTag();
            Log.i("CPLayout", "onTranslateChange: Pager Event : AttendingTask");

            attendedEvents.add(event.getTimeStamp());
            // The task's constructor normalises event.VOD. The timestamp is its only parameter,
            // which doInBackground reads as params[0].
            AttendingTask task = new AttendingTask(event.VOD);
            task.execute(event.getTimeStamp());
        }
    }

    private SVPPagerEvent getPagerEvent() {
        return (SVPPagerEvent) getTag();
    }

    @Override
    public void setTag(Object tag) {
        // Runs on every bind. The tag must be a non-null SVPPagerEvent, because it is cast and
        // then dereferenced below.
        SVPPagerEvent event = (SVPPagerEvent) tag;

        // getPagerEvent still returns the previous tag here, because super.setTag runs last. When
        // the row is rebound to an event with a different timestamp, the foreground slides back to
        // 0 so the old swipe offset does not carry over. Rebinding to the same event keeps the
        // offset.
        if ((getPagerEvent() != null && getPagerEvent().getTimeStamp() != event.getTimeStamp())) {
            mForegroundView = findViewById(R.id.foregroundView);
            mForegroundView.translateTo(0);
        }

        // check attended if background color is attended set back to green
        if (attendedEvents.contains(event.getTimeStamp())) {
            // Attended wins when a timestamp is in both sets. An event in neither set gets its own
            // getColor value.
            findViewById(R.id.foregroundView).setBackgroundColor(this.getResources().getColor(R.color.swipe_green));
        } else if (rejectedEvents.contains(event.getTimeStamp())) {
            findViewById(R.id.foregroundView).setBackgroundColor(this.getResources().getColor(R.color.swipe_red));
        } else {
            findViewById(R.id.foregroundView).setBackgroundColor(event.getColor());
        }

        // The trimmed copy is used only for the table and zone text. The timer and the "!!" check
        // below use the untrimmed event.
        SVPPagerEvent trimmedEvent = EventManager.trimEventTableZone(event, "21.31");

        ((TextView) findViewById(R.id.table)).setText(trimmedEvent.getTable());
        ((TextView) findViewById(R.id.zone)).setText(trimmedEvent.getZoneName());
        ((SVPWatchView) findViewById(R.id.time)).start(event.getTimeStamp());

        // A zone name containing "!!" turns table, zone and time red. Otherwise they are reset to
        // black and grey, which is needed because a recycled row may still carry red from its last
        // event. 0xAA444444 is an ARGB grey with alpha 0xAA.
        if (event.getZoneName().contains("!!")) {
            ((TextView) findViewById(R.id.table)).setTextColor(Color.RED);
            ((TextView) findViewById(R.id.zone)).setTextColor(Color.RED);
            ((TextView) findViewById(R.id.time)).setTextColor(Color.RED);
        } else {
            ((TextView) findViewById(R.id.table)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.zone)).setTextColor(0xAA444444);
            ((TextView) findViewById(R.id.time)).setTextColor(Color.BLACK);
        }

        super.setTag(tag);
    }

    @Override
    public void doInitialViewsLocation() {
        mForegroundView = findViewById(R.id.foregroundView);
        mBackgroundView = findViewById(R.id.backgroundView);
        // This is the same anchor choice as DismissLayout: a no-claim setting of 1 sets both
        // anchors to 0, and other values use the right and left edges.
        if (LocalSettings.getNoClaim(getContext()) == 1) {
            mForegroundView.anchor(0, 0);
        } else {
            mForegroundView.anchor(getRight(), getLeft());
        }
    }

    /**
     * Resolves number with getCallerById. An unknown number is dialled as given. A known caller
     * whose TOKEN is shorter than 35 characters is added to call history and dialled by CALLER_ID.
     * A longer token goes through pushNotification, which dials only after the push succeeds. For
     * example, a 20-character token dials at once, while a 40-character one pushes first.
     */
    private void makeCall(String number) {
        Caller caller = getCallerById(number);
        if (caller == null) {
            Receiver.engine(getContext()).call(number, true);
        } else {
            if (caller.TOKEN.length() < 35) {
                DataStore.shared().addToHistoryCalls(caller);
                Receiver.engine(getContext()).call(caller.CALLER_ID, true);
            } else {
                pushNotification(caller);
            }
        }
    }

    /**
     * Shows a loading dialog, then posts a push to the CMS with the caller's TOKEN, this device's
     * caller name and a fresh calling id. On an HTTP success it waits 4000 ms before recording
     * history, dialling and closing the dialog. An error status or a transport failure closes the
     * dialog and toasts the response message or the exception message instead.
     */
    private void pushNotification(final Caller caller) {
        CmsApi service = ApiBuilder.shared().getCmsGson();
        // The Handler binds to the thread that calls this method, which is the UI thread when
        // reached from AttendingTask.onPostExecute, so the delayed dial runs there.
        Handler handler = new Handler();

        int color = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        final LoadingDialog dialog = new LoadingDialog(getContext());
        dialog.setCircleColors(color, color, color);
        dialog.show();

        // A new random UUID per push gives repeated pushes to the same caller distinct calling
        // ids.
        String callingId = UUID.randomUUID().toString();
        String name = DataStore.shared().getCallerName();

        PushBody.Content content = new PushBody.Content(caller.CALLER_ID, name, callingId);
        PushBody body = new PushBody(caller.TOKEN, content, true);

        service.pushNotification(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    handler.postDelayed(() -> {
                        DataStore.shared().addToHistoryCalls(caller);
                        Receiver.engine(getContext()).call(caller.CALLER_ID, true);
                        dialog.dismiss();
                    }, 4000);
                } else {
                    dialog.dismiss();
                    Toast.makeText(getContext(), response.message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dialog.dismiss();
                Toast.makeText(getContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Searches PAGERS, then REPEATERS, then UNITS, and returns the first exact CALLER_ID match. An
     * id present in more than one list resolves to its earliest list, and the result is null when
     * nothing matches. The response and all three lists must be non-null.
     */
    private Caller getCallerById(String id) {
        CallersResponse callers = DataStore.shared().getListCaller();
        for (Caller caller : callers.PAGERS) {
            if (caller.CALLER_ID.equals(id)) {
                return caller;
            }
        }
        for (Caller caller : callers.REPEATERS) {
            if (caller.CALLER_ID.equals(id)) {
                return caller;
            }
        }
        for (Caller caller : callers.UNITS) {
            if (caller.CALLER_ID.equals(id)) {
                return caller;
            }
        }
        return null;
    }

    /**
     * Reports a rejection through rejectTableUnitEvent and paints the row red on success. It
     * mirrors AttendingTask but uses rejectedEvents, and its onPostExecute neither restores the
     * background label nor places a call.
     */
    @SuppressLint("StaticFieldLeak")
    private class RejectingTask extends AsyncTask<Long, Void, Long> {

        String mac;
        StringBuilder message = new StringBuilder();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // mac is read here on the UI thread, before doInBackground sends it with the request.
            mac = Utils.getDeviceMacAddress(getContext());
            ((TextView) mBackgroundView).setText(R.string.connecting_uppercase);
        }

        @Override
        protected Long doInBackground(Long... params) {
            long eventTimeStamp = params[0];
            try {
                HostApi restApi = ApiBuilder.shared().lastHostGsonScalars();
                // With no host API the timestamp is taken out of rejectedEvents, and the thrown
                // text reaches message through the catch below.
                if (restApi == null) {
                    rejectedEvents.remove(eventTimeStamp);
                    throw new Exception("Please try again later");
                }

                Response<String> rs = restApi.rejectTableUnitEvent(mac, eventTimeStamp).execute();
                String error = "Unknown error";
                // The result is encoded as follows: the timestamp when the body has "STATUS"
                // followed by the word "OK", the negated timestamp on "Invalid UID" (1500 becomes
                // -1500), and otherwise null with message filled in.
                if (rs.isSuccessful() && (error = rs.body()) != null) {
                    if (error.matches("(?s).*STATUS\\W*OK\\b.*")) {
                        return eventTimeStamp;
                    } else if (error.contains("Invalid UID")) {
                        return -(eventTimeStamp);
                    } else {
                        message.append(error);
                    }
                } else {
                    ResponseBody errorBody;
                    // A non-success with an error body reports that body, and if reading it
                    // throws, message gets "Unknown error". The else case covers a successful
                    // response with a null body, or a failure without an error body, and reports
                    // the Response's own toString.
                    if (!rs.isSuccessful() && (errorBody = rs.errorBody()) != null) {
                        try {
                            error = errorBody.string();
                        } catch (Exception e) {
                        }
                        message.append(error);
                    } else {
                        message.append(rs.toString());
                    }
                }
            } catch (Exception e) {
                message.append(e.getMessage());
            }

            // Every failure path reaches this point. The null result makes onPostExecute toast
            // message instead of painting.
            rejectedEvents.remove(eventTimeStamp);
            return null;
        }

        @Override
        protected void onPostExecute(Long eventTimeStamp) {
            super.onPostExecute(eventTimeStamp);

            // A non-null result means the host accepted the request: the row turns red and the
            // value is added to rejectedEvents as returned. A negative "Invalid UID" result is
            // negated back for dismissedEvents before the broadcast, so -1700 records 1700.
            if (eventTimeStamp != null) {
                mForegroundView.setBackgroundColor(getResources().getColor(R.color.swipe_red));
                rejectedEvents.add(eventTimeStamp);
                if (eventTimeStamp < 0) {
                    ConsumerActivity0Layout.dismissedEvents.add(-eventTimeStamp);
                    Intent intent = new Intent("ACTIVITY_ON_EVENT_DISMISSED");
                    LocalBroadcastManager.getInstance(mForegroundView.getContext()).sendBroadcast(intent);
                }
            } else {
                Toast.makeText(getContext(), message.toString(), Toast.LENGTH_LONG).show();
            }

            // On both outcomes the foreground slides back to 0 and both anchors are set to the
            // left edge.
            mForegroundView.translateTo(0);
            mForegroundView.anchor(getLeft(), getLeft());
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class AttendingTask extends AsyncTask<Long, Void, Long> {

        String mac;
        String vod;
        StringBuilder message = new StringBuilder();

        /**
         * vod is trimmed, and null, blank or the text "null" leave the field null. So " 42 "
         * stores "42" and " null " stores nothing. A null field later suppresses the call.
         */
        public AttendingTask(String vod) {
            if (vod != null && ((vod = vod.trim()).length() > 0) && (!vod.equals("null")))
                this.vod = vod;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mac = Utils.getDeviceMacAddress(getContext());
            ((TextView) mBackgroundView).setText(R.string.connecting_uppercase);
        }

        @Override
        protected Long doInBackground(Long... params) {
            long eventTimeStamp = params[0];
            try {
                HostApi restApi = ApiBuilder.shared().lastHostGsonScalars();
                if (restApi == null) {
                    attendedEvents.remove(eventTimeStamp);
                    throw new Exception("Please try again later");
                }

                Call<String> call = restApi.cancelTableUnitEvent(mac, eventTimeStamp);
                Response<String> rs = call.execute();
                String error = "Unknown error";
                if (rs.isSuccessful() && (error = rs.body()) != null) {
                    // The DOTALL pattern accepts STATUS followed by any non-word characters and
                    // then the whole word OK, anywhere in the body, even across line breaks. So
                    // {"STATUS":"OK"} matches but STATUS:OKAY does not.
                    if (error.matches("(?s).*STATUS\\W*OK\\b.*")) {
                        return eventTimeStamp;
                    } else if (error.contains("Invalid UID")) {
                        return -(eventTimeStamp);
                    } else {
                        message.append(error);
                    }
                } else {
                    ResponseBody errorBody;
                    if (!rs.isSuccessful() && (errorBody = rs.errorBody()) != null) {
                        try {
                            error = errorBody.string();
                        } catch (Exception e) {
                        }
                        message.append(error);
                    } else {
                        message.append(rs.toString());
                    }
                }
            } catch (Exception e) {
                message.append(e.getMessage());
            }

            // Every failure undoes the add made in onTranslateChange, so a later setTag no longer
            // paints the row green.
            attendedEvents.remove(eventTimeStamp);
            return null;
        }

        @Override
        protected void onPostExecute(Long eventTimeStamp) {
            super.onPostExecute(eventTimeStamp);

            if (eventTimeStamp != null) {
                // A row recycled meanwhile for another event gets its colour from that event.
                if (getPagerEvent() != null && getPagerEvent().getTimeStamp() == Math.abs(eventTimeStamp)) {
                    mForegroundView.setBackgroundColor(getResources().getColor(R.color.swipe_green));
                }
                attendedEvents.add(eventTimeStamp);
                // A negative result means the host answered "Invalid UID". The positive timestamp
                // is added to dismissedEvents and ACTIVITY_ON_EVENT_DISMISSED is broadcast
                // locally.
                if (eventTimeStamp < 0) {
                    ConsumerActivity0Layout.dismissedEvents.add(-eventTimeStamp);
                    Intent intent = new Intent("ACTIVITY_ON_EVENT_DISMISSED");
                    LocalBroadcastManager.getInstance(mForegroundView.getContext()).sendBroadcast(intent);
                }
                // A call follows only a STATUS OK result with a non-null vod and an existing SIP
                // engine. An Invalid UID result or an empty vod ends without dialling.
                if (eventTimeStamp > 0 && vod != null && Receiver.mObveliaEngine != null) {
                    makeCall(vod);
                }
            } else {
                Toast.makeText(getContext(), message.toString(), Toast.LENGTH_LONG).show();
            }

            // The foreground is reset and the attend label restored on both outcomes, replacing
            // the connecting text set in onPreExecute.
            mForegroundView.translateTo(0);
            mForegroundView.anchor(getLeft(), getLeft());
            ((TextView) mBackgroundView).setText(R.string.attend_uppercase);
        }
    }
}
