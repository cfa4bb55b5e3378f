/*
 * Follows pager sign-in and starts or stops a SIP voice session to match. On the Main step, the
 * pager's SERVER value is the sign-in status; the last status is kept in the "settings" prefs so
 * that a restarted activity compares against it. A sign-in fetches configs and a CMS check by MAC
 * address. When the check returns a caller id and password, it saves the flags and STUN settings
 * and requests RECORD_AUDIO. Once permission is granted, it writes the credentials to the default
 * prefs and sets "on" to start the Receiver engine. A sign-out, a user change or an incomplete
 * check tears the session down.
 */
package com.welteno.pager.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.welteno.pager.data.DataStore;
import com.welteno.pager.data.LocalSettings;
import com.welteno.pager.data.MainStep;
import com.welteno.pager.data.PagerInfo;
import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.pager.retrofit.entity.CMSPConfigs;
import com.welteno.pager.retrofit.entity.CMSPInfo;
import com.welteno.support.PermissionRequestor;
import com.welteno.support.Utils;

import org.obvelia.sipua.ui.Receiver;
import org.obvelia.sipua.ui.RegisterService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("unused,PointlessBooleanExpression")
abstract public class ConsumerActivityZSIP extends ConsumerActivityXService {

  /**
   * Keys in the default shared prefs, where registerDefaultCaller writes the SIP credentials.
   */
  public static final String PREF_USERNAME = "username";
  public static final String PREF_PASSWORD = "password";
  public static final String PREF_SERVER = "server";

	/**
	 * Key in the "settings" prefs that holds the last signed-in SERVER value across activity
	 * restarts.
	 */
	private static final String LAST_PAGER_SIGNIN = "LAST_PAGER_SIGNIN";

	@Override
	protected void updateActionBarLastStatus() {
		super.updateActionBarLastStatus();

		MainStep currentStep = this.currentStep;
		PagerInfo pagerInfo = this.pagerInfo;

		// Status is tracked only on the Main step with a pager id, so other screens never trigger
		// a sign-out.
		if (!(currentStep == MainStep.Main && pagerInfo != null && !pagerInfo.isPagerIdEmpty())) { return; }

    if (!pagerInfo.isServerEmpty()) {
      // A non-empty SERVER means signed in, and null means signed out.
      this.onPagerSigninStatusChanged(pagerInfo.SERVER);
    }
		else {
			this.onPagerSigninStatusChanged(null);
    }
	}
	/**
	 * Null means signed out or not yet read from prefs; it is loaded lazily on first use.
	 */
	private String lastPagerSigninStatus = null;

	@SuppressLint("ApplySharedPref")
  protected void onPagerSigninStatusChanged(String currentPagerSigninStatus) {
		SharedPreferences shared = this.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);

		if (this.lastPagerSigninStatus == null) {
			// back to the home and then activity restarted
			this.lastPagerSigninStatus = shared.getString(LAST_PAGER_SIGNIN, null);
		}

		// Continues only on a real change: null to a value, or a value to null or to a different
		// value. For example, "a" to "a" and null to null are both ignored.
		if (!(this.lastPagerSigninStatus == null && currentPagerSigninStatus != null
				|| this.lastPagerSigninStatus != null && !this.lastPagerSigninStatus.equals(currentPagerSigninStatus))) {

			Log.i("DlyActivity", "onPagerSigninStatusChanged: IGNORED - " + this.lastPagerSigninStatus + " >< " + currentPagerSigninStatus);
			return;
		}

		String lastPagerSigninStatus = this.lastPagerSigninStatus;

