/*
 * Base dialog fragment that, when dismissed, passes its fragment tag to the hosting activity's
 * autoHandleDialogDismiss if that activity is an AbstractActivity, and lets subclasses send local
 * broadcasts.
 */
package com.welteno.support.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;

import com.welteno.support.activity.AbstractActivity;

abstract public class AbstractDialogFragment extends AppCompatDialogFragment {
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        Log.i("AbstractActivity", "AutoDialogFragment.onDismiss:   " + dialog);

        if(getActivity() != null && getActivity() instanceof AbstractActivity) {
            ((AbstractActivity) getActivity()).autoHandleDialogDismiss(getTag());
        }
    }

    /**
     * Sends an Intent whose action is eventCode through the local broadcast manager, reaching
     * receivers registered for that action.
     */
    protected void broadcastLocal(String eventCode) {
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(eventCode));
    }
}
