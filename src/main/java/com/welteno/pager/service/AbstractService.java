/*
 * Base Android service that lazily creates a Handler for posting and delaying work and a
 * DeviceHandle for sound, and lets subclasses send action-only local broadcasts and register local
 * receivers that are all unregistered in onDestroy. It also declares the step contract that
 * subclasses implement: startProcess and stopProcess, and for the check, sync, host and main steps
 * a trigger method plus callbacks for each outcome.
 */
package com.welteno.pager.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.talletra.svp.SVPTableUnitEventResponse;
import com.welteno.pager.data.HostAddress;
import com.welteno.pager.data.PagerInfo;
import com.welteno.pager.retrofit.entity.CMSPConfigs;
import com.welteno.pager.retrofit.entity.CMSPInfo;
import com.welteno.pager.retrofit.entity.HostInfo;
import com.welteno.support.DeviceHandle;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractService extends Service
{
  public static final String TAG = "CPService";

  /**
   *  life cycle
   */

  @Override
  public void onCreate(){
    super.onCreate();
    // Creating the Handler here with no Looper argument binds it to the thread running onCreate,
    // the service's main thread, so all later posts run there. Creating it lazily on another
    // thread would bind it to that thread instead.
    getHandler();
    getDeviceHandle();
  }

  /**
   *  handle / delay
   */

  private Handler handler;
  /**
   * Any exception from removal is swallowed, so callers can cancel a runnable that was never
   * posted.
   */
  protected void removeCallback(Runnable runnable){
    try {
      getHandler().removeCallbacks(runnable);
    } catch (Exception e){
    }
  }
  protected void delay(Runnable runnable){
    getHandler().post(runnable);
  }
  protected void delay(Runnable runnable, long delayMs){
    getHandler().postDelayed(runnable, delayMs);
  }
  /**
   * Lazy creation is not synchronized, so the first call is expected on the main thread, as
   * onCreate ensures.
   */
  protected Handler getHandler(){
    if(handler == null){
      handler = new Handler();
    }
    return handler;
  }

  /**
   *  deviceHandle - sound
   */

  private DeviceHandle deviceHandle;
  protected DeviceHandle getDeviceHandle(){
    if(deviceHandle == null){
      deviceHandle = new DeviceHandle();
    }
    return deviceHandle;
  }

  /**
   *  service process start / stop
   */

  abstract protected void startProcess();
  abstract protected void stopProcess();

  /**
   *  check settings and wait for cms login
   */

  abstract protected void check();
  /**
   * Each step has a trigger method, such as check(), and callbacks that report its outcome, which
   * subclasses use to choose the next step.
   */
  abstract protected void onCheckNotExist();
  abstract protected void onCheckInternet();
  abstract protected void onCheckFailed();
  abstract protected void onCheckDone(CMSPInfo checkInfo);

  /**
   *  register pager with server
   */

  abstract protected void sync();
  abstract protected void onSyncInternet();
  abstract protected void onSyncDone(CMSPConfigs syncConfigs);

  /**
   *  search for available host
   */

  abstract protected void host();
  abstract protected void onHostInternet();
  abstract protected void onHostDone(HostAddress hostAddress, HostInfo hostInfo);
  abstract protected void onHostFailed();

  /**
   *  get pager and events
   */

  abstract protected void main();
  abstract protected void onPagerFailed();
  abstract protected void onPagerUpdated(PagerInfo pagerInfo);
  abstract protected void onEventsFailed();
  abstract protected void onEventsUpdated(SVPTableUnitEventResponse events);

  /**
   *  broadcasting
   */

  protected void broadcastLocal(final String actionName) {
    // The intent carries only the action name and no extras, so receivers must read state back
    // from the service.
    Intent intent = new Intent(actionName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  /**
   *  register receivers
   */

  private List<BroadcastReceiver> localReceivers;
  /**
   * The receiver is added to the list only after registration succeeds, so onDestroy unregisters
   * only receivers that were registered.
   */
  protected void registerLocalReceiver(BroadcastReceiver receiver, String actionName){
    if(localReceivers == null){
      localReceivers = new ArrayList<>();
    }
    try {
      LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(receiver, new IntentFilter(actionName));
      localReceivers.add(receiver);
    } catch (Exception e){
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i(TAG, "onDestroy: ");
    if(localReceivers != null){
      for(BroadcastReceiver receiver : localReceivers){
        try {
          LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(receiver);
        } catch (Exception e){
        }
      }
      // Clearing the list means a repeated onDestroy finds nothing to unregister.
      localReceivers.clear();
    }
  }

}