		if (lastPagerSigninStatus == null) {
			// freshly logged in
			Log.i("DlyActivity", "onPagerSigninStatusChanged:   has just signed in " + currentPagerSigninStatus);
			this.lastPagerSigninStatus = currentPagerSigninStatus;
			// commit writes synchronously, so the stored status is already saved if the activity
			// is killed right after.
			shared.edit().putString(LAST_PAGER_SIGNIN, currentPagerSigninStatus).commit();

			this.onPagerSignedIn();
		}
		else if (currentPagerSigninStatus == null) {
			// just logged out
			Log.i("DlyActivity", "onPagerSigninStatusChanged:   has just signed out from " + this.lastPagerSigninStatus);
			this.lastPagerSigninStatus = null;
			shared.edit().remove(LAST_PAGER_SIGNIN).commit();

			// Signing out clears the stored credentials and stops the SIP engine and its service.
			this.exitVODIfAny();
		}
		else {
			// user changed in the middle
			Log.w("DlyActivity", "onPagerSigninStatusChanged:   change user in the middle  " + this.lastPagerSigninStatus + " to " + currentPagerSigninStatus);
			this.lastPagerSigninStatus = currentPagerSigninStatus;
			shared.edit().putString(LAST_PAGER_SIGNIN, currentPagerSigninStatus).commit();

			this.exitVODIfAny();
      // The 3 s wait gives the teardown time before the new user's session starts.
      this.getHandlerMain().postDelayed(new Runnable() {
        @Override
        public void run() {
					ConsumerActivityZSIP.this.onPagerSignedIn();
        }
      }, 3000);
		}
	}

	private void onPagerSignedIn() {
    // The configs request runs independently; its result does not gate the check below.
    this.getConfigs();

    Log.i("DlyActivity", "onPagerSignedIn: ");

		String mac = Utils.getDeviceMacAddress(this);

		ApiBuilder.shared().getCmsGson().check(mac).enqueue(new Callback<CMSPInfo>() {
      @Override
      public void onResponse(Call<CMSPInfo> call, Response<CMSPInfo> response) {
        if (response.isSuccessful()) {
          CMSPInfo info = response.body();

          if (info != null) {
            // SEQ is saved from any non-null body, even when the voice session is not enabled.
            DataStore.shared().saveSeq(info.SEQ);

            // "this" here is the anonymous Callback, whose private helpers turn blank or "null"
            // text into null.
            String callerId = this.getCallerId(info);
            if (callerId != null) {
              String password = this.getPassword(info);
              if (password != null) {
                String server = this.getProvider(info);
                if (server != null) {

                  // Only the value 1 enables privacy or the speaker; any other value saves false.
                  boolean privacy = info.PRIVACY == 1;
                  boolean speaker = info.SPEAKER_ON == 1;

                  DataStore.shared().savePrivacy(privacy);
                  DataStore.shared().saveSpeakerOn(speaker);
                  DataStore.shared().saveCallerId(callerId);

                  updateStunServerConfigs(info.STUN_SERVER,info.STUN_PORT);

                  ConsumerActivityZSIP.this.startVOD(callerId, password, server);
                  return;
                }
              }
            }

            // With incomplete credentials, the caller id is still saved, possibly as null, before
            // teardown.
            DataStore.shared().saveCallerId(callerId);
          }
        }

        // not-enabled
        Log.i("DlyActivity", "onPagerSignedIn:  VOD is not enabled");
        // Reached on an HTTP error, a null body, or a missing caller id or password.
        ConsumerActivityZSIP.this.exitVODIfAny();
      }

      private String getCallerId(CMSPInfo info) {
        String callerId = info.CALLER_ID;
        if (callerId != null) {
          callerId = callerId.trim();
          // Surrounding spaces are trimmed first, so " null " is also treated as absent.
          if (!callerId.equals("null")) {
            return callerId;
          }
        }

        return null;
      }

      private String getPassword(CMSPInfo info) {
        String password = info.PASSWORD;
        if (password != null) {
          password = password.trim();
          if (!password.equals("null")) {
            return password;
          }
        }

        return null;
      }

      private String getProvider(CMSPInfo info) {
        String server = info.PROVIDER;
        if (server != null) {
          server = server.trim();
          if (!server.equals("null")) {
            return server;
          }
        }

        // A missing provider falls back to this fixed host, so getProvider never returns null and
        // the server check above always passes.
        return "voip.sip-provider.example";
      }

      @Override
      public void onFailure(Call<CMSPInfo> call, Throwable t) {
        Log.e("DlyActivity", "onPagerSignedIn:   onFailure", t);
        // A network failure retries the whole sign-in, configs included, every 3 s with no limit
        // while the pager stays signed in.
        ConsumerActivityZSIP.this.getHandlerMain().postDelayed(new Runnable() {
          @Override
          public void run() {
            // The retry runs only if the pager is still signed in, so a sign-out ends the loop.
            if (ConsumerActivityZSIP.this.lastPagerSigninStatus != null)
              ConsumerActivityZSIP.this.onPagerSignedIn();
          }
        }, 3000);
      }
    });
	}

  private void updateStunServerConfigs(String stunServer, String stunPort) {
    // Both values must be non-empty; otherwise the stored STUN settings stay as they were.
    if (!TextUtils.isEmpty(stunServer) && !TextUtils.isEmpty(stunPort)) {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
      editor.putString("stun_server", stunServer).putString("stun_server_port", stunPort).apply();
    }
  }

  private void getConfigs() {
    final String mac = Utils.getDeviceMacAddress(this);

    Log.i("DlyActivity", "getConfigs");

    ApiBuilder.shared().getCmsGson().configs(mac).enqueue(new Callback<CMSPConfigs>() {
      @Override
      public void onResponse(Call<CMSPConfigs> call, Response<CMSPConfigs> response) {
        if (response.isSuccessful()) {
          CMSPConfigs configs = response.body();
          // A body with an error field is ignored, and configs are not retried after any failure.
          if (configs != null && configs.error == null) {

            Log.i("DlyActivity", "getConfigs: NO_CLAIM =" + configs.NO_CLAIM);

            LocalSettings.setConfigIds(getApplicationContext(), configs.DI_ID, configs.DA_ID, configs.DG_ID, configs.ID);
            LocalSettings.setNoClaim(getApplicationContext(), configs.NO_CLAIM);
            LocalSettings.setPagerDingerInterval(getApplicationContext(), configs.dg_ios_pager_dinger_interval);
            return;
          }
        }
      }

      @Override
      public void onFailure(Call<CMSPConfigs> call, Throwable t) {
        Log.e("DlyActivity", "Sync.onFailure:   " + t);
      }
    });
  }

	// -----------------
	// Permission Checks
  // -----------------

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only results for request code 12233 go to the requestor; before startVOD has run, the
    // requestor is null and the result is dropped.
    if (requestCode == 12233) {

      if (this.permissionRequestor != null) {
        this.permissionRequestor.onRequestPermissionsResult(this, permissions, grantResults);
      }
    }
  }

  /**
   * Permissions: RECORD_AUDIO
   */
  private static final String[] VOD_REQUIRED_PERMISSIONS = new String[] {
    Manifest.permission.RECORD_AUDIO,
  };
  /**
   * Credentials are held between startVOD and the permission grant, and exitVODIfAny1 clears them.
   */
  private String vodCallerId, vodPassword, vodProvider;

  private void startVOD(String callerId, String password, String server) {
    Log.i("DlyActivity", "startVOD:    " + callerId + "   @ " + server);

    // The values are stored first because the permission callback may arrive later, after a system
    // dialog.
    this.vodCallerId = callerId;
    this.vodPassword = password;
    this.vodProvider = server;

    this.checkAndAskForVODRequiredPermissions();
  }

  private void exitVODIfAny() {
    this.exitVODIfAny1();
  }

  private void exitVODIfAny1() {
    Log.i("DlyActivity", "exitVODIfAny: ");

    this.vodProvider = null;
    this.vodPassword = null;
    this.vodCallerId = null;

    // Each teardown step has its own try, so one failure does not skip the later steps. The "on"
    // flag is cleared first, then the engine is halted and dropped, and RegisterService is stopped
    // last.
    try { ConsumerActivityZSIP.on(this, false); } catch (Exception e) { Log.e("DlyActivity", "exitVODIfAny: ", e); }
    try { if (Receiver.mContext != null) Receiver.pos(true); } catch (Exception e) { Log.e("DlyActivity", "exitVODIfAny: ", e); }
    try { if (Receiver.mObveliaEngine != null) { Receiver.engine(this).halt(); Receiver.mObveliaEngine = null; } } catch (Exception e) { Log.e("DlyActivity", "exitVODIfAny: ", e); }
    try { if (Receiver.mContext != null) Receiver.reRegister(0); } catch (Exception e) { Log.e("DlyActivity", "exitVODIfAny: ", e); }

    this.stopService(new Intent(this, RegisterService.class));
  }

  // ----------------------
  // VOD Permission Request
  // ----------------------

  private PermissionRequestor permissionRequestor;

  private void checkAndAskForVODRequiredPermissions() {
    Log.i("DlyActivity", "checkAndAskForVODRequiredPermissions: ");

    // Each call replaces the previous requestor, so only the latest request's callback reaches
    // onVODPermissionReady.
    this.permissionRequestor = new PermissionRequestor() {
      @Override
      protected String[] rawListPermissions() {
        return VOD_REQUIRED_PERMISSIONS;
      }

      @Override
      protected void onPermissionReady() {
				ConsumerActivityZSIP.this.onVODPermissionReady();
      }
    };

    this.permissionRequestor.checkAndRequest(this);
  }

  private void onVODPermissionReady() {
    Log.i("DlyActivity", "onVODPermissionReady: ");

    this.onVODPermissionReady1();
  }

  private void onVODPermissionReady1() {
    // The credentials are committed to the default prefs before "on" is set and the engine is
    // started.
    this.registerDefaultCaller();
    this.kickStartVOD();
  }

  @SuppressLint("ApplySharedPref")
  private void registerDefaultCaller() {
    Log.i("DlyActivity", "registerDefaultCaller: ");

    // A user's null field, such as a missing caller id, is written as null into these prefs.
    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
    edit.putString(PREF_USERNAME, this.vodCallerId).putString(PREF_PASSWORD, this.vodPassword).putString(PREF_SERVER, this.vodProvider);
    edit.commit();
  }

  private void kickStartVOD() {
    Log.i("DlyActivity", "kickStartVOD: ");

    ConsumerActivityZSIP.on(this, true);
  }

  /**
   * Setup Obvelia's default pref
   */

  static public boolean on(Context context) {
    // Reads the "on" flag from the default prefs; it is false if the flag was never written.
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("on", false);
  }

  @SuppressLint("ApplySharedPref")
	static public void on(Context context, boolean on) {
    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
    edit.putBoolean("on", on);
    edit.commit();

    // Setting the flag to true also obtains the Receiver engine. If Receiver.sContext is set, it
    // also queries the engine's registration. Setting it to false only writes the flag.
    if (on) {
      Receiver.engine(context);
      if (Receiver.sContext != null)
        Receiver.engine(context).isRegistered();
    }
  }

}
