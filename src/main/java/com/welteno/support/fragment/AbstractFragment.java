/*
 * Base fragment that tracks the dialogs it shows and the local broadcast receivers it registers,
 * so lifecycle callbacks can clean them up. A flag that is set in onCreate, onStart and onResume
 * and cleared in onPause gates showFragmentDialog and showAlertDialog, so show requests made while
 * paused are dropped. Dialog fragments are recorded by tag and alert dialogs by reference. onPause
 * dismisses and forgets both, while alert dismissals made during the active state call
 * onPopupDismissed. Receivers added through registerLocalReceiver are unregistered in onDestroy.
 */
package com.welteno.support.fragment;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welteno.support.R;

import java.util.ArrayList;
import java.util.List;

public class AbstractFragment extends Fragment {

    public static final String TAG = "DlyFragment";

    /**
     * Tags of dialog fragments shown through showFragmentDialog; entries leave only when onPause
     * clears the whole list.
     */
    private List<String> dialogTags;
    /**
     * Alerts shown through showAlertDialog; an entry leaves when its dismiss listener runs while
     * active, or when onPause clears the list.
     */
    private List<AlertDialog> dialogAlerts;
    /**
     * True from onCreate, onStart or onResume until onPause; while false, no dialog is shown and
     * dismiss callbacks are ignored.
     */
    private boolean isPossibleToShowDialog;

    private Handler handlerMain;
    /**
     * Only receivers whose registration succeeded, kept so onDestroy can unregister each one.
     */
    private List<BroadcastReceiver> localReceivers;

    /**
     * Subclass hooks: onPopupShown runs after each successful show, and onPopupDismissed after a
     * tracked alert closes while active.
     */
    protected void onPopupDismissed() {}

    protected void onPopupShown() {}

    /**
     * Created lazily; Handler() binds to the looper of the calling thread, so it posts to
     * whichever thread first calls this.
     */
    public Handler getHandlerMain() {

        if (handlerMain == null) {
            handlerMain = new Handler();
        }

        return handlerMain;
    }

