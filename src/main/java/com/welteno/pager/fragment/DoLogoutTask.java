/*
 * Sends the device sign-out request on a background thread and hands the outcome to
 * LogoutPopupFragment.onLogout on the main thread. A null result means signed out, and any other
 * string is the error text to show.
 */
package com.welteno.pager.fragment;

import android.content.Context;
import android.os.AsyncTask;

import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.support.Utils;

import okhttp3.ResponseBody;

import retrofit2.Response;

class DoLogoutTask extends AsyncTask<Context, Void, String> {

	private LogoutPopupFragment fragment;

	DoLogoutTask(LogoutPopupFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected String doInBackground(Context... params) {
		Context context = params[0];
		Response<String> result;
		try {
			result = ApiBuilder.shared().lastHostGsonScalars()
					.pagerSignOut(Utils.getDeviceMacAddress(context)).execute();
			// Holds the fallback text, which is returned only when reading the error body throws.
			String message = "Unknown error";
			if (result.isSuccessful()) {
				message = result.body();
				if (message != null) {
					// A successful reply counts as signed out only if its body has "STATUS" followed
					// by the word "OK"; any other body becomes the error text.
					if (message.matches("(?s).*STATUS\\W*OK\\b.*")) {
						return null;
					}
					return message;
				}
			}
			// Reached on a 2xx reply only when its body was null, so the Response's own toString
			// becomes the error text.
			if (result.isSuccessful()) {
				return result.toString();
			}
			ResponseBody errorBody = result.errorBody();
			if (errorBody == null) {
				return result.toString();
			} else {
				try {
					return errorBody.string();
				} catch (Exception e) {
					return message;
				}
			}
		} catch (Exception e) {
			// Network and conversion failures return their exception message as the error text.
			return e.getMessage();
		}
	}

	@Override
	protected void onPostExecute(String response) {
		super.onPostExecute(response);
		if (fragment != null) {
			fragment.onLogout(response);
		}
	}
}
