/*
 * Ties the base service's process to binding: onBind calls startProcess before returning the base
 * binder, and onUnbind calls stopProcess before the base class handles the unbind.
 */
package com.welteno.pager;

import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.welteno.pager.service.ConsumerServiceXBound;

public class PagerService extends ConsumerServiceXBound {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        startProcess();
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopProcess();
        return super.onUnbind(intent);
    }
}
