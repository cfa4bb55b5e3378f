/*
 * Links local broadcasts to hooks that subclasses override for register-required, step/flag/pager
 * change and event change. Nothing is received until setupActivityReceiver has run.
 */
package com.welteno.pager.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class ConsumerActivity1Receiver extends ConsumerActivity0Layout {

    protected void setupActivityReceiver() {
        registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onRegisterRequired();
            }
        }, "SERVICE_REGISTER_REQUIRED");

        registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onStepFlagPagerChanged();
            }
        }, "SERVICE_ON_STEP_FLAG_INFO_CHANGE");

        registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onEventChanged();
            }
        }, "SERVICE_ON_EVENTS_CHANGE");

        // A dismissal broadcast posts onEventChanged to the main handler instead of calling it
        // directly, unlike the other three receivers.
        registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getHandlerMain().post(new Runnable() {
                    @Override
                    public void run() {
                        onEventChanged();
                    }
                });
            }
        }, "ACTIVITY_ON_EVENT_DISMISSED");
    }

    /**
     * Empty by default; a subclass overrides these hooks to react to each broadcast.
     */
    protected void onRegisterRequired() {

    }

    protected void onStepFlagPagerChanged() {

    }

    protected void onEventChanged() {

    }

}
