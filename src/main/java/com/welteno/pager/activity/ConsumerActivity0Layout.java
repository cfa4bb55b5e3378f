/*
 * Builds the consumer screen's header bar, event list and call menus, and turns state pushed in
 * through updateActionBar and updateEventList into what the user sees. updateActionBar stores
 * step, flags and pager info in fields, and updateActionBarLastStatus redraws the header from
 * those fields alone, so the header follows the last pushed state. Incoming events are filtered
 * against the static dismissedEvents set before they reach eventAdapter, and a deadline event may
 * open an audio dialog or a one-time message popup. Caller lists are fetched from the CMS API by
 * group id, cached in DataStore, and grouped into a menu whose choices open ListCallerActivity.
 */
package com.welteno.pager.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talletra.svp.SVPPagerEvent;
import com.welteno.pager.R;
import com.welteno.pager.data.Constants;
import com.welteno.pager.data.DataStore;
import com.welteno.pager.data.EventManager;
import com.welteno.pager.data.Flags;
import com.welteno.pager.data.LocalSettings;
import com.welteno.pager.data.MainStep;
import com.welteno.pager.data.PagerInfo;
import com.welteno.pager.dialogs.AudioDialog;
import com.welteno.pager.dialogs.ConnectionStatusDialog;
import com.welteno.pager.dialogs.ImageEventDialog;
import com.welteno.pager.fragment.LogoutPopupFragment;
import com.welteno.pager.fragment.RegisterPopupFragment;
import com.welteno.pager.fragment.SigninPopupFragment2;
import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.pager.retrofit.CmsApi;
import com.welteno.pager.retrofit.entity.Caller;
import com.welteno.pager.retrofit.entity.CallersResponse;
import com.welteno.support.Utils;
import com.welteno.support.activity.AbstractActivity;
import com.welteno.wifis.WifiSupport;
import com.google.android.gms.common.GoogleApiAvailability;
import com.yanzhenjie.loading.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * setupActivityLayout has to run before updateActionBar, updateEventList or the menu methods,
 * because they all look up views in the layout it sets.
 */
public abstract class ConsumerActivity0Layout extends AbstractActivity {

    /**
     * Holds event timestamps, not ids; it is static, so every instance of this activity keeps
     * filtering those events out in updateEventList.
     */
    public static final Set<Long> dismissedEvents = new HashSet<>();

    /**
     * Static set of message ids already shown as a popup, so repeated updateEventList calls with
     * the same messageId show that message only once per process.
     */
    public static final HashSet<Long> showedMessageIds = new HashSet<>();

