/*
 * Binds the activity to PagerService and keeps the ConsumerServiceXBound taken from its
 * LocalBinder, then calls onServiceReady. Until the connection arrives, mService is null. In that
 * state the step/flag and event change callbacks only log. Once bound, they read the current state
 * from the service and pass it to overloads that subclasses override. Any touch on the activity
 * silences the service's notification sound and vibration.
 */
package com.welteno.pager.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MotionEvent;

import com.talletra.svp.SVPPagerEvent;
import com.welteno.pager.PagerService;
import com.welteno.pager.data.Flags;
import com.welteno.pager.data.MainStep;
import com.welteno.pager.data.PagerInfo;
import com.welteno.pager.service.ConsumerServiceXBound;

import java.util.List;

abstract public class ConsumerActivityXService extends ConsumerActivity2Token {

  protected ConsumerServiceXBound mService;
  private final ServiceConnection serviceConn = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className,
      IBinder service) {
      // The cast assumes PagerService returns ConsumerServiceXBound.LocalBinder, which makes it an
      // in-process binding.
      mService = ((ConsumerServiceXBound.LocalBinder)service).getService();
      ConsumerActivityXService.this.onServiceReady();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Called when the service process goes away; callers then see null and skip their work.
      mService = null;
    }

  };

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  protected void setupBindService() {
    // BIND_AUTO_CREATE starts the service if it is not running. Pair this call with
    // cleanBindService.
    this.bindService(new Intent(this, PagerService.class), this.serviceConn, Context.BIND_AUTO_CREATE);
  }

  protected void cleanBindService() {
    Log.i("DlyActivity", "Service.cleanBindService: ");
    // Android throws IllegalArgumentException if this connection is not bound, so call this only
    // after setupBindService.
    this.unbindService(this.serviceConn);
  }

  protected void onServiceReady() {
    Log.i("DlyActivity", "Service.onServiceReady: ");
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Every touch, not just a tap on the notification UI, stops the sound and vibration.
    if (this.mService != null) {
      this.mService.stopNotificationSoundVibrate();
    }
    return super.dispatchTouchEvent(ev);
  }

	// -------------
	// UI Functions
  // -------------

	@Override
	protected void onStepFlagPagerChanged() {
		super.onStepFlagPagerChanged();

    // The field is read once, so all three getters query the same service instance.
    ConsumerServiceXBound mService = this.mService;
    if (mService == null) {
      Log.i("DlyActivity", "Service.onStepFlagPagerChanged:   not-ready-yet");
      return;
    }

    this.onStepFlagPagerChanged(mService.getCurrentStep(), mService.getCurrentFlags(), mService.getPagerInfo());
	}

  /**
   * Empty hook; subclasses override it to receive the service's step, flags and pager info.
   */
  protected void onStepFlagPagerChanged(MainStep currentStep, Flags currentFlags, PagerInfo pagerInfo) {}

  @Override
  protected void onEventChanged() {
    super.onEventChanged();

    ConsumerServiceXBound mService = this.mService;
    if (mService == null) {
      Log.i("DlyActivity", "Service.onEventChanged:   not-ready-yet");
      return;
    }

    this.onEventChanged(mService.getEventList(), mService.getLastEvent(), mService.getEventLastMessageId());
  }

  /**
   * Empty hook for subclasses; it receives the service's event list, last event and last message
   * id.
   */
  protected void onEventChanged(List<SVPPagerEvent> eventList, SVPPagerEvent lastEvent, long lastMessageId) {}

}
