/*
 * Implements the Sync step, in the same way as the Check step, using the CMS configs endpoint. The
 * runnable sends the request only if it is still the latest one and the step is still Sync. A
 * successful response whose body has no error leads to onSyncDone; an empty body or an error body
 * leads to onSyncFailed, which retries after 8 s; a status outside 200–299 leads to onSyncError,
 * which retries after 20 s; a transport failure leads to onSyncInternet, which retries after 4 s.
 */
package com.welteno.pager.service;

import android.util.Log;

import com.welteno.pager.data.MainStep;
import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.pager.retrofit.entity.CMSPConfigs;
import com.welteno.support.Utils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *    self-delay
 *    runs the configs request while the current step is Sync
 */

public abstract class ConsumerService3Sync extends ConsumerService2Check
{
  @Override
  protected void sync() {
    super.sync();
    selfDelay(0);
  }

  private Runnable runSync;

  private void selfDelay(long delay){
    runSync = new Runnable() {@Override public void run() {
      // Older queued runnables fail the identity test, and the request is skipped if the step is
      // no longer Sync.
      if(runSync == this && currentStep == MainStep.Sync) {
        doSync();
      }}};
    if(delay > 0) delay(runSync, delay);
    else delay(runSync);
  }

  private void doSync() {
    String macAddress = Utils.getDeviceMacAddress(this);
    ApiBuilder.shared().getCmsGson().configs(macAddress).enqueue(new Callback<CMSPConfigs>() {
      @Override
      public void onResponse(Call<CMSPConfigs> call, Response<CMSPConfigs> response) {
        if(response.isSuccessful()){
          CMSPConfigs configs = response.body();
          if(configs == null || configs.error != null) {
            String msg = configs != null ? configs.error.status + " - " + configs.error.message : "NULL";
            Log.i(TAG, "Sync.onResponse:   fail " + msg);
            onSyncFailed();
          } else {
            Log.i(TAG, "Sync.onResponse:   done " + configs.static_host + " - " + configs.static_host_ip);
            // Only a non-null body without an error gets here, which onSyncDone relies on when it
            // reads the body's fields.
            onSyncDone(configs);
          }
        } else {
          String msg = "NULL";
          ResponseBody errorBody = response.errorBody();
          if(errorBody != null) try {
            msg = errorBody.string();
          } catch (Exception e){
          }
          Log.w(TAG , "Sync.onResponse:   error " + msg);
          // Unlike Check, a status outside 200–299 here is treated as an error and retried after
          // 20 s, not as an unregistered device.
          onSyncError();
        }
      }

      @Override
      public void onFailure(Call<CMSPConfigs> call, Throwable t)
      {
        Log.e(TAG, "Sync.onFailure:   " + t);
        onSyncInternet();
      }
    });
  }

  @Override
  public void onDestroy() {
    try { getHandler().removeCallbacks(runSync); } catch (Exception e){}
    // Setting it to null makes any runnable that is already queued skip its request.
    runSync = null;
    super.onDestroy();
  }

}