    protected void setupActivityLayout() {
        setContentView(R.layout.activity_consumer);
        // A tap on the left area shows device information, and a long press shows the connection
        // status dialog instead.
        findViewById(R.id.leftClick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInfoSelected();
            }
        });

        findViewById(R.id.leftClick).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showConnectionStatusDialog();
                return true;
            }
        });
        // An empty server on the pager info means the sign-in popup, otherwise the sign-out popup;
        // nothing happens until updateActionBar has supplied pagerInfo.
        findViewById(R.id.signClick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pagerInfo != null) {
                    if (pagerInfo.isServerEmpty()) {
                        onSigninSelected();

                    } else {
                        onSignoutSelected();
                    }
                }
            }
        });

        ((ListView)findViewById(R.id.eventListView)).setAdapter(eventAdapter);

        // Sets the call button's first visibility from the stored caller id;
        // updateActionBarLastStatus decides it again on each redraw.
        String callerId = DataStore.shared().getCallerId();
        Log.i("DlyActivity", "callerID: " + callerId);
        if (TextUtils.isEmpty(callerId)) {
            findViewById(R.id.btnCall).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnCall).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.btnCall).setOnClickListener((v) -> {
            showCallOptions();
        });

    }

    public void showConnectionStatusDialog() {
        ConnectionStatusDialog dialog = new ConnectionStatusDialog();
        dialog.show(getSupportFragmentManager(), "connection_status_dialog");
    }

    /**
     * Snapshot of the last pushed state; it stays at Init until the first updateActionBar call, so
     * the loading spinner stays visible until then.
     */
    @NonNull
    protected MainStep currentStep = MainStep.Init;
    protected final Flags currentFlags = new Flags();
    protected PagerInfo pagerInfo = null;

    /**
     * Non-null only while the register popup is open; it stops showRegisterIfNot from stacking a
     * second one and is cleared in onPopupDismissed.
     */
    private RegisterPopupFragment fragmentRegister = null;

    /**
     * Supplies the popup for a tapped event: the text view scrolls, so a long message stays
     * readable inside the dialog.
     */
    protected final EventAdapter eventAdapter = new EventAdapter() {
        @Override
        protected void showEventMessage(String eventMessage) {
            View contentView = LayoutInflater.from(ConsumerActivity0Layout.this)
                    .inflate(R.layout.popup_message, null, false);
            ((TextView) contentView.findViewById(R.id.text)).setText(eventMessage);
            ((TextView) contentView.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());
            AlertDialog alertDialog = new AlertDialog.Builder(ConsumerActivity0Layout.this)
                    .setView(contentView)
                    .setCancelable(true)
                    .create();
            showAlertDialog(alertDialog);
        }
    };

    /**
     * Redraws the header using only currentStep, currentFlags and pagerInfo, so it can be called
     * again at any time to repaint the same state.
     */
    protected void updateActionBarLastStatus() {
        Log.i("DlyActivity", "updateActionBarLastStatus");
        final MainStep step = currentStep;
        final Flags flags = currentFlags;
        final PagerInfo pager = pagerInfo;

        // Either flag being set paints the status circle red; for example flagInternet true with
        // flagHost false still gives red, and only both false gives green.
        if (flags.flagInternet || flags.flagHost) {
            findViewById(R.id.actionIcon).setBackgroundResource(R.drawable.shape_action_circle_red);
        } else {
            findViewById(R.id.actionIcon).setBackgroundResource(R.drawable.shape_action_circle_green);
        }

        String callerId = DataStore.shared().getCallerId();
        // Any step other than Main shows the spinner, disables the list and hides the sign icon,
        // then falls through to the app-name title with sign clicks disabled.
        if (step != MainStep.Main) {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
            findViewById(R.id.eventListView).setEnabled(false);
            findViewById(R.id.actionSignIcon).setVisibility(View.INVISIBLE);

        } else {
            findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            findViewById(R.id.eventListView).setEnabled(true);

            // With no pager, or a pager with an empty id, the sign icon is shown disabled and
            // control reaches the app-name reset below.
            if (pager == null) {
                findViewById(R.id.actionSignIcon).setVisibility(View.VISIBLE);
                ((ImageView)findViewById(R.id.actionSignIcon)).setImageResource(R.drawable.sign_disable);

            } else {
                if (pager.isPagerIdEmpty()) {
                    findViewById(R.id.actionSignIcon).setVisibility(View.VISIBLE);
                    ((ImageView)findViewById(R.id.actionSignIcon)).setImageResource(R.drawable.sign_disable);
                } else {

                    // The cut pager id appears both in the status circle and in the "Pager <id>"
                    // title or subtitle.
                    String pagerId = pager.pagerIdCut();
                    ((TextView)findViewById(R.id.actionIcon)).setText(pagerId);

                    // An empty server means signed out: the title is "Pager <id>", the icon shows
                    // sign-in and the call button is hidden whatever caller id is stored.
                    if (pager.isServerEmpty()) {
                        ((TextView)findViewById(R.id.actionTitle)).setText("Pager " + pagerId);
                        findViewById(R.id.actionSubtitle).setVisibility(View.GONE);
                        findViewById(R.id.signClick).setEnabled(true);
                        findViewById(R.id.actionSignIcon).setVisibility(View.VISIBLE);
                        ((ImageView)findViewById(R.id.actionSignIcon)).setImageResource(R.drawable.sign_in);
                        findViewById(R.id.btnCall).setVisibility(View.GONE);

                    } else {
                        // When signed in, the server name is saved as the caller name and used as
                        // the title, and the call button shows only if a caller id is stored.
                        DataStore.shared().saveCallerName(pager.SERVER);
                        ((TextView)findViewById(R.id.actionTitle)).setText(pager.SERVER);
                        findViewById(R.id.actionSubtitle).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.actionSubtitle)).setText("Pager " + pagerId);

                        findViewById(R.id.signClick).setEnabled(true);
                        findViewById(R.id.actionSignIcon).setVisibility(View.VISIBLE);
                        ((ImageView)findViewById(R.id.actionSignIcon)).setImageResource(R.drawable.sign_out);
                        if (TextUtils.isEmpty(callerId)) {
                            findViewById(R.id.btnCall).setVisibility(View.GONE);
                            Log.i("DlyActivity", "updateActionBarLastStatus > hide btnCall");
                        } else {
                            findViewById(R.id.btnCall).setVisibility(View.VISIBLE);
                        }
                    }
                    // Returning here skips the app-name reset, which therefore runs only for
                    // non-Main steps or a missing pager id.
                    return;
                }
            }
            findViewById(R.id.actionSubtitle).setVisibility(View.GONE);
        }

        findViewById(R.id.actionSubtitle).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.actionTitle)).setText(R.string.app_name);
        findViewById(R.id.signClick).setEnabled(false);

    }

    /**
     * Stores the pushed state, writing the flags through set because currentFlags is final, then
     * redraws the header.
     */
    @SuppressLint("SetTextI18n")
    public void updateActionBar(
            @NonNull MainStep step,
            @NonNull Flags flags,
            @Nullable PagerInfo pager) {

        this.currentStep = step;
        this.currentFlags.set(flags);
        this.pagerInfo = pager;
        updateActionBarLastStatus();

    }

    /**
     * Opens the register popup only when fragmentRegister says none is already open.
     */
    public void showRegisterIfNot() {
        if (fragmentRegister == null) {
            fragmentRegister = new RegisterPopupFragment();
            showFragmentDialog(fragmentRegister, "register");
        }
    }


    /**
     * Clears the guard for the "register" tag so a later showRegisterIfNot can open the popup
     * again.
     */
    @Override
    protected void onPopupDismissed(String tag) {
        super.onPopupDismissed(tag);

        if ("register".equals(tag)) {
            fragmentRegister = null;
        }
    }


    /**
     * Popups are considered only when the list is non-empty and a deadline event is given; the
     * list itself is refreshed in every case.
     */
    public void updateEventList(
            List<SVPPagerEvent> rawList,
            SVPPagerEvent eventDeadline,
            long messageId) {

        if (rawList != null) {
            Log.i("DlyActivity", "updateEventList audio_dialog total: " + rawList.size());
        } else {
            Log.i("DlyActivity", "updateEventList audio_dialog list is null");
        }
        if (rawList != null && !rawList.isEmpty() && eventDeadline != null) {

            // An audio deadline opens the audio dialog unless one is already showing, and does not
            // record messageId.
            if (eventDeadline.hasAudio()) {

                if (!AudioDialog.isShowing) {
                    Log.i("DlyActivity", "audio_dialog > show");
                    showAudioDialog(eventDeadline);
                }
            } else {

                // A text deadline shows once per messageId; for example, two calls with messageId
                // 7 show the popup on the first call and skip it on the second.
                String message = EventManager.trimEventMessage(eventDeadline.getMessage());
                if (message.length() > 0 && !showedMessageIds.contains(messageId)) {
                    showedMessageIds.add(messageId);
                    showMessage(null, message);
                }
            }
        }

        // Drops events whose timestamp is in dismissedEvents; a null rawList yields an empty list,
        // which clears the adapter.
        List<SVPPagerEvent> listNew = new ArrayList<>();
        if (rawList != null) {
            for (SVPPagerEvent e : rawList) {
                if (!dismissedEvents.contains(e.getTimeStamp())) {
                    listNew.add(e);
                }
            }
        }
        eventAdapter.setList(listNew);

        // Once no events are left to display, the notification sound is stopped.
        if (eventAdapter.isEmpty()) {
            stopNotificationSound();
        }
    }

    /**
     * Shows a multi-line text of device ids, settings, Wi-Fi details and version; an empty or null
     * caller id is shown as "N/A".
     */
    protected void onInfoSelected() {
        Log.i("DlyActivity","Layout.onInfoSelected");

        WifiSupport wifiSupport = new WifiSupport();
        String callerId = DataStore.shared().getCallerId();
        if (callerId==null || callerId.isEmpty()) {
            callerId = "N/A";
        }
        // Fills the wifi fields of wifiSupport read below
        wifiSupport.extractWifiInfoReturnConnected(this, null);
        String message = "PagerID:\n" + Utils.getDeviceMacAddress(this)
                + "\nCallerID: " + callerId
                + "\nAreaID: " + LocalSettings.getAreaId(this);
        message += "\nGroupID: " + LocalSettings.getGroupId(this);
        message += "\nSEQ: " + DataStore.shared().getSEQ();

        if (wifiSupport.isEnabled) {
            message += "\nSSID: " + wifiSupport.wssid
                    + "\nSignal: " + wifiSupport.wsignal
                    + "\nIP Address: " + wifiSupport.wip
                    + "\n/ " + wifiSupport.wsnet;
        }
        message += "\nPager Version: 21.31";

        // Text from buildCustomInfo is appended, and if it is non-empty the dialog also gets a
        // button that asks Google Play services to make itself available.
        String exMessage = buildCustomInfo();
        message += exMessage;

        if (exMessage != null && exMessage.length() > 0) {
            showMessage(null,
                    message,
                    "Check Google Play",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GoogleApiAvailability.getInstance()
                                    .makeGooglePlayServicesAvailable(ConsumerActivity0Layout.this);
                        }
                    });

        } else {
            showMessage(null, message);
        }
    }

    /**
     * Subclass hook; an empty string adds nothing to the info text and leaves out the Google Play
     * button.
     */
    protected String buildCustomInfo() {
        return "";
    }

    /**
     * Opens the logout popup and sends a local broadcast so other listeners know sign-out has
     * started.
     */
    protected void onSignoutSelected() {
        Log.i("DlyActivity","Layout.onSignoutSelected");
        showFragmentDialog(new LogoutPopupFragment(), "user-logout");
        broadcastLocal("ACTIVITY_ON_SIGNOUT_START");
    }

    /**
     * Opens the sign-in popup and sends a local broadcast so other listeners know sign-in was
     * touched.
     */
    protected void onSigninSelected() {
        Log.i("DlyActivity","Layout.onSigninSelected");
        showFragmentDialog(new SigninPopupFragment2(), "user-signin");
        broadcastLocal("ACTIVITY_ON_SIGNIN_TOUCH");
    }

    /**
     * Without a stored caller id, this only shows a message and sends no request; otherwise a
     * spinner in the primary color stays up until the callback runs.
     */
    protected void getListCaller() {
        final LoadingDialog loadingDialog = new LoadingDialog(this);

        final int connectColor = ContextCompat.getColor(this, R.color.colorPrimary);

        final int groupId = LocalSettings.getGroupId(this);
        final CmsApi apis = ApiBuilder.shared().getCmsGson();
        final DataStore dataStore = DataStore.shared();
        String callerId = DataStore.shared().getCallerId();
        if (callerId.isEmpty()) {
            showMessage(null, "CallerID is empty!");
            return;
        }

        loadingDialog.setCircleColors(connectColor, connectColor, connectColor);
        loadingDialog.show();

        apis.callers(groupId)
                .enqueue(new Callback<CallersResponse>() {
                    @Override
                    public void onResponse(Call<CallersResponse> call, Response<CallersResponse> response) {
                        loadingDialog.dismiss();
                        // An unsuccessful or empty response only closes the spinner and shows
                        // nothing to the user.
                        if (response.isSuccessful() && response.body() != null) {
                            dataStore.saveListCaller(response.body());
                            showListCaller(response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<CallersResponse> call, Throwable t) {
                        // The exception's own message replaces the generic text when it has one.
                        String errorMessage = "Something went wrong!";
                        if (t.getMessage() != null) {
                            errorMessage = t.getMessage();
                        }
                        showMessage("Error", errorMessage);
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * The chosen row's position from the call_options array is passed on as a menu index, and
     * ListCallerActivity works from that index.
     */
    protected void showCallOptions() {
        new AlertDialog.Builder(this).setItems(R.array.call_options, (dialog, which) -> {
            openCallerList(which);
        }).show();
    }

    /**
     * Builds a menu of caller groups without the device's own caller id, in the fixed order CB,
     * pagers, units, call-back queue, adding only the non-empty groups.
     */
    protected void showListCaller(CallersResponse response) {
        ArrayList<CharSequence> visibleMenus = new ArrayList<>();
        HashMap<Integer, ArrayList<Caller>> counter = new HashMap<>();
        String myId = DataStore.shared().getCallerId();
        ArrayList<Caller> pagers = new ArrayList<>();
        ArrayList<Caller> repeaters = new ArrayList<>();
        ArrayList<Caller> units = new ArrayList<>();
        ArrayList<Caller> history = DataStore.shared().getHistoryCalls();
        for (Caller caller : response.PAGERS) {
            if (!caller.CALLER_ID.equals(myId)) {
                pagers.add(caller);
            }
        }
        for (Caller caller : response.REPEATERS) {
            if (!caller.CALLER_ID.equals(myId)) {
                repeaters.add(caller);
            }
        }
        for (Caller caller : response.UNITS) {
            if (!caller.CALLER_ID.equals(myId)) {
                units.add(caller);
            }
        }
        // counter maps each menu position to its list; for example, with no repeaters and units
        // but some pagers and history, the menu is ["Select to Call another Pager", "Call-back
        // queue"] and counter is {0: pagers, 1: history}.
        if (!repeaters.isEmpty()) {
            visibleMenus.add("Select to Call a CB");
            counter.put(visibleMenus.size() - 1, repeaters);
        }
        if (!pagers.isEmpty()) {
            visibleMenus.add("Select to Call another Pager");
            counter.put(visibleMenus.size() - 1, pagers);
        }
        if (!units.isEmpty()) {
            visibleMenus.add("Select to Call an Unit");
            counter.put(visibleMenus.size() - 1, units);
        }
        if (!history.isEmpty()) {
            visibleMenus.add("Call-back queue");
            counter.put(visibleMenus.size() - 1, history);
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this).setItems(visibleMenus.toArray(new CharSequence[visibleMenus.size()]), (dialog, which) -> {
            openCallerList(visibleMenus.get(which).toString(), counter.get(which));
        }).create();
        // The dialog opens only when at least one group has entries, so an empty menu is never
        // shown.
        boolean needShow = !pagers.isEmpty() ||
                !repeaters.isEmpty() ||
                !units.isEmpty() ||
                !history.isEmpty();
        if (needShow) {
            alertDialog.show();
        }
    }

    /**
     * Passes the chosen title and group to ListCallerActivity, with the caller list wrapped
     * through Parceler so it fits in the intent.
     */
    protected void openCallerList(String title, ArrayList<Caller> callers) {
        Intent intent = new Intent(this, ListCallerActivity.class);
        intent.putExtra(Constants.ARG_TITLE, title);
        intent.putExtra(Constants.ARG_CALLERS, Parcels.wrap(callers));
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    protected void openCallerList(int menuIdx) {
        Intent intent = new Intent(this, ListCallerActivity.class);
        intent.putExtra(Constants.ARG_MENU_INDEX, menuIdx);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Refreshes the cached caller list silently when the activity is created; failures are
     * ignored, and no spinner or popup appears.
     */
    private void refreshCallers() {
        final int groupId = LocalSettings.getGroupId(this);
        final CmsApi apis = ApiBuilder.shared().getCmsGson();
        DataStore dataStore = DataStore.shared();
        apis.callers(groupId)
                .enqueue(new Callback<CallersResponse>() {
                    @Override
                    public void onResponse(Call<CallersResponse> call, Response<CallersResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            dataStore.saveListCaller(response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<CallersResponse> call, Throwable t) {

                    }
                });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshCallers();
    }

    /**
     * The dialog cannot be cancelled, and both its dismissal and a touch on it are sent to
     * onScreenTouchDown.
     */
    public void showAudioDialog(SVPPagerEvent event) {
        if (getSupportFragmentManager() != null) {
            AudioDialog dialog = new AudioDialog();
            dialog.setMessage(event.getMessage());
            dialog.setAudioURL(event.AUDIO);
            dialog.setCancelable(false);
            dialog.setDialogListener(new AudioDialog.DialogListener() {

                @Override
                public void onDismissed() {
                    Log.i("DlyActivity", "audio_dialog > hide");
                    onScreenTouchDown();

                }

                @Override
                public void onTouched() {
                    onScreenTouchDown();
                }
            });
            dialog.show(getSupportFragmentManager(), "audio_dialog");
        }
    }


    /**
     * Shows the whole event in a dialog tagged "image_event_dialog".
     */
    public void showImageEventDialog(SVPPagerEvent event) {
        ImageEventDialog dialog = new ImageEventDialog();
        dialog.setEvent(event);
        dialog.show(getSupportFragmentManager(), "image_event_dialog");
    }


}
