/*
 * Base dialog fragment that, once dismissed, passes its fragment tag to a hosting AbstractActivity
 * through autoHandleDialogDismiss. It also gives subclasses a helper that sends a local broadcast
 * carrying only an action.
 */
package com.welteno.pager.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welteno.support.activity.AbstractActivity;

public class AutoDialogFragment extends DialogFragment {

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Log.i("AbstractActivity", "AutoDialogFragment.onDismiss:   " + dialog);
		if (getActivity() != null && getActivity() instanceof AbstractActivity) {
			((AbstractActivity) getActivity()).autoHandleDialogDismiss(getTag());
		}
	}

	protected void broadcastLocal(String action) {
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(action));
	}

}
