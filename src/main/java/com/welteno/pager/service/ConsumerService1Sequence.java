/*
 * Drives the step machine Init, Check, Sync, Host, Main by posting one retry runnable per step on
 * the shared handler after a delay. Each outcome callback sets or clears the internet, host or mac
 * flags, stores its result in the shared fields, and restarts the same or the next step with a
 * chosen delay: 1 s to advance, 4 s after an internet failure, 8 s after a failed result, 20 s
 * after an error response. The trigger methods here only log; subclasses override them to do the
 * work and report through these callbacks. The Main step is not rescheduled here: the pager and
 * events callbacks only update flags and data and broadcast changes.
 */
package com.welteno.pager.service;

import android.support.annotation.NonNull;
import android.util.Log;

import com.talletra.svp.SVPTableUnitEventResponse;
import com.welteno.pager.data.HostAddress;
import com.welteno.pager.data.LocalSettings;
import com.welteno.pager.data.MainStep;
import com.welteno.pager.data.PagerInfo;
import com.welteno.pager.retrofit.entity.CMSPConfigs;
import com.welteno.pager.retrofit.entity.CMSPInfo;
import com.welteno.pager.retrofit.entity.HostInfo;

/**
 *  Data flow
 *
 *  Init -> Check -> Sync -> Host -> Main
 *
 */

public abstract class ConsumerService1Sequence extends ConsumerService0Data
{
  @Override
  protected void startProcess(){
    Log.i(TAG, "Sequence.startProcess:  " + currentStep);
    sequenceStopped = false;
    // Resumes from the current step after 1 s; that step may have been restored from the cache.
    startProcess(currentStep, 1000);
  }

  private void startProcess(MainStep step, long delay){
    // After stopProcess, callbacks from requests still in flight do not schedule any further step.
    if(sequenceStopped) return;
    // The step is set before the broadcast, so receivers that call getCurrentStep see the new
    // step.
    currentStep = step;
    broadcastLocal("SERVICE_ON_STEP_FLAG_INFO_CHANGE");
    switch(currentStep){
      case Check: delay(retryCheck,        delay); break;
      case Sync:  delay(retrySync,         delay); break;
      case Host:  delay(retryHost,         delay); break;
      case Main:  delay(retryMain,         delay); break;
      // Init, or any step without a case, is mapped to Check.
      default:    currentStep = MainStep.Check;
                  delay(retryCheck,        delay); break;
    }
  }

  private boolean sequenceStopped = false;

  @Override
  protected void stopProcess(){
    sequenceStopped = true;
    // Each removal has its own try, so a failure on one does not skip the others.
    try { getHandler().removeCallbacks(retryCheck); } catch (Exception e){ }
    try { getHandler().removeCallbacks(retrySync); } catch (Exception e){ }
    try { getHandler().removeCallbacks(retryHost); } catch (Exception e){ }
    try { getHandler().removeCallbacks(retryMain); } catch (Exception e){ }
  }

  /**
   *    retry check
   */

  private final Runnable retryCheck = new Runnable() {@Override public void run() { check(); } };
  @Override
  protected void check(){
    Log.i(TAG, "Sequence.check: ");
  }

  /**
   *    mac error
   */

  protected void onCheckMac(){
    // A MAC problem sets its flag and retries Check after 1 s.
    getCurrentFlags().setFlagMac();
    startProcess(MainStep.Check, 1000);
  }

  /**
   *    user not exist on cms
   */

  @Override
  protected void onCheckNotExist(){
    // An unregistered device keeps retrying Check every 4 s, and the UI is told that registration
    // is needed after the step broadcast.
    startProcess(MainStep.Check, 4000);
    broadcastLocal("SERVICE_REGISTER_REQUIRED");
  }

  /**
   *    check internet
   */

  @Override
  protected void onCheckInternet(){
    getCurrentFlags().setFlagInternet();
    startProcess(MainStep.Check, 4000);
  }

  /**
   *    check device error
   */

  protected void onCheckError(){
    // An error response retries after 20 s, longer than the 8 s used after a failed result.
    getCurrentFlags().clearFlagInternet(); //retry later
    startProcess(MainStep.Check, 20000);
  }

  /**
   *    check failed
   */

  @Override
  protected void onCheckFailed(){
    getCurrentFlags().clearFlagInternet(); //retry later
    startProcess(MainStep.Check, 8000);
  }

  /**
   *    check completed
   */

  @Override
  protected void onCheckDone(CMSPInfo checkInfo){
    getCurrentFlags().clearFlagInternet();
    // The result is stored before Sync is scheduled, so the Sync step can read it.
    this.checkInfo = checkInfo;
    startProcess(MainStep.Sync, 1000);
  }

  /**
   *    retry sync
   */

  private final Runnable retrySync = new Runnable() {@Override public void run() { sync(); } };
  @Override
  protected void sync(){
    Log.i(TAG, "Sequence.sync: ");
  }

  /**
   *    configs internet error
   */

  @Override
  protected void onSyncInternet(){
    getCurrentFlags().setFlagInternet();
    startProcess(MainStep.Sync, 4000);
  }

  /**
   *    configs error
   */

  protected void onSyncError(){
    getCurrentFlags().clearFlagInternet(); //retry later
    startProcess(MainStep.Sync, 20000);
  }

