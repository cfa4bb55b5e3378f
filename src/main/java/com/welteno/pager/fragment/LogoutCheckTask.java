/*
 * Fetches the monitor event from the last host in the background and reports to
 * LogoutPopupFragment.onLogoutChecked whether exactly one listed server has a non-empty pager
 * value. A failed call, an empty body, an empty server list or any exception yields false.
 */
package com.welteno.pager.fragment;

import android.os.AsyncTask;

import com.talletra.svp.SVPMonitorEvent;
import com.talletra.svp.SVPServerParam;
import com.welteno.pager.retrofit.ApiBuilder;

import retrofit2.Call;
import retrofit2.Response;

class LogoutCheckTask extends AsyncTask<Void, Void, Boolean> {

	private LogoutPopupFragment fragment;

	LogoutCheckTask(LogoutPopupFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			Call<SVPMonitorEvent> call = ApiBuilder.shared().lastHost()
					.getMonitorEvent();
			Response<SVPMonitorEvent> result = call.execute();
			SVPMonitorEvent response = result.body();
			if (!result.isSuccessful() || response == null) {
				return false;
			}

			SVPServerParam[] servers = response.getServers();
			if (servers == null || servers.length == 0) {
				return false;
			}
			int count = 0;
			for (SVPServerParam server : servers) {
				if (server.getPager() != null && server.getPager().length() > 0) {
					count++;
				}
			}
			// For example, pager values "a", "" and null count 1 and give true, while two
			// non-empty values give false.
			return count == 1;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		this.fragment.onLogoutChecked(result);
	}
}
