/*
 * Holds the state shared by the step sequence: the current step, status flags, and the results of
 * check, sync, host and pager, plus the queue time. It also holds an EventManager that is created
 * on first use with the service's handler and device handle. onCacheLoaded restores all of this
 * from a ServiceCache and points the shared API builder at a restored host. onDestroy releases the
 * event manager and sound before the base class unregisters receivers.
 */
package com.welteno.pager.service;

import android.support.annotation.NonNull;
import android.util.Log;

import com.talletra.svp.SVPPagerEvent;
import com.welteno.pager.R;
import com.welteno.pager.data.EventManager;
import com.welteno.pager.data.Flags;
import com.welteno.pager.data.HostAddress;
import com.welteno.pager.data.MainStep;
import com.welteno.pager.data.PagerInfo;
import com.welteno.pager.data.ServiceCache;
import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.pager.retrofit.entity.CMSPConfigs;
import com.welteno.pager.retrofit.entity.CMSPInfo;
import com.welteno.pager.retrofit.entity.HostInfo;

import java.util.List;

/*
*   Hold All Data
* */

public abstract class ConsumerService0Data extends AbstractService
{
  @NonNull
  protected MainStep currentStep = MainStep.Init;
  /**
   * Final and restored through set() rather than replaced, so a Flags reference obtained from
   * getCurrentFlags stays current.
   */
  protected final Flags currentFlags = new Flags();
  protected CMSPInfo checkInfo = null;
  protected CMSPConfigs syncConfigs = null;
  protected HostAddress hostAddress = null;
  protected HostInfo hostInfo = null;
  protected PagerInfo pagerInfo = null;
  protected long queueTime = 0;

  /**
   *  load data from cache
   */

  protected EventManager eventManager = null;

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs after super.onCreate, so the DeviceHandle already exists when the sound is prepared.
    getDeviceHandle().prepareNotiSound(this, R.raw.welteno);
    getEventManager();
  }

  public void onCacheLoaded(ServiceCache serviceCache)
  {
    Log.i(TAG, "Data.onCacheLoaded:   ");
    // A cache without a step restarts the sequence from Init.
    currentStep = serviceCache.currentStep == null ? MainStep.Init : serviceCache.currentStep;
    currentFlags.set(serviceCache.currentFlags);
    checkInfo = serviceCache.checkInfo;
    syncConfigs = serviceCache.syncConfigs;
    hostAddress = serviceCache.hostAddress;
    hostInfo    = serviceCache.hostInfo;
    pagerInfo   = serviceCache.pagerInfo;
    queueTime   = serviceCache.queueTime;
    getEventManager().onCacheLoaded(serviceCache.eventList);
    // Timed-out events from the cache are dropped right after the restore, before anything reads
    // the list.
    getEventManager().clearTimeoutEvents();
    // The restored host is applied only if it has an address and a positive port. For example,
    // port 0 leaves the API builder on its current host.
    if(hostAddress != null && !hostAddress.isAddressEmpty() && hostAddress.port > 0){
      ApiBuilder.shared().updateHost(hostAddress.address, hostAddress.port);
    }
  }

  /**
   *  eventManager
   */

  public EventManager getEventManager(){
    if(eventManager == null){
      eventManager = new EventManager(this, getHandler(), getDeviceHandle());
    }
    return eventManager;
  }

  /**
   *  life cycle
   */

  @Override
  public void onDestroy() {
    // Set to null after release, so a later getEventManager call would build a new manager instead
    // of reusing the released one.
    if(eventManager != null){
      eventManager.releaseResource();
      eventManager = null;
    }
    getDeviceHandle().releaseSound();
    super.onDestroy();
  }

  /**
   *  getters
   */

  @NonNull
  public MainStep getCurrentStep() {
    return currentStep;
  }

  public Flags getCurrentFlags() {
    return currentFlags;
  }

  public CMSPInfo getCheckInfo() {
    return checkInfo;
  }

  public CMSPConfigs getSyncConfigs() {
    return syncConfigs;
  }

  public HostAddress getHostAddress() {
    return hostAddress;
  }

  public HostInfo getHostInfo() {
    return hostInfo;
  }

  public PagerInfo getPagerInfo() {
    return pagerInfo;
  }

  public long getQueueTime() {
    return queueTime;
  }

  public List<SVPPagerEvent> getEventList(){
    return getEventManager().getEventList();
  }

  public String getEventLastMessage(){
    // A message is returned only when exactly one new event with a message was counted. Zero, or
    // two or more, gives null.
    return getEventManager().countNewEventWithMessage == 1 ? getEventManager().lastNewMessageFound : null;
  }

  public SVPPagerEvent getLastEvent(){
    return getEventManager().countNewEventWithMessage == 1 ? getEventManager().lastEvent : null;
  }

  /**
   * Unlike the two getters above, this one ignores the new-event count.
   */
  public long getEventLastMessageId() {
    return getEventManager().lastNewMessageId;
  }
}