    protected void broadcastLocal(String eventCode) {
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(eventCode));
    }

    protected void registerLocalReceiver(BroadcastReceiver receiver, String eventCode) {
        if (localReceivers == null) {
            localReceivers = new ArrayList<>();
        }

        // If getActivity returns null or registration throws, the exception is swallowed and the
        // receiver is not recorded, so onDestroy never tries to unregister it.
        try {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, new IntentFilter(eventCode));
            localReceivers.add(receiver);
        }
        catch (Exception ex) {
            // Registration failures are ignored
        }
    }
    
    /**
     * Show an alert dialog with the given message and custom close button text
     *
     * @param title
     * @param message
     * @param closeText
     * @param closeHandler
     */
    public void showMessage(final String title, final String message, final String closeText, final DialogInterface.OnClickListener closeHandler) {
        // Inflated with no parent because the AlertDialog becomes its container through setView;
        // the scrolling movement method lets long text scroll.
        final View messageView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_text, null, false);
        ((TextView) messageView.findViewById(R.id.text)).setText(message);
        ((TextView) messageView.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A null or whitespace-only title leaves the dialog untitled; "  Info " becomes "Info".
        if (title != null) {
            String cleanTitle = title.trim();
            if (cleanTitle.length() > 0) {
                builder.setTitle(cleanTitle);
            }
        }

        builder.setView(messageView).setCancelable(true);

        // Without closeText there is no button and only cancelling closes the dialog; a null
        // closeHandler still gives a button that closes it.
        if (closeText != null) {
            builder.setNeutralButton(closeText, closeHandler);
        }

        // Routing through showAlertDialog tracks the dialog for dismissal on pause, and drops it
        // while paused.
        showAlertDialog(builder.create());
    }

    /**
     * Show a cancelable alert dialog with the given message and no close button
     *
     * @param title
     * @param message
     */
    public void showMessage(final String title, final String message) {
        showMessage(title, message, null, null);
    }

    /**
     * Show a DialogFragment - auto tracks it for dismissal on pause
     *
     * @param fragment
     */
    protected void showFragmentDialog(DialogFragment fragment, String tag) {
        // Requests made before onCreate or after onPause are silently dropped.
        if (!isPossibleToShowDialog) {
            return;
        }

        if (dialogTags == null) {
            dialogTags = new ArrayList<>();
        }

        // The tag is recorded and onPopupShown runs only if show returns without throwing.
        try {
            fragment.show(getFragmentManager(), tag);
            dialogTags.add(tag);
            onPopupShown();
            Log.i(TAG, "showFragmentDialog:   " + tag + "   " + dialogTags.size() + "   " + fragment);
        }
        catch (Exception ex) {
            Log.w(TAG, "showFragmentDialog:   " + tag + "   " + fragment, ex);
        }
    }

    /**
     * Show an AlertDialog - auto tracks it for dismissal on pause
     *
     * @param alertDialog
     */
    protected void showAlertDialog(AlertDialog alertDialog) {
        if (!isPossibleToShowDialog) {
            return;
        }

        if (dialogAlerts == null) {
            dialogAlerts = new ArrayList<>();
        }

        try {
            // The listener is set before show so every dismissal, whether by cancel or by button,
            // reaches autoHandleDialogDismiss; the cast holds because the listener receives this
            // same dialog.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    autoHandleDialogDismiss((AlertDialog) dialog);
                }
            });
            alertDialog.show();
            // Added only after show succeeds, so a failed show leaves nothing tracked.
            dialogAlerts.add(alertDialog);
            onPopupShown();
            Log.i(TAG, "showFragmentDialog:   " + dialogAlerts.size() + "   " + alertDialog);
        }
        catch (Exception ex) {
            Log.w(TAG, "showAlertDialog:   " + alertDialog, ex);
        }
    }

    void autoHandleDialogDismiss(AlertDialog dialog) {
        // Dismissals caused by onPause arrive after the flag is cleared and end here, so they fire
        // no onPopupDismissed.
        if (!isPossibleToShowDialog || (dialogAlerts == null)) {
            Log.i(TAG, "autoHandleDialogDismiss:   EMPTY   " + dialog);
            return;
        }

        // remove is true only for a still-tracked dialog, so a repeat or untracked dismissal fires
        // nothing; with two alerts shown, closing one shrinks the list from 2 to 1 and calls
        // onPopupDismissed once.
        boolean resultValue = dialogAlerts.remove(dialog);

        Log.i(TAG, "autoHandleDialogDismiss:   " + resultValue + "   " + dialog);

        if (resultValue) {
            onPopupDismissed();
        }
    }

    /**
     * Ignores the tag and falls through to the no-argument hook.
     */
    protected void onPopupDismissed(String closingTag) {
        onPopupDismissed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate, onStart and onResume each re-enable showing, so it is allowed again when the
        // fragment returns from a pause.
        isPossibleToShowDialog = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        isPossibleToShowDialog = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPossibleToShowDialog = true;
    }

    @Override
    public void onPause() {
        // Cleared before dismissing, so the dismiss listeners return early instead of removing
        // from dialogAlerts while this loop iterates it.
        isPossibleToShowDialog = false;

        if (dialogTags != null) {
            for (String tag : dialogTags) {
                try {
                    Fragment fragment = getFragmentManager().findFragmentByTag(tag);

                    // Only a fragment still found under the tag and still showing as a dialog is
                    // dismissed; a missing one gives null and is skipped.
                    if ((fragment instanceof DialogFragment) && (((DialogFragment) fragment).getShowsDialog())) {
                        ((DialogFragment) fragment).dismiss();
                    }
                }
                catch (Exception ex) {
                    Log.w(TAG, "onPause: ", ex);
                }
            }
            // Every tag is forgotten, even if its dismissal failed.
            dialogTags.clear();
        }

        // Each alert is dismissed in its own try, so one failure does not stop the rest.
        if (dialogAlerts != null) {
            for (AlertDialog dialogAlert : dialogAlerts) {
                try {
                    dialogAlert.dismiss();
                }
                catch (Exception ex) {
                    Log.w(TAG, "onPause: ", ex);
                }
            }
            dialogAlerts.clear();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: ");

        // Unregisters each recorded receiver; failures such as a null activity are ignored, and
        // the list is emptied either way.
        if (localReceivers != null) {
            for (BroadcastReceiver receiver : localReceivers) {
                try {
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
                }
                catch (Exception ex) {
                    // Unregistration failures are ignored
                }
            }

            localReceivers.clear();
        }

        super.onDestroy();
    }
}