  /**
   *    configs failed
   */

  protected void onSyncFailed(){
    getCurrentFlags().clearFlagInternet(); //retry later
    startProcess(MainStep.Sync, 8000);
  }

  /**
   *    configs done
   */

  @Override
  protected void onSyncDone(CMSPConfigs syncConfigs){
    getCurrentFlags().clearFlagInternet();
    // The configs are saved to LocalSettings before the service moves on to Host.
    // ConsumerService3Sync calls this only with a non-null body that has no error.
    LocalSettings.setConfigIds(this, syncConfigs.DI_ID, syncConfigs.DA_ID, syncConfigs.DG_ID, syncConfigs.ID);
    LocalSettings.setNoClaim(this, syncConfigs.NO_CLAIM);
    LocalSettings.setPagerDingerInterval(this,syncConfigs.dg_ios_pager_dinger_interval);
    this.syncConfigs = syncConfigs;
    startProcess(MainStep.Host, 1000);
  }

  /**
   *    retry host  /  resolve ip
   */

  private final Runnable retryHost = new Runnable() {@Override public void run() { host(); } };
  @Override
  protected void host(){
    Log.i(TAG, "Sequence.host: ");
  }

  /**
   *    host not found
   */

  protected void onHostNotFound(){
    Log.i(TAG, "Sequence.onHostNotFound");
    startProcess(MainStep.Host, 8000);
  }

  /**
   *    host internet error
   */

  @Override
  protected void onHostInternet(){
    getCurrentFlags().setFlagInternet();
    Log.i(TAG, "Sequence.onHostInternet");
    startProcess(MainStep.Host, 4000);
  }

  /**
   *    host failed - back to sync when a static host is configured
   */

  @Override
  protected void onHostFailed(){
    Log.i(TAG, "Sequence.onHostFailed");
    getCurrentFlags().clearFlagInternet();
    getCurrentFlags().setFlagHost();
    // With a static host, a failed host lookup goes back to Sync after 1 s to fetch the configs
    // again. Otherwise Host is retried after 8 s. For example, static_host = 1 leads back to Sync,
    // and static_host = 0 retries Host.
    if(syncConfigs != null && syncConfigs.static_host > 0){
      startProcess(MainStep.Sync, 1000);
    } else {
      startProcess(MainStep.Host, 8000);
    }
  }

  /**
   *    host found
   */

  @Override
  protected void onHostDone(HostAddress hostAddress, HostInfo hostInfo){
    getCurrentFlags().clearFlagInternet();
    getCurrentFlags().clearFlagHost();
    // Both values are stored before Main is scheduled.
    this.hostAddress = hostAddress;
    this.hostInfo = hostInfo;
    Log.i(TAG, "Sequence.onHostDone");
    startProcess(MainStep.Main, 1000);
  }

  /**
   *    retry pager   /  retry events   *   loop
   */

  private final Runnable retryMain = new Runnable() {@Override public void run() { main(); } };
  @Override
  protected void main(){
    Log.i(TAG, "Sequence.main: ");
    // Only broadcasts; this class never re-posts Main, so any repeated pager and event polling
    // must come from a subclass.
    broadcastLocal("SERVICE_ON_STEP_FLAG_INFO_CHANGE");
  }

  /**
   *    pager error
   */

  @Override
  protected void onPagerFailed(){
    Log.i(TAG, "Sequence.onPagerFailed: ");
    getCurrentFlags().setFlagHost();
    broadcastLocal("SERVICE_ON_STEP_FLAG_INFO_CHANGE");
  }

  /**
   *    pager success
   */

  @Override
  protected void onPagerUpdated(@NonNull PagerInfo pagerInfo){
    getCurrentFlags().clearFlagHost();
    this.pagerInfo = pagerInfo;
    // update sound settings
    getEventManager().applySettings(pagerInfo.HAPTIC, true, false);
    // clear all events when no server is left
    if(pagerInfo.isServerEmpty()) {
      queueTime = 0;
      getEventManager().clearEventsAtSignout();
      broadcastLocal("SERVICE_ON_EVENTS_CHANGE");
    }
    broadcastLocal("SERVICE_ON_STEP_FLAG_INFO_CHANGE");
  }

  /**
   *    events error
   */

  @Override
  protected void onEventsFailed(){
    Log.i(TAG, "Sequence.onEventsFailed: ");
    getCurrentFlags().setFlagHost();
    broadcastLocal("SERVICE_ON_STEP_FLAG_INFO_CHANGE");
  }

  /**
   *    events success
   */

  @Override
  protected void onEventsUpdated(SVPTableUnitEventResponse response){
    Log.i(TAG, "onEventsUpdated event total: " + response.getQueueSize());
    getCurrentFlags().clearFlagHost();
    broadcastLocal("SERVICE_ON_STEP_FLAG_INFO_CHANGE");
    // process events
    getEventManager().clearTimeoutEvents();
    getEventManager().updateEvents(response);
    try{
      // An unparsable queue_time keeps the previous value, and the events-change broadcast is
      // still sent.
      queueTime = Long.parseLong(response.queue_time);
    }catch (Exception e){ }
    broadcastLocal("SERVICE_ON_EVENTS_CHANGE");
  }

}
