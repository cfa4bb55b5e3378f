/*
 * One subscriber to scan results: one-shot flag, sort order, filters and a listener. The manager
 * stores the latest list and remembered SSIDs into notifier and posts it. When it runs, filter
 * keeps the entries that pass isSatisfyCondition and inserts each one at its sorted position
 * through addToList. filterAgain reruns this on the last stored data, for example after the
 * whitelist or blacklists are replaced.
 */
package com.welteno.wifi;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DWifiScanningRequest {
    public boolean oneshot = false;

    public enum OrderBy {ssid, signal}
    public OrderBy order = OrderBy.ssid;
    /**
     * Strict comparison: entries with signal equal to the threshold are dropped, so the default 0
     * drops signal 0.
     */
    public int filterSignalHigherThan = 0;
    public boolean filterRememberedOnly = false;
    /**
     * An empty whitelist places no restriction.
     */
    public HashSet<String> filterWhiteListSSID = new HashSet<>();
    public HashSet<String> filterBlacklistSSID = new HashSet<>();
    public HashSet<String> filterBlacklistBSSID = new HashSet<>();

    public DWifiScanningResult listener = null;

    /**
     * The BSSID blacklist is copied into this request's own set. The whitelist and the SSID
     * blacklist start empty.
     */
    public DWifiScanningRequest(boolean oneshot, OrderBy order, int filterSignalHigherThan, boolean filterRememberedOnly, HashSet<String> filterBlacklistBSSID, DWifiScanningResult listener) {
        this.oneshot = oneshot;
        this.order = order;
        this.filterSignalHigherThan = filterSignalHigherThan;
        this.filterRememberedOnly = filterRememberedOnly;
        this.filterBlacklistBSSID.addAll(filterBlacklistBSSID);
        this.listener = listener;
    }

    /**
     * Defaults otherwise: continuous, sorted by SSID, threshold 0, no whitelist or blacklists.
     */
    public DWifiScanningRequest(boolean filterRememberedOnly, DWifiScanningResult listener) {
        this.filterRememberedOnly = filterRememberedOnly;
        this.listener = listener;
    }

    public interface DWifiScanningResult {
        void onWifiScanningResult(@NonNull List<DWifiInfo> list);
    }

    void setListWifiInfo(List<DWifiInfo> listWifiInfo) {
        this.notifier.setListWifiInfo(listWifiInfo);
    }

    void setRememberedWifi(HashSet<String> rememberedWifi) {
        this.notifier.setHashRemembered(rememberedWifi);
    }

    public List<DWifiInfo> filterAgain() {
        // Uses the data from the most recent scan. Before any scan the list is null and the result
        // is empty.
        return filter(notifier.list, notifier.hashRemembered);
    }

    private List<DWifiInfo> filter(List<DWifiInfo> list, HashSet<String> hashRemembered) {
        List<DWifiInfo> wifiInfos = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return wifiInfos;
        }
        for (int i = 0; i < list.size(); i++) {
            DWifiInfo info = list.get(i);
            if (isSatisfyCondition(info, hashRemembered)) {
                addToList(info, wifiInfos);
            }
        }
        return wifiInfos;
    }

    private boolean isSatisfyCondition(DWifiInfo info, HashSet<String> hashRemembered) {
        if (filterRememberedOnly) {
            // With remembered-only set, a missing or empty remembered set rejects every entry.
            if (hashRemembered == null || hashRemembered.isEmpty()) return false;
            if (!hashRemembered.contains(info.getSsid())) return false;
        }
        if (!filterWhiteListSSID.isEmpty()) {
            if (!filterWhiteListSSID.contains(info.getSsid())) return false;
        }
        // With threshold 40, signal 41 passes and 40 fails. A null BSSID skips the BSSID blacklist
        // check.
        return info.getSignal() > filterSignalHigherThan
                && !filterBlacklistSSID.contains(info.getSsid())
                && (info.getBssid() == null || !filterBlacklistBSSID.contains(info.getBssid()));
    }

    /**
     * Insertion sort: the entry goes before the first element it should precede, or is appended at
     * the end. Each call costs O(n), so a full filter costs O(n²).
     */
    private void addToList(DWifiInfo info, List<DWifiInfo> wifiInfos) {
        boolean added = false;
        for (int j = 0; j < wifiInfos.size(); j++) {
            if (shouldAddBefore(order, info, wifiInfos.get(j))) {
                wifiInfos.add(j, info);
                added = true;
                break;
            }
        }
        if (!added) {
            wifiInfos.add(info);
        }
    }

    /**
     * Signal order is descending, with ties broken by SSID then BSSID. For example, 70 against 55
     * gives 15 > 0, so the 70 entry goes first. Any other order value, including null, returns
     * false, so entries are appended in scan order.
     */
    private static boolean shouldAddBefore(OrderBy order, DWifiInfo info1, DWifiInfo info2) {
        if (order == OrderBy.ssid) {
            return compareBySSID(info1, info2);
        } else if (order == OrderBy.signal) {
            int signalDif = info1.getSignal() - info2.getSignal();
            if (signalDif > 0) {
                return true;
            } else if (signalDif == 0) {
                return compareBySSID(info1, info2);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Ascending and case-insensitive, so "Home" and "home" tie and fall through to the BSSID.
     * Fully equal pairs return true, so a later duplicate is placed before the earlier one.
     */
    private static boolean compareBySSID(DWifiInfo info1, DWifiInfo info2) {
        int c = info1.getSsid().compareToIgnoreCase(info2.getSsid());
        if (c < 0) {
            return true;
        } else if (c == 0) {
            return info1.getBssid().compareToIgnoreCase(info2.getBssid()) <= 0;
        } else {
            return false;
        }
    }

    /**
     * Filtering happens when the notifier runs, not when data is stored, so filter changes made
     * between the post and the run take effect. With a null listener it does nothing.
     */
    ListWifiInfoNotifier notifier = new ListWifiInfoNotifier(){
        @Override
        public void run() {
            if (listener != null) {
                List<DWifiInfo> list = filter(this.list, this.hashRemembered);
                listener.onWifiScanningResult(list);
            }
        }
    };
    abstract static class ListWifiInfoNotifier implements Runnable {
        List<DWifiInfo> list;
        HashSet<String> hashRemembered;

        void setListWifiInfo(List<DWifiInfo> list) {
            this.list = list;
        }

        void setHashRemembered(HashSet<String> hashRemembered) {
            this.hashRemembered = hashRemembered;
        }
    }

    /**
     * Replaces contents in place while keeping the same set object. The new filter applies at the
     * next notification or filterAgain call.
     */
    public void updateFilterBlacklistBSSID(HashSet<String> blacklistBSSID) {
        filterBlacklistBSSID.clear();
        filterBlacklistBSSID.addAll(blacklistBSSID);
    }

    public void updateFilteredWhiteListSSID(HashSet<String> whiteListSSID) {
        filterWhiteListSSID.clear();
        filterWhiteListSSID.addAll(whiteListSSID);
    }
}
