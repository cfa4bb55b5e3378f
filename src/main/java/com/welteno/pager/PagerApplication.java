package com.welteno.pager;

import android.support.multidex.MultiDexApplication;

import com.welteno.pager.data.DataStore;
import com.welteno.support.DeviceHandle;

public class PagerApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised first, so DataStore is ready before any activity or service of the app runs.
        DataStore.shared().init(this);

        // Two channels share the same name, description and sound. SampleService passes the
        // "welteno.pager.3" id to its foreground notification.
        DeviceHandle.createNotificationChannel(this, "welteno.pager.2",
                "Pager messages", "Display all incoming messages of this app if it is signed in", R.raw.welteno);
        DeviceHandle.createNotificationChannel(this, "welteno.pager.3",
                "Pager messages", "Display all incoming messages of this app if it is signed in", R.raw.welteno);
    }
}
