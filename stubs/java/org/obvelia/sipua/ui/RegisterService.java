// Stand-in for the SIP user agent's service (not served) that keeps the registration alive.
package org.obvelia.sipua.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RegisterService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Receiver.sContext = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Receiver.sContext = null;
        super.onDestroy();
    }
}
