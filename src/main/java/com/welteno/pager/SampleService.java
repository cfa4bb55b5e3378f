/*
 * Foreground service that starts and stops a SIP session from intent actions. "StartVOD" reads
 * caller, password and provider extras and goes foreground. It then writes those values to the
 * default shared preferences, sets the "on" preference and creates the engine through Receiver.
 * "StopVOD" clears the credentials, turns "on" off and tears down the Receiver state step by step.
 * It then stops RegisterService and finally this service.
 */
package com.welteno.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welteno.support.service.ForegroundService;

import org.obvelia.sipua.ui.Receiver;
import org.obvelia.sipua.ui.RegisterService;

public class SampleService extends ForegroundService {
    public static final String PREF_SERVER = "server";
    public static final String PREF_USERNAME = "username";
    public static final String PREF_PASSWORD = "password";
    /**
     * Held only between startVOD and exitVODIfAny; registerDefaultCaller copies them into
     * preferences.
     */
    private String     vodCallerId;
    private String     vodPassword;
    private String     vodProvider;

    private void startVOD(String callerId, String password, String providerHost) {
        Log.i("CPService", "startVOD:    " + callerId + "   @ " + providerHost);
        vodCallerId = callerId;
        vodPassword = password;
        vodProvider = providerHost;
        // Goes foreground before any SIP setup, using the channel and notification details passed
        // in the constructor.
        startThisServiceForeground();
        onVODPermissionReady();
    }

    @Override
    protected void postStartThisService() {
        super.postStartThisService();
        Log.i("CPService", "postStartThisService: ");
    }

    private void exitVODIfAny() {
        Log.i("CPService", "exitVODIfAny: ");
        // Only the fields are cleared; the values registerDefaultCaller saved in preferences
        // remain.
        vodProvider = vodPassword = vodCallerId = null;

        // The four teardown steps each have their own try block, so a failure is logged and the
        // later steps, including stopping RegisterService, still run.
        try {
            on(this, false);
        } catch (Exception e) {
            Log.e("CPService", "exitVODIfAny: ", e);
        }

        try {
            if (Receiver.mContext != null) {
                Receiver.pos(true);
            }
        } catch (Exception e) {
            Log.e("CPService", "exitVODIfAny: ", e);
        }

        // The engine is halted and its static reference cleared, so a later on(context, true)
        // builds a new one.
        try {
            if (Receiver.mObveliaEngine != null) {
                Receiver.engine(this).halt();
                Receiver.mObveliaEngine = null;
            }
        } catch (Exception e) {
            Log.e("CPService", "exitVODIfAny: ", e);
        }

        try {
            if (Receiver.mContext != null) {
                Receiver.reRegister(0);
            }
        } catch (Exception e) {
            Log.e("CPService", "exitVODIfAny: ", e);
        }

        stopService(new Intent(this, RegisterService.class));
    }

    private void onVODPermissionReady() {
        Log.i("CPService", "onVODPermissionReady: ");
        registerDefaultCaller();
        kickStartVOD();
    }

    @SuppressLint("ApplySharedPref")
    private void registerDefaultCaller() {
        Log.i("CPService", "registerDefaultCaller: ");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.edit()
                .putString(PREF_USERNAME,vodCallerId)
                .putString(PREF_PASSWORD,vodPassword)
                .putString(PREF_SERVER,vodProvider)
                .commit();
    }

    private void kickStartVOD() {
        Log.i("CPService", "kickStartVOD: ");
        on(this, true);
    }

    /**
     * Returns false when the flag was never written.
     */
    public static boolean on(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("on", false);
    }

    @SuppressLint("ApplySharedPref")
    public static void on(Context context, boolean flag) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("on", flag);
        edit.commit();
        if (flag) {
            // Creates the SIP engine if it does not exist yet
            Receiver.engine(context);
            if (Receiver.sContext != null) {
                Receiver.engine(context).isRegistered();
            }
        }

    }

    public SampleService() {
        // Uses the "welteno.pager.3" id that PagerApplication registers as a notification channel.
        super("welteno.pager.3", 2912, R.mipmap.ic_notification, "VOD Welteno Starter", "Keep VOD alive", 0, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_NOT_STICKY means the system does not restart a killed service with a null intent,
        // so the intent comes from a start call.
        String action = intent.getAction();
        // Intents with no action, or with an action other than the two below, do nothing.
        if (action != null) {
            Log.i("CPService", "onStartCommand: " + action);
            if (action.equals("StartVOD")){
                try{
                    // A null extras bundle throws here; the exception is only logged and startVOD
                    // does not run.
                    Bundle bundle = intent.getExtras();
                    startVOD(
                            bundle.getString("caller"),
                            bundle.getString("password"),
                            bundle.getString("provider"));
                }catch (Exception e){
                    Log.e("CPService", "onStartCommand: ",e );
                }
            } else if(action.equals("StopVOD")) {
                // Teardown runs before leaving the foreground, so the notification stays until the
                // engine is down.
                exitVODIfAny();
                stopThisServiceForeground();
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }
}
