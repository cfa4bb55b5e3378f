/*
 * Implements the Check step. check() posts a runnable that sends the device MAC address to the CMS
 * check endpoint, but only if it is still the latest runnable and the step is still Check. A
 * successful response whose body has no error leads to onCheckDone; an empty body or an error body
 * leads to onCheckFailed; a status outside 200–299 leads to onCheckNotExist; a transport failure
 * leads to onCheckInternet.
 */
package com.welteno.pager.service;

import android.util.Log;

import com.welteno.pager.data.MainStep;
import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.pager.retrofit.entity.CMSPInfo;
import com.welteno.support.Utils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *    self-delay
 *    runs the check request while the current step is Check
 */

public abstract class ConsumerService2Check extends ConsumerService1Sequence
{
  @Override
  protected void check() {
    super.check();
    selfDelay(0);
  }

  private Runnable runCheck;

  private void selfDelay(long delay){
    runCheck = new Runnable() {@Override public void run() {
      // The identity test discards any older runnable still queued when a newer one replaces it.
      // The step test skips the request if the sequence has moved on.
      if(runCheck == this && currentStep == MainStep.Check) {
        doCheck();
      }}};
    // A delay of 0 posts the runnable to run on the handler's next turn rather than running it
    // inline.
    if(delay > 0) delay(runCheck, delay);
    else delay(runCheck);
  }

  private void doCheck() {
    String macAddress = Utils.getDeviceMacAddress(this);
    ApiBuilder.shared().getCmsGson().check(macAddress).enqueue(new Callback<CMSPInfo>() {
      @Override
      public void onResponse(Call<CMSPInfo> call, Response<CMSPInfo> response) {
        if(response.isSuccessful()){
          CMSPInfo info = response.body();
          if(info == null || info.error != null) {
            // The status and message are built only for the log line.
            String msg = info != null ? info.error.status + " - " + info.error.message : "NULL";
            Log.i(TAG, "Check.onResponse:   failed " + msg);
            onCheckFailed();
          } else {
            Log.i(TAG, "Check.onResponse:   success " + info.TYPE + " - " + info.AREA);
            onCheckDone(info);
          }
        } else {
          String msg = "NULL";
          ResponseBody errorBody = response.errorBody();
          if(errorBody != null) try {
            msg = errorBody.string();
          } catch (Exception e){
          }
          Log.w(TAG , "Check.onResponse:   error " + msg);
          // Any status outside 200–299 is treated as the device not being registered.
          onCheckNotExist();
        }
      }

      @Override
      public void onFailure(Call<CMSPInfo> call, Throwable t)
      {
        Log.e(TAG, "Check.onFailure:   " , t);
        onCheckInternet();
      }
    });
  }

  @Override
  public void onDestroy() {
    try { getHandler().removeCallbacks(runCheck); } catch (Exception e){}
    // Setting it to null makes any copy that is already queued fail the identity test.
    runCheck = null;
    super.onDestroy();
  }

}
