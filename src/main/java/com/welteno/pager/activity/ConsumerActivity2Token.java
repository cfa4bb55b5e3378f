/*
 * Keeps the device's push token registered with the host: a main-handler runnable asks the
 * Firebase instance ID service for a token 1 s after setupActivityToken and then every 5 minutes.
 * Each token gets an "android_" prefix, is stored in LocalSettings, and is sent with the device
 * MAC through the host API. Failures at any stage retry after 4 s with no limit.
 * cleanActivityToken stops further work by nulling the shared runnable, which both refreshToken
 * and sendToServer check. The failure counters and last API message appear in buildCustomInfo
 * until the server first accepts a token.
 */
package com.welteno.pager.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.welteno.pager.data.LocalSettings;
import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.pager.retrofit.HostApi;
import com.welteno.support.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

abstract public class ConsumerActivity2Token extends ConsumerActivity1Receiver {

  protected void setupActivityToken() {
    // The first refresh runs 1000 ms from now. The counters below are reset after posting, but the
    // runnable cannot read them before the delay passes.
    this.scheduleRefreshToken(1000);

    tokenHost = 0;
    tokenMac = 0;
    tokenNull = 0;
    tokenFailed = 0;

    tokenSuccess = false;
  }

  protected void cleanActivityToken() {
    // Nulling the runnable is what stops the loop: retries already posted by refreshToken or
    // sendToServer still run, but they return at their null check.
    if (this.refreshTokenRunnable != null) {
      try {
        this.getHandlerMain().removeCallbacks(this.refreshTokenRunnable);
      } catch (Exception ignored) {}
      this.refreshTokenRunnable = null;
    }
  }

  private void scheduleRefreshToken(long delay) {
    if (this.refreshTokenRunnable != null) {
      try {
        this.getHandlerMain().removeCallbacks(this.refreshTokenRunnable);
      } catch (Exception ignored) {}
      this.refreshTokenRunnable = null;
    }

    // Any earlier runnable was removed above, so only this one stays posted; it reposts itself
    // after each run.
    this.refreshTokenRunnable = new Runnable() {
      @Override
      public void run() {
        // A runnable that has been replaced or cleared does nothing, so two refresh loops never
        // run side by side.
        if (this != ConsumerActivity2Token.this.refreshTokenRunnable) { return; }

        ConsumerActivity2Token.this.refreshToken();
        // The next refresh is 5 * 60 * 1000 = 300000 ms later, whatever the outcome of this one.
        ConsumerActivity2Token.this.scheduleRefreshToken(5 * 60 * 1000);
      }
    };
    this.getHandlerMain().postDelayed(this.refreshTokenRunnable, delay);
  }
  /**
   * Non-null while the token loop is active; refreshToken and sendToServer treat null as "stop".
   */
  private Runnable refreshTokenRunnable = null;
  /**
   * Diagnostic counters that are shown only by buildCustomInfo: failed Firebase tasks, null
   * tokens, a MAC count, and retries that waited for a host.
   */
  private int tokenFailed;
  private int tokenNull;
  private int tokenMac;
  private int tokenHost;

