/*
 * Runs a non-cancelable logout confirmation dialog as a small state machine. On resume in Check it
 * runs LogoutCheckTask, whose answer picks Last (exactly one server still has a pager, so it shows
 * warning text and the alert button) or Normal. Either confirm button moves to LoggingOut and runs
 * DoLogoutTask. A null result clears voice events, starts the cloud logout, dismisses the dialog
 * and broadcasts ACTIVITY_ON_SIGNED_OUT; any other result is shown in Failed.
 */
package com.welteno.pager.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.welteno.pager.PagerActivity;
import com.welteno.pager.R;
import com.welteno.pager.data.LocalSettings;
import com.welteno.pager.retrofit.ApiBuilder;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogoutPopupFragment extends AutoDialogFragment {

	private final String TAG = LogoutPopupFragment.class.getSimpleName();

	private enum State {
		Check, Normal, Last, LoggingOut, Failed, Done
	}

	/**
	 * Starts at Check so the first onResume runs the server check. Because state is a field, a
	 * view recreated by onCreateView is drawn in whatever state was last reached.
	 */
	private State state = State.Check;
	private String errorMessage;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		// requestFeature has to be called before the dialog gets its content, which DialogFragment
		// sets after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setCancelable(false);
		View view = inflater.inflate(R.layout.fragment_logout2, container, false);
		setDialogState(view, state);
		// Agree and Alert share this listener; Normal shows one and Last shows the other, but both
		// start the same logout.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				state = State.LoggingOut;
				// The view can be gone by the time of the click, so the redraw is skipped then
				// while the task still starts.
				if (getView() != null) {
					setDialogState(getView(), state);
				}
				new DoLogoutTask(LogoutPopupFragment.this).execute(getContext());
			}
		};
		view.findViewById(R.id.buttonAgree).setOnClickListener(listener);
		view.findViewById(R.id.buttonAlert).setOnClickListener(listener);
		view.findViewById(R.id.buttonDisagree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getDialog() != null) {
					getDialog().dismiss();
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only Check starts the check, so resuming in any later state does not repeat it.
		if (state == State.Check) {
			new LogoutCheckTask(this).execute();
		}
	}

	/**
	 * Called by LogoutCheckTask on the main thread; true means exactly one server still lists a
	 * pager.
	 */
	public void onLogoutChecked(boolean result) {
		if (result) {
			state = State.Last;
		} else {
			state = State.Normal;
		}
		// The task can finish after the view is destroyed; the new state is kept anyway and drawn
		// by the next onCreateView.
		if (getView() != null) {
			setDialogState(getView(), state);
		}
	}

	/**
	 * Clears voice events on a PagerActivity host, then reports the logout to the cloud service.
	 * An id of 0 means no server is stored and the call is skipped. The stored id is removed only
	 * after a successful response, through the activity read here, since the dialog is detached
	 * by then.
	 */
	private void logoutCloud() {
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof PagerActivity) {
			((PagerActivity) activity).clearVoiceEvents();
		}
		int id = LocalSettings.getServerId(getContext());
		if (id == 0) {
			Log.i(TAG, "logoutCloud > server ID is empty skip.");
			return;
		}
		Log.i(TAG, "logoutCloud > begin server ID: " + id);
		Call<ResponseBody> call = ApiBuilder.shared().getCmsGson().pagerLogout(id);
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.isSuccessful()) {
					Log.i(TAG, "logoutCloud > onResponse success");
					LocalSettings.removeServerId(activity);
				} else {
					Log.i(TAG, "logoutCloud > onResponse failed: " + response.message());
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Log.i(TAG, "logoutCloud > onFailure: " + t.getMessage());
			}
		});
	}

	/**
	 * Called by DoLogoutTask; null means sign-out succeeded, and anything else is the text shown
	 * in Failed.
	 */
	public void onLogout(String message) {
		Log.i(TAG, "onLogout > message: " + message);
		if (message == null) {
			// Runs before the dismiss below, while the fragment still has its activity and context
			// to read.
			logoutCloud();
			state = State.Done;
			if (getDialog() != null) {
				getDialog().dismiss();
			}
			// broadcastLocal needs a context for LocalBroadcastManager, so it is skipped once the
			// fragment is detached.
			if (getContext() != null) {
				broadcastLocal("ACTIVITY_ON_SIGNED_OUT");
			}
		} else {
			state = State.Failed;
			errorMessage = message;
			if (getView() != null) {
				setDialogState(getView(), state);
			}
		}
	}

	/**
	 * Check and LoggingOut show only the spinner, and Done has no branch, so the view stays as it
	 * was.
	 */
	private void setDialogState(View view, State state) {
		TextView status = view.findViewById(R.id.progressStatus);

		if (state == State.Check || state == State.LoggingOut) {
			view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			view.findViewById(R.id.progressConfirm).setVisibility(View.GONE);
			status.setVisibility(View.GONE);
		} else if (state == State.Normal) {
			view.findViewById(R.id.progressBar).setVisibility(View.GONE);
			view.findViewById(R.id.progressConfirm).setVisibility(View.VISIBLE);
			view.findViewById(R.id.buttonAgree).setVisibility(View.VISIBLE);
			view.findViewById(R.id.buttonAlert).setVisibility(View.GONE);
			status.setVisibility(View.VISIBLE);
			status.setText("Do you want to Logout?");
			status.setTextColor(getResources().getColor(R.color.status_black));
		} else if (state == State.Last) {
			view.findViewById(R.id.progressBar).setVisibility(View.GONE);
			view.findViewById(R.id.progressConfirm).setVisibility(View.VISIBLE);
			view.findViewById(R.id.buttonAgree).setVisibility(View.GONE);
			view.findViewById(R.id.buttonAlert).setVisibility(View.VISIBLE);
			status.setVisibility(View.VISIBLE);
			status.setText("You are the last person logged in! Do you want to Logout?");
			status.setTextColor(getResources().getColor(R.color.colorAccent));
		} else if (state == State.Failed) {
			// Failed is the only state that turns cancelable on; progressConfirm is hidden here as
			// well.
			setCancelable(true);
			view.findViewById(R.id.progressBar).setVisibility(View.GONE);
			view.findViewById(R.id.progressConfirm).setVisibility(View.GONE);
			status.setVisibility(View.VISIBLE);
			status.setText(errorMessage);
			status.setTextColor(getResources().getColor(R.color.colorAccent));
		}
	}
}
