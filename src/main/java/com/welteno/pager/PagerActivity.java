/*
 * Shows the pager screen and turns voice-recording pushes into list entries and playback dialogs.
 * A push arrives in one of two ways. While the screen is resumed, it comes as the "PAGER_FB_PUSH"
 * local broadcast. Otherwise it comes as a launch or new intent carrying the RemoteMessage under
 * "data". Both paths end in handlePayload, which parses the "file" value, keeps voice files only,
 * skips a repeat of the last ID, adds an event and opens the dialog. The static isOnScreen flag
 * tells PagerPushService whether to post its own notification, and call-state events from the
 * event bus are reported to the server.
 */
package com.welteno.pager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.talletra.svp.SVPPagerEvent;
import com.welteno.pager.activity.ConsumerActivityZSIP;
import com.welteno.pager.data.DataStore;
import com.welteno.pager.data.EventManager;
import com.welteno.pager.data.Flags;
import com.welteno.pager.data.MainStep;
import com.welteno.pager.data.PagerInfo;
import com.welteno.pager.dialogs.RecordingAudioDialog;
import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.pager.retrofit.entity.DingFile;
import com.welteno.support.Utils;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.obvelia.sipua.event.CallStateEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class PagerActivity extends ConsumerActivityZSIP {
    private static final String MAIN_TAG = "PagerActivity";

    /**
     * Static so PagerPushService can read it without a reference to this screen; set before
     * super.onStart and cleared after super.onStop.
     */
    public static boolean  isOnScreen = false;
    /**
     * ID of the last voice file handled by handlePayload; it starts at 0 and starts over in a
     * recreated screen.
     */
    private       int      currentVoiceRecordingFileId = 0;
    /**
     * Registered in onResume and unregistered in onPause, so it only receives pushes while the
     * screen is resumed.
     */
    private       BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(MAIN_TAG, "myReceiver onReceive");
            onNewMessage(intent);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActivityLayout();
        setupActivityReceiver();

        // Registered here and removed in onDestroy, so call-state events are still reported while
        // the screen is stopped.
        EventBus.getDefault().register(this);

        // When launched from a recording notification, the launch intent carries the RemoteMessage
        // under "data". A recreated screen has handled it already.
        if (savedInstanceState == null) handlePushNotification(getIntent());
    }

    @Override
    protected void onStart() {
        isOnScreen = true;
        super.onStart();

        // Paired with cleanBindService in onStop; between those points mService may be null, which
        // stopNotificationSound checks.
        setupBindService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        setupActivityToken();
        updateActionBarLastStatus();

        Log.i(MAIN_TAG, "onResume > registerReceiver");
        // While this registration is live, sendBroadcast in PagerPushService finds a receiver and
        // posts no notification of its own.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter("PAGER_FB_PUSH"));
    }

    @Override
    protected void onPause() {
        cleanActivityToken();
        super.onPause();
        Log.i(MAIN_TAG, "onPause unregisterReceiver");
        // Leaving the screen counts as a touch, which silences the repeating notification sound.
        onScreenTouchDown();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
    }

    @Override
    protected void onStop() {
        cleanBindService();
        super.onStop();
        isOnScreen = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(MAIN_TAG, "onNewIntent");
        handlePushNotification(intent);
    }

    /**
     * Refreshes the action bar and event list once the service is ready; the overrides below route
     * their data into updateActionBar and updateEventList.
     */
    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        onStepFlagPagerChanged();
        onEventChanged();
    }

    @Override
    protected void onRegisterRequired() {
        super.onRegisterRequired();
        showRegisterIfNot();
    }

    @Override
    protected void onStepFlagPagerChanged(MainStep step, Flags flags, PagerInfo pager) {
        super.onStepFlagPagerChanged(step, flags, pager);
        updateActionBar(step, flags, pager);
    }

    @Override
    protected void onEventChanged(List<SVPPagerEvent> events, SVPPagerEvent latest, long mode) {
        super.onEventChanged(events, latest, mode);

        updateEventList(events, latest, mode);
    }

    /**
     * Runs on the main thread. The state goes once to the last used host with the device MAC
     * address, the stored caller ID and the callee; the result is only logged and a failure is not
     * retried.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallStateEvent(final CallStateEvent event) {
        Timber.d("onCallStateEvent: %s", event.toString());

        ApiBuilder.shared().lastHost().updateCallState(
                        Utils.getDeviceMacAddress(PagerActivity.this),
                        DataStore.shared().getCallerId(),
                        event.callee,
                        event.state)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            Timber.d("Send state successfully");
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Timber.d("Send state failed");
                    }
                });

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Handles the local broadcast and returns quietly when the intent, the "data" message or its
     * map is null.
     */
    public void onNewMessage(Intent intent) {
        if (intent == null) return;

        Log.i(MAIN_TAG, "onNewMessage");

        RemoteMessage message = intent.getParcelableExtra("data");
        if (message == null) return;

        Map<String, String> payload = message.getData();
        if(payload == null) return ;
        handlePayload(payload);
    }

    /**
     * Only payloads with a "file" key are handled. An empty or unparsable value, or a file that is
     * not voice, ends the method without changing state.
     */
    private void handlePayload(Map<String, String> payload) {
        if (payload.containsKey("file")) {
            Log.i(MAIN_TAG, "handlePayload: file");
            String value = payload.get("file");
            if (value == null || TextUtils.isEmpty(value))
                return;
            DingFile file = DingFile.from(value);


            if (file == null) return;
            if (!file.isVoice()) return;
            Log.i(MAIN_TAG, "handlePayload > show dialog file: " + file.ID);

            // Only the previous ID is compared: pushes with IDs 5 then 5 open one dialog, while 5,
            // 7, 5 open three.
            if(currentVoiceRecordingFileId == file.ID){
                Log.i(MAIN_TAG, "handlePayload > duplicate file: " + file.ID);
                return;
            }

            // Recorded before the dialog opens, so a copy arriving while the dialog is up already
            // counts as a duplicate.
            currentVoiceRecordingFileId = file.ID;

            SVPPagerEvent event = new SVPPagerEvent();
            event.setType("VOICE");
            event.voiceFile = file;
            eventAdapter.addEvent(event);

            showVoiceDialog(event);
        }
    }

    public void clearVoiceEvents(){
        if (eventAdapter != null) {
            eventAdapter.clearVoiceEvents();
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its own controls; its listened
     * callback removes this same event object from the list. The "Pager " title is set only when
     * pagerInfo exists.
     */
    public void showVoiceDialog(final SVPPagerEvent event) {
        RecordingAudioDialog dialog = new RecordingAudioDialog();
        if (pagerInfo!=null)dialog.setPagerName("Pager " + pagerInfo.pagerIdCut());
        dialog.setListenedEventListener(new RecordingAudioDialog.ListenedEventListener() {
            @Override
            public void onListened() {
                eventAdapter.removeEvent(event);
            }
        });
        dialog.setFile(event.voiceFile);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "audio_recording");
    }

    @Override
    public void onScreenTouchDown() {
        super.onScreenTouchDown();
        stopNotificationSound();
    }

    /**
     * Does nothing when the service or its event manager is absent, for example before binding
     * completes.
     */
    @Override
    public void stopNotificationSound(){
        if (mService != null) {
            EventManager manager = mService.getEventManager();
            if (manager != null) {
                manager.stopNotiIntervalSound();
            }
        }
    }

    /**
     * Receives the launch intent from onCreate and later intents from onNewIntent; intents without
     * a "data" extra, such as a plain launcher start, are ignored.
     */
    public void handlePushNotification(Intent intent) {
        if (intent == null) return;
        if(!intent.hasExtra("data")) return;
        Log.i(MAIN_TAG, "handlePushNotification");
        RemoteMessage message = intent.getParcelableExtra("data");
        if (message == null) return;

        Map<String, String> payload = message.getData();

        if(payload == null) return ;
        handlePayload(payload);
    }
}