  private void refreshToken() {
    // Also the exit point for the 4 s retries below once cleanActivityToken has run.
    if (this.refreshTokenRunnable == null) { return; }

    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
      @Override
      public void onComplete(@NonNull Task<InstanceIdResult> task) {
        // A failed task is counted and retried every 4 s, as long as the loop is active.
        if (!task.isSuccessful()) {
          tokenFailed ++;
          Log.w("DlyActivity", "Token.refreshToken.onComplete:  failed   ", task.getException());
          ConsumerActivity2Token.this.getHandlerMain().postDelayed(new Runnable() {
            @Override
            public void run() {
              ConsumerActivity2Token.this.refreshToken();
            }
          }, 4000);
          return;
        }

        String token = null;
        try {
          // getResult or getToken may throw; the exception leaves token null and takes the
          // null-token path.
          token = task.getResult().getToken();
        } catch (Exception ignored) {}
        if (token == null) {
          tokenNull ++;
          Log.w("DlyActivity", "Token.refreshToken.onComplete:  null   ", task.getException());
          ConsumerActivity2Token.this.getHandlerMain().postDelayed(new Runnable() {
            @Override
            public void run() {
              ConsumerActivity2Token.this.refreshToken();
            }
          }, 4000);
          return;
        }

        Log.i("DlyActivity", "Token.refreshToken.onComplete:  success");

        // For example, token "abc" is sent and stored as "android_abc".
        token = "android_" + token;

        ConsumerActivity2Token.this.sendToServer(token);
      }
    });
  }
  /**
   * Becomes true on the first "STATUS OK" reply and is reset only by setupActivityToken; while
   * true, buildCustomInfo adds nothing.
   */
  private boolean tokenSuccess = false;

  private void sendToServer(final String token) {
    // The token is saved before the active check, so the latest token is kept locally even after
    // cleanup.
    LocalSettings.setDeviceToken(token);

    if (this.refreshTokenRunnable == null) { return; }

    final String mac = Utils.getDeviceMacAddress(this);

    // A null API means no host is known yet; the same token is retried every 4 s, and only the
    // first wait is logged, because tokenHost starts at 0.
    HostApi api = ApiBuilder.shared().lastHostGsonScalars();
    if (api == null) {
       if (this.tokenHost <= 0) {
         Log.i("DlyActivity", "Token.sendToServer:   delayed because of HOST");
       }
       this.tokenHost++;
       ConsumerActivity2Token.this.getHandlerMain().postDelayed(new Runnable() {
         @Override
         public void run() {
           ConsumerActivity2Token.this.sendToServer(token);
         }
       }, 4000);
       return;
    }

    Log.i("DlyActivity", "Token.sendToServer:   " + ApiBuilder.shared().lastUrl());
    api.setToken(mac, token).enqueue(new Callback<String>() {

      @Override
      public void onResponse(Call<String> call, Response<String> response) {
        boolean isSuccess = false;
        String errorMessage = "";

        String string = "Unknown error";
        if (response.isSuccessful() && (string = response.body()) != null) {
          // Success needs "STATUS" followed by the word "OK", with only punctuation or spaces
          // between them. The body is not parsed.
          if (!string.matches("(?s).*STATUS\\W*OK\\b.*")) {
            // For example, "STATUS: FAIL" is stored as the error and retried, while "STATUS: OK"
            // passes.
            errorMessage = string;
            Log.i("DlyActivity", "Token.sendToServer.onResponse:  not-ok   " + string);
          }
          else {
            isSuccess = true;
            Log.i("DlyActivity", "Token.sendToServer.onResponse:  success   " + token);
            ConsumerActivity2Token.this.tokenSuccess = true;
          }
        }
        else {
          // A failed response with an error body reports that body. Otherwise the response's
          // toString is used: either a success with a null body, or a failure without a body. If
          // reading the body throws, the text stays "Unknown error".
          ResponseBody errBody;
          if (!response.isSuccessful() && (errBody = response.errorBody()) != null) {
            try {
              string = errBody.string();
            } catch (Exception ignored) {}
          } else {
            string = response.toString();
          }
          errorMessage = string;
        }

        // Every unsuccessful reply keeps its text for the diagnostic line and resends the same
        // token after 4 s.
        if (!isSuccess) {
          ConsumerActivity2Token.this.lastApiMessage = errorMessage;
          ConsumerActivity2Token.this.getHandlerMain().postDelayed(new Runnable() {
            @Override
            public void run() {
              ConsumerActivity2Token.this.sendToServer(token);
            }
          }, 4000);
        }
      }

      @Override
      public void onFailure(Call<String> call, Throwable t) {
        Log.e("DlyActivity", "Token.sendToServer.onFailure:  api-error   " + t);
        // A transport failure is handled like a rejected reply: the message is kept and the same
        // token is resent in 4 s.
        ConsumerActivity2Token.this.lastApiMessage = t.getMessage();
        ConsumerActivity2Token.this.getHandlerMain().postDelayed(new Runnable() {
          @Override
          public void run() {
            ConsumerActivity2Token.this.sendToServer(token);
          }
        }, 4000);
      }
    });
  }

  @Override
  protected void onEventChanged() {
    super.onEventChanged();

    try {
      // Each event change clears every notification this app posted. A null manager, or any
      // exception, leaves them in place.
      NotificationManager nm = (NotificationManager)this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) {
      return;
      }

      nm.cancelAll();
    } catch (Exception ignored) {}
  }

  @Override
  protected String buildCustomInfo() {
    String info = super.buildCustomInfo();

    // Once the token has been accepted, the parent's info is returned unchanged.
    if (this.tokenSuccess) { return info; }

    // Parent text that lacks the "\n=====" header is discarded, so the line always starts with it.
    if (info == null || !info.startsWith("\n=====")) {
      info = "\n=====";
    }
    info += "Token failed: " + this.tokenFailed + "." +  this.tokenNull + "." +  this.tokenMac + "." +  this.tokenHost + "   " + this.lastApiMessage;

    return info;
  }
  /**
   * Text of the latest rejected reply or transport error; null until one happens.
   */
  private String lastApiMessage;
}
