// Stand-in for Play services' GoogleApiAvailability (usable only with Google's servers): this
// machine has no Play services to install or update, so the request always ends unavailable.
package com.google.android.gms.common;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        Log.i("GoogleApiAvailability", "makeGooglePlayServicesAvailable: no Play services on this device");
        return new Task<>(null, new IllegalStateException("Google Play services are not available"));
    }
}
