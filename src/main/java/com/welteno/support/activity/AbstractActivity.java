/*
 * Base activity that tracks every popup it shows and every local broadcast receiver it registers,
 * so they can be torn down with the lifecycle. Dialogs go through showFragmentDialog (tracked by
 * tag) or showAlertDialog (tracked by instance). Both are refused while isPossibleToShowDialog is
 * false, fire onPopupShown on success, and fire onPopupDismissed when their entry is removed.
 * onPause clears the flag and dismisses all tracked popups; onCreate, onStart, onResume and
 * onRequestPermissionsResult set it again, and onDestroy unregisters the receivers.
 */
package com.welteno.support.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welteno.support.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Aims to provide cross cut implementation for almost every Android app
 *
 */
public abstract class AbstractActivity extends AppCompatActivity {

    public static final String TAG = "DlyActivity";

    private List<BroadcastReceiver> localReceivers;
    private Handler handlerMain;

    /**
     * Created lazily; Handler() binds to the looper of the thread that first calls this.
     */
    public Handler getHandlerMain() {
        if (handlerMain == null)
            handlerMain = new Handler();
        return handlerMain;
    }

    /**
     * Every call returns the application-wide "configs" preferences, so all subclasses share one
     * file.
     */
    protected SharedPreferences pref() {
        return getApplication().getSharedPreferences("configs", Context.MODE_PRIVATE);
    }

    public void showMessage(String title, String message) {
        showMessage(title, message, null, null);
    }

    /**
     * Shows textMessage in a scrolling TextView inside an AlertDialog; the neutral button appears
     * only when textButton is non-null. The dialog goes through showAlertDialog, so it is tracked
     * and skipped while paused.
     */
    public void showMessage(String title, String textMessage, String textButton, DialogInterface.OnClickListener listenerButton) {
        Log.i(TAG, "showMessage");
        View view = LayoutInflater.from(this).inflate(R.layout.popup_text, null, false);
        ((TextView)view.findViewById(R.id.text)).setText(textMessage);
        ((TextView)view.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());

        AlertDialog.Builder builderAlert = new AlertDialog.Builder(this);

        // avoid showing empty attribute 'Title' in a box  i.e instead of will have this: [       ]
        if (title != null) {
            title = title.trim();
            if (title.length() > 0)
                builderAlert.setTitle(title);
        }
        builderAlert.setView(view).setCancelable(true);
        if (textButton != null) {
            builderAlert.setNeutralButton(textButton, listenerButton);
        }

        showAlertDialog(builderAlert.create());
    }

