package com.welteno.pager.data;

import com.talletra.svp.SVPPagerEvent;
import com.welteno.pager.retrofit.entity.CMSPConfigs;
import com.welteno.pager.retrofit.entity.CMSPInfo;
import com.welteno.pager.retrofit.entity.HostInfo;

import java.util.List;

/**
 * Snapshot of service state that LocalSettings saves and loads as a single JSON string, so every
 * field must be serializable by Gson. The no-argument constructor serves deserialization, and the
 * full constructor stores references without copying.
 */
public class ServiceCache
{
    public MainStep currentStep;
    public Flags currentFlags;

    public CMSPInfo checkInfo;
    public CMSPConfigs syncConfigs;

    public HostAddress hostAddress;
    public HostInfo hostInfo;
    public PagerInfo pagerInfo;

    /**
     * Kept inside the JSON, separate from the last-cache time that LocalSettings stores alongside
     * it.
     */
    public long queueTime;
    public List<SVPPagerEvent> eventList;

    public ServiceCache()
    {
        // do nothing
    }

    public ServiceCache(MainStep currentStep, Flags currentFlags,
                        CMSPInfo checkInfo, CMSPConfigs syncConfigs,
                        HostAddress hostAddress, HostInfo hostInfo,
                        PagerInfo pagerInfo,
                        long timeQueue, List<SVPPagerEvent> eventList)
    {
        this.currentStep = currentStep;
        this.currentFlags = currentFlags;
        this.checkInfo = checkInfo;
        this.syncConfigs = syncConfigs;
        this.hostAddress = hostAddress;
        this.hostInfo = hostInfo;
        this.pagerInfo = pagerInfo;
        this.queueTime = timeQueue;
        this.eventList = eventList;
    }
}
