/*
 * Resolves the host address for the Host step and confirms it before handing it on. host() resets
 * the retry counters and schedules doAddress, which reads the sync configs and either takes the
 * static IP from them or asks the cloud API for one through findAddress. Both routes point the
 * ApiBuilder host at the address and then call confirmAddress against it. Each retry is a fresh
 * Runnable stored in a field and checked by identity when it runs, so only the latest one acts and
 * onDestroy can disable all of them by clearing the fields.
 */
package com.welteno.pager.service;

import android.util.Log;

import com.welteno.pager.data.HostAddress;
import com.welteno.pager.data.MainStep;
import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.pager.retrofit.entity.CMSPConfigs;
import com.welteno.pager.retrofit.entity.HostIP;
import com.welteno.pager.retrofit.entity.HostInfo;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Step: Host */
public abstract class ConsumerService4Host extends ConsumerService3Sync {

    /** Server address for host info */
    private HostAddress buildAddress;

    /** Main logic for host */
    private Runnable runHost;

    /** Sub logic for host find */
    private Runnable runFind;

    /** Sub logic for host confirm */
    private Runnable runConfirm;

    /** Host confirm fail count */
    private int hostConfirmFail;

    /** Host find internet error count */
    private int hostFindInternet;

    /** Host find request error count */
    private int hostFindFail;

    @Override
    protected void host() {
        super.host();
        // The counters are reset on each entry to the step, so earlier attempts do not count
        // against the limits: five failed finds, three network failures and five failed confirms.
        hostConfirmFail = 0;
        hostFindInternet = 0;
        hostFindFail = 0;
        // 選擇host
        selfDelay(0);
    }

    /**
     * Schedule runnable for host
     *
     * @param durationMs how to wait in ms before run
     * */
    private void selfDelay(long durationMs) {
        // 安排重入
        runHost = new Runnable() {
            @Override
            public void run() {
                // 註銷倒數
                if (runHost != this) return;
                // 時步檢查
                if (currentStep != MainStep.Host) return;
                // Reached only for the latest scheduled runHost while the step is still Host; a
                // replaced or cleared runHost, or a step change, makes the run a no-op.
                doAddress();
            }
        };
        // 排程倒數
        if (durationMs <= 0) delay(runHost);
        else delay(runHost, durationMs);
    }

    /** Host step handle decides what to do */
    private void doAddress() {
        CMSPConfigs _sync = getSyncConfigs();
        // Without sync configs nothing is scheduled again from here, so the step stays idle until
        // host() is entered again.
        if (_sync == null) {
            return;
        }
        // 設定建立位址
        buildAddress = new HostAddress();
        // The port comes from the configs on both routes; only the address differs between the
        // static and the found case.
        buildAddress.port = _sync.static_host_port;
        // 如有預設ip，使用
        if (0 < _sync.static_host) {
            buildAddress.address = _sync.static_host_ip;
            // The host must be updated before confirmAddress, because confirmAddress calls
            // lastHost() to reach this address.
            ApiBuilder.shared().updateHost(buildAddress.address, buildAddress.port);
            // 確認
            confirmAddress();
            return;
        }
        // 位址找尋
        findAddress();
    }