    protected void broadcastLocal(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * The receiver is recorded only when registration succeeds, so onDestroy unregisters only what
     * was actually registered; the filter matches just the one action.
     */
    protected void registerLocalReceiver(BroadcastReceiver receiver, String action) {
        if (localReceivers == null)
            localReceivers = new ArrayList<>();
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, new IntentFilter(action));
            localReceivers.add(receiver);
        }
        catch (final Exception e) {
        }
    }

    /**
     * The tag is recorded only after show succeeds. Nothing here hooks the fragment's dismissal,
     * so the tag stays in dialogTags until autoHandleDialogDismiss(String) is called with it or
     * onPause clears the list.
     */
    protected void showFragmentDialog(final DialogFragment frag, final String tag) {
        if (!isPossibleToShowDialog)
            return;

        if (dialogTags == null)
            dialogTags = new ArrayList<>();

        try {
            frag.show(getSupportFragmentManager(), tag);
            dialogTags.add(tag);
            onPopupShown();
            Log.i(TAG, "showFragmentDialog:   " + tag + "   " + dialogTags.size() + "   " + frag);
        }
        catch (final Exception e) {
            // dialog may fail to opened if at the time, activity is stopping
            Log.w(TAG, "showFragmentDialog:   " + tag + "   " + frag, e);
        }
    }

    /**
     * Removes one occurrence of tag, and onPopupDismissed(tag) fires only if it was tracked, so a
     * repeated call for the same dismissal does nothing.
     */
    public void autoHandleDialogDismiss(final String tag) {
        if (!isPossibleToShowDialog || dialogTags == null) {
            Log.i(TAG, "autoHandleDialogDismiss:   EMPTY   " + tag);
            return;
        }
        boolean removed = dialogTags.remove(tag);
        Log.i(TAG, "autoHandleDialogDismiss:   " + removed + "   " + tag);
        if (removed)
            onPopupDismissed(tag);
    }

    private List<AlertDialog> dialogAlerts;

    public void showAlertDialog(final AlertDialog dialog) {
        if (!isPossibleToShowDialog)
            return;

        if (dialogAlerts == null)
            dialogAlerts = new ArrayList<>();

        try {
            // The listener keeps dialogAlerts in step with dismissals made by the user or by code.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    autoHandleDialogDismiss((AlertDialog) dialog);
                }
            });
            dialog.show();
            dialogAlerts.add(dialog);
            onPopupShown();
            Log.i(TAG, "showFragmentDialog:   " + dialogAlerts.size() + "   " + dialog);
        }
        catch (final Exception e) {
            // dialog may fail to opened if at the time, activity is stopping
            Log.w(TAG, "showAlertDialog:   " + dialog, e);
        }
    }

    /**
     * Also reports a screen touch, then removes the dialog and fires onPopupDismissed if it was
     * tracked. During onPause the flag is already false, so dismissals there return early and
     * never change the list onPause is iterating.
     */
    void autoHandleDialogDismiss(final AlertDialog dialog) {
        onScreenTouchDown();
        if (!isPossibleToShowDialog || dialogAlerts == null) {
            Log.i(TAG, "autoHandleDialogDismiss:   EMPTY   " + dialog);
            return;
        }
        boolean removed = dialogAlerts.remove(dialog);
        Log.i(TAG, "autoHandleDialogDismiss:   " + removed + "   " + dialog);
        if (removed)
            onPopupDismissed();
    }

    /**
     * True when neither list holds an entry, whether it was never created or has been emptied.
     */
    protected boolean isNoPopupVisible() {
        return (dialogTags == null || dialogTags.isEmpty()) && (dialogAlerts == null || dialogAlerts.isEmpty());
    }

    /** Implementations could play a sound */
    protected void onPopupShown() {
    }

    /** Implementations could stop playing sound */
    protected void onPopupDismissed() {
    }

    protected void onPopupDismissed(final String tag) {
        onPopupDismissed();
    }

    private List<String> dialogTags;

    // false while the activity is paused, when no dialog should be shown
    private boolean isPossibleToShowDialog;

    @Override
    protected void onCreate(@Nullable final Bundle state) {
        super.onCreate(state);
        Log.i(TAG, "onCreate: ");
        isPossibleToShowDialog = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart: ");
        isPossibleToShowDialog = true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionsResult: ");
        isPossibleToShowDialog = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
        isPossibleToShowDialog = true;
    }

    public void onScreenTouchDown(){
    }

    /**
     * Only the first pointer going down matches ACTION_DOWN; every event still reaches the normal
     * dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN)
            onScreenTouchDown();
        return super.dispatchTouchEvent(event);
    }

    public void stopNotificationSound(){
    }

    @Override
    protected void onPause() {
        // The flag is cleared before dismissing so that dismiss callbacks skip removal and no new
        // dialog opens while paused; both lists are then cleared wholesale.
        isPossibleToShowDialog = false;

        if (dialogTags != null) {
            for (final String tag : dialogTags) {
                try {
                    Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);
                    // Only fragments still shown as dialogs are dismissed; a tag with no fragment
                    // gives null, which fails the instanceof check.
                    if (frag instanceof DialogFragment && ((DialogFragment)frag).getShowsDialog())
                        ((DialogFragment) frag).dismiss();
                }
                catch (final Exception e) {
                    Log.w(TAG, "onPause: ", e);
                }
            }
            dialogTags.clear();
        }

        if (dialogAlerts != null) {
            for (final AlertDialog dialog : dialogAlerts) {
                try {
                    dialog.dismiss();
                }
                catch (final Exception e) {
                    Log.w(TAG, "onPause: ", e);
                }
            }
            dialogAlerts.clear();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        // Each recorded receiver is unregistered with failures ignored, then the list is cleared.
        if (localReceivers != null) {
            for (BroadcastReceiver receiver : localReceivers) {
                try {
                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
                }
                catch (final Exception e) {
                }
            }
            localReceivers.clear();
        }
    }
}
