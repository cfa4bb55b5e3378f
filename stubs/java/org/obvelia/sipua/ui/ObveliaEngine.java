// Stand-in for the SIP user agent's engine (not served; there is no SIP provider here): it registers
// with the credentials that the app stores and posts the state of each call it places.
package org.obvelia.sipua.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.obvelia.sipua.event.CallStateEvent;

public class ObveliaEngine {
    private final Context context;

    ObveliaEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Registered while VOD is on and username, password and server are all stored. */
    public boolean isRegistered() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean registered = prefs.getBoolean("on", false)
                && !TextUtils.isEmpty(prefs.getString("username", null))
                && !TextUtils.isEmpty(prefs.getString("password", null))
                && !TextUtils.isEmpty(prefs.getString("server", null));
        Log.i("ObveliaEngine", "isRegistered: " + registered);
        return registered;
    }

    public boolean call(String number, boolean force) {
        if (!isRegistered() || TextUtils.isEmpty(number)) return false;
        EventBus.getDefault().post(new CallStateEvent(number, CallStateEvent.OUTGOING_CALL));
        return true;
    }

    public void halt() {
        Receiver.mContext = null;
    }
}