    /** Host run simple fast pager query to find IP */
    private void findAddress() {
        // Asks the cloud API, not the host, for the host IP; failed responses and transport
        // failures are counted separately and retried at different intervals.
        ApiBuilder.shared().getCloudGson().queryHostIP().enqueue(new Callback<HostIP>() {

            @Override
            public void onResponse(Call<HostIP> call, Response<HostIP> response) {
                if (response.isSuccessful()) {
                    // Request ok, parse body
                    final HostIP _ip = response.body();
                    if (null != _ip && null == _ip.error) {
                        // No error, use this address
                        if (null != _ip.IP && 0 < (_ip.IP = _ip.IP.trim()).length()) {
                            Log.i(TAG, "Host.find.onResponse:   yay " + _ip.IP);
                            buildAddress.address = _ip.IP;
                            ApiBuilder.shared().updateHost(buildAddress.address, buildAddress.port);
                            confirmAddress();
                            return;
                        }
                        // Empty address
                        Log.i(TAG, "Host.find.onResponse:   oops "
                                    + ApiBuilder.shared().getGsonCore().toJson(_ip));
                    }
                    else {
                        // 200, but no address
                        Log.w(TAG, "Host.find.onResponse:   not found "
                                    + ( (null != _ip)? _ip.error.status + " - " + _ip.error.message
                                                : "NULL")
                        );
                    }
                }
                else {
                    // Failed, read raw string
                    String _raw = "NULL";
                    ResponseBody _error = response.errorBody();
                    if (null != _error) {
                        try {
                            _raw = _error.string();
                        } catch (Exception ex) {}
                    }
                    Log.w(TAG, "Host.find.onResponse:   failed " + _raw);
                }
                // Failed
                if ((++hostFindFail) >= 5) {
                    // The fifth unsuccessful response of any kind above (HTTP error, null body,
                    // body with an error, or empty IP) ends the search here; the first four retry
                    // after 8 seconds.
                    onHostNotFound();
                    return;
                }
                // Retry in 8s
                delay(runFind = new Runnable() {
                    @Override
                    public void run() {
                        // Because runFind is reassigned on each retry, any earlier scheduled retry
                        // exits here, and onDestroy nulls it so a pending one does nothing.
                        if (runFind != this)
                            return;
                        findAddress();
                    }
                }, 8000);
            }

            @Override
            public void onFailure(Call<HostIP> call, Throwable t) {
                ++hostFindInternet;
                Log.e(TAG, "Host.find.onFailure:   " + t);
                // Transport failures have their own counter: the third since host() calls
                // onHostInternet instead of retrying, and a successful response in between does
                // not clear it.
                if (hostFindInternet >= 3) {
                    // Should check internet
                    onHostInternet();
                    return;
                }
                // Retry in 4s
                delay(runFind = new Runnable() {
                    @Override
                    public void run() {
                        if (runFind != this)
                            return;
                        findAddress();
                    }
                }, 4000);
            }
        });
    }

    /** Host run heavy parsing pager query to confirm IP */
    private void confirmAddress() {
        // Confirmation uses lastHost(), the client built by the preceding updateHost call, and
        // succeeds on any successful response with a non-null body.
        ApiBuilder.shared().lastHost().getHostInfo().enqueue(new Callback<HostInfo>() {

            @Override
            public void onResponse(Call<HostInfo> call, Response<HostInfo> response) {
                if (response.isSuccessful()) {
                    final HostInfo _body = response.body();
                    if (null != _body) {
                        // Accept host as static
                        Log.i(TAG, "Host.confirm.onResponse:   success "
                                    + ApiBuilder.shared().getGsonCore().toJson(_body));
                        // The only success path out of the step; the address and the parsed host
                        // info are passed to onHostDone together.
                        onHostDone(buildAddress, _body);
                        return;
                    }
                }
                // Failed
                Log.w(TAG, "Host.confirm.onResponse:   failed " + response.errorBody());
                // Failed responses and transport failures share hostConfirmFail, so five of them
                // in any mix end in onHostFailed; responses retry after 8 seconds and transport
                // failures after 4.
                if ((++hostConfirmFail) >= 5) {
                    onHostFailed();
                    return;
                }
                // Retry in 8s
                delay(runConfirm = new Runnable() {
                    @Override
                    public void run() {
                        if (runConfirm != this)
                            return;
                        confirmAddress();
                    }
                }, 8000);
            }

            @Override
            public void onFailure(Call<HostInfo> call, Throwable t) {
                Log.e(TAG, "Host.confirm.onFailure:   " + t);
                if ((++hostConfirmFail) >= 5) {
                    onHostFailed();
                    return;
                }
                // Retry in 4s
                delay(runConfirm = new Runnable() {
                    @Override
                    public void run() {
                        if (runConfirm != this)
                            return;
                        confirmAddress();
                    }
                }, 4000);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Each pending runnable is passed to removeCallback and its field is nulled, so a copy
        // that is already queued fails its identity check and does nothing.
        removeCallback(runHost);
        runHost = null;
        removeCallback(runFind);
        runFind = null;
        removeCallback(runConfirm);
        runConfirm = null;
        // Destroy
        super.onDestroy();
    }
}
