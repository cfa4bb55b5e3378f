/*
 * Runs the Main step as a four-second loop that keeps pager info fresh and pulls table unit
 * events, either by HTTP polling or over a WebSocket. Each tick first refreshes pager info and
 * waits for it when it is required, then stops if the server part is empty. Otherwise it picks
 * polling or the socket from the sync configs and clears timed-out events at most once a minute.
 * The socket runs on its own HandlerThread: doSocket posts rawSocket there every tick, and
 * rawSocket sends the queue time, rebuilds a flagged or stale connection and hands parsed events
 * back through delay. Sign-in and sign-out broadcasts force a pager info refetch.
 */
package com.welteno.pager.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.talletra.svp.SVPTableUnitEventResponse;
import com.welteno.pager.data.MainStep;
import com.welteno.pager.data.PagerInfo;
import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.pager.retrofit.HostApi;
import com.welteno.support.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Step: Main */
public abstract class ConsumerService5Main extends ConsumerService4Host {

    /** Main step loop runnable */
    private Runnable runMain;

    /** Mark pager info required */
    private boolean requireInfo = false;

    // Pager Info
    /** Last time pager info updated */
    private long lastInfo = 0;
    /** Currently requesting pager info */
    private boolean workingPager;

    // Pager Poll
    /** Mark poll required, for 1st */
    private boolean requiredPoll = true;
    /** Currently requesting pager poll */
    private boolean workingPoll = false;
    /** Lasr time request poll */
    private long lastPoll = 0;

    /** Last time timeout events were cleared */
    private long timeoutLast = 0;

    // Pager Socket

    /** Mark socket require rebuild */
    private boolean socketRelease = false;

    /** Last socket receive message time */
    private long socketLast = 0;

    /** Last socket open time */
    private long socketStart = 0;

    /** WebSocket for socket actions */
    private WebSocket socket;

    /** Event listener for socket */
    private WebSocketListener socketListener;

    /** Handler for socket actions */
    private Handler socketHandler;

    /** Thread for socket actions */
    private HandlerThread socketThread;

    /** Pending run post socket actions */
    private Runnable socketRun;

    /** Pending run post socket prepare */
    private Runnable socketPrepare;

    @Override
    public void onCreate() {
        super.onCreate();
        // 註冊簽入廣播
        registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 重新取得pager info和poll queue
                requireInfo = true;
                // Both broadcasts only mark pager info as required and run the loop at once; that
                // tick then waits for the refetch before polling or using the socket.
                selfLoop(0);
            }
        }, "ACTIVITY_ON_SIGNEG_IN");
        // 註冊登出廣播
        registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 重新取得pager info和poll queue(變成沒有資料)
                requireInfo = true;
                selfLoop(0);
            }
        }, "ACTIVITY_ON_SIGNED_OUT");
    }

    @Override
    protected void main() {
        super.main();
        // 執行邏輯
        selfLoop(0);
        // 建立 socket
        if (shouldSocket()) {
            // The socket thread is prepared only if the configs call for socket mode when the step
            // starts; otherwise socketHandler stays null and doSocket does nothing.
            prepareSocket();
        }
    }

    @Override
    public void onDestroy() {
        // 註銷倒數
        removeCallback(runMain);
        runMain = null;
        // Socket closing, locked against a rawSocket pass still running on the socket thread
        synchronized (this) {
            releaseSocket();
            cleanSocket();
        }
        // Resets the in-flight flags so that no request is treated as pending afterwards.
        workingPoll = false;
        workingPager = false;
        super.onDestroy();
    }

    /**
     * Schedule runnable for main loop
     *
     * @param durationMs how to wait in ms before run
     * */
    private void selfLoop(long durationMs) {
        // The previous runnable is cancelled first so that only one loop is alive, even when
        // broadcasts or callbacks call selfLoop(0) while a 4-second tick is pending.
        if (null != runMain) {
            removeCallback(runMain);
            runMain = null;
        }
        // 安排重入
        runMain = new Runnable() {
            @Override
            public void run() {
                // 註銷倒數
                if (runMain != this) return;
                // 時步檢查
                if (currentStep != MainStep.Main) return;
                // 選擇main
                runMainInLoop();
                // The next tick is scheduled as soon as runMainInLoop returns, without waiting for
                // its async requests; callbacks that need a faster rerun call selfLoop themselves.
                selfLoop(4_000);
            }
        };
        // 排程倒數
        if (durationMs <= 0) delay(runMain);
        else delay(runMain, durationMs);
    }

    /** Main step handle decides what to do */
    private void runMainInLoop() {
        // doPager is asynchronous, so waitPager decides whether this tick may go on with the info
        // it already has.
        if (shouldPager()) {
            doPager();
            if (waitPager())
                return;
        }
        // 檢查Host找不到
        if (null == pagerInfo || pagerInfo.isServerEmpty()) {
            // Empty server info stops the tick here, before polling, the socket or timeout
            // cleaning.
            return;
        }
        if (shouldPoll()) {
            doPoll();
        }
        else {
            doSocket();
        }
        // 清理timeout events
        doClearTimeoutEvents();
    }

    private boolean shouldPager() {
        // For example, with info 12 seconds old and no requirement, this is true: a request starts
        // but waitPager is false, so the tick goes on with the current info.
        return requireInfo || null == pagerInfo ||
                    (System.currentTimeMillis() - lastInfo) > 10_000;
    }

    /** 取得pager資訊 */
    private void doPager() {
        // The flag allows only one pager request in flight; every callback branch clears it.
        if (workingPager) return;
        workingPager = true;
        final String _mac = Utils.getDeviceMacAddress(this);
        HostApi _api = ApiBuilder.shared().lastHost();
        // If no host client exists yet, one is built from the stored hostAddress, but only when it
        // has an address and a positive port; otherwise the request is skipped until a later tick.
        if (null == _api && null != hostAddress && !hostAddress.isAddressEmpty()
                && 0 < hostAddress.port) {
            ApiBuilder.shared().updateHost(hostAddress.address, hostAddress.port);
            _api = ApiBuilder.shared().lastHost();
        }
        if (null == _api) {
            workingPager = false;
            return;
        }
        _api.queryPagerInfo(_mac).enqueue(new Callback<PagerInfo>() {

            @Override
            public void onResponse(Call<PagerInfo> call, Response<PagerInfo> response) {
                final PagerInfo _body;
                // Only a successful response with a body stamps lastInfo and reaches
                // onPagerUpdated; any other response just clears workingPager and leaves
                // requireInfo unchanged.
                if (response.isSuccessful() && null != (_body = response.body())) {
                    // 更新成功
                    lastInfo = System.currentTimeMillis();
                    onPagerUpdated(_body);
                    workingPager = false;
                    // 重新執行Main Rounting Loop
                    if (requireInfo) {
                        requireInfo = false;
                        selfLoop(0);
                    }
                    return;
                }
                // 更新失敗
                workingPager = false;
            }

            @Override
            public void onFailure(Call<PagerInfo> call, Throwable t) {
                // 派送錯誤
                onPagerFailed();
                // 下次重試
                workingPager = false;
                // A transport failure marks info as required, so the next tick, 2 seconds later,
                // waits for a fresh copy before any event work.
                requireInfo = true;
                selfLoop(2_000);
            }
        });
    }

    /**
     * True while info is still required or missing; such a tick returns early, and a successful
     * refetch reruns the loop when requireInfo was set.
     */
    private boolean waitPager() {
        // 沒有取得pager資訊
        return requireInfo || null == pagerInfo;
    }

    private boolean shouldPoll() {
        // && binds tighter than ||, so polling is used for the first fetch, when configs are
        // missing, or when auto-disconnect is on with an interval under 8; for example
        // pager_auto_disconnect 1 with interval 5 polls, while interval 10 uses the socket.
        return requiredPoll || null == syncConfigs ||
                syncConfigs.pager_auto_disconnect > 0 &&
                        syncConfigs.pager_auto_disconnect_interval < 8;
    }

    private boolean shouldDelayPoll() {
        // Spacing applies only to config-driven polling after a first success: with
        // pager_looking_host 15, polls are skipped until 15000 ms have passed since lastPoll, and
        // since ticks come every 4 seconds the next poll lands at about 16 seconds.
        return !requiredPoll && null != syncConfigs &&
            syncConfigs.pager_auto_disconnect > 0 &&
                syncConfigs.pager_auto_disconnect_interval < 8 &&
                (System.currentTimeMillis() - lastPoll)
                    < syncConfigs.pager_looking_host * 1000
                ;
    }

    /** Poll服務使用http輪詢 */
    private void doPoll() {
        // delay poll, in pager_looking_host sec
        if (shouldDelayPoll()) {
            return;
        }
        // pending request
        if (workingPoll) {
            return;
        }
        // The flag stops overlapping polls; each path below that does not enqueue a request clears
        // it again.
        workingPoll = true;
        // request
        final String _mac = Utils.getDeviceMacAddress(this);
        HostApi _api = ApiBuilder.shared().lastHost();
        if (null == _api && null != hostAddress && !hostAddress.isAddressEmpty()
                && 0 < hostAddress.port) {
            ApiBuilder.shared().updateHost(hostAddress.address, hostAddress.port);
            _api = ApiBuilder.shared().lastHost();
        }
        if (null == _api) {
            workingPoll = false;
            return;
        }
        // lastPoll is stamped when the request is made, so the spacing counts from the start of
        // the previous poll, not from its answer.
        lastPoll = System.currentTimeMillis();
        // Sends the MAC, the count 100 and queueTime, the same values the socket URL carries as
        // MAC, MAX and TIME.
        _api.queryTableUnitEvent(_mac, 100, queueTime).enqueue(new Callback<SVPTableUnitEventResponse>() {

            @Override
            public void onResponse(Call<SVPTableUnitEventResponse> call,
                                   Response<SVPTableUnitEventResponse> response) {
                final SVPTableUnitEventResponse _body;
                if (response.isSuccessful() && null != (_body = response.body())) {
                    Log.i(TAG, "doPoll > onResponse > total: " + _body.getQueueSize());
                    // 更新成功
                    onEventsUpdated(_body);
                    // Only a successful poll clears requiredPoll, so even with configs that favour
                    // the socket the loop keeps polling until one poll succeeds.
                    requiredPoll = false;
                }
                workingPoll = false;
            }

            @Override
            public void onFailure(Call<SVPTableUnitEventResponse> call, Throwable t) {
                // 派送錯誤
                onEventsFailed();
                // 下次重試
                workingPoll = false;
                // A transport failure sends the loop straight back through a pager info refetch,
                // which it waits for before polling again.
                requireInfo = true;
                selfLoop(0);
            }
        });
    }

    private void doClearTimeoutEvents() {
        // timeoutLast starts at 0, so the first tick that gets this far clears at once, and later
        // ticks clear at most every 60 seconds.
        if (System.currentTimeMillis() - timeoutLast > 60_000) {
            timeoutLast = System.currentTimeMillis();
            getEventManager().clearTimeoutEvents();
        }
    }

    /** Get events use endless WebSocket connect, wait the communication to release */
    private boolean shouldSocket() {
        // Without configs this is false, matching shouldPoll, which polls in that case.
        return null != syncConfigs && (
                syncConfigs.pager_auto_disconnect <= 0 ||
                     syncConfigs.pager_auto_disconnect_interval >= 8);
    }

    private void prepareSocket() {
        if (null == socketThread) {
            // The thread is created only once; later calls keep the existing thread and handler.
            socketThread = new HandlerThread("Background thread");
            socketThread.start();
            // Wait for the thread looper before building the handler
            delay(socketPrepare = new Runnable() {
                @Override
                public void run() {
                    if (socketPrepare != this) return;
                    // The handler is built inside a runnable passed to delay, which rechecks every
                    // second until the looper exists; until then socketHandler is null and
                    // doSocket skips those ticks.
                    if (socketThread.getLooper() == null) {
                        delay(this, 1_000);
                        return;
                    }
                    socketHandler = new Handler(socketThread.getLooper());
                }
            }, 1_000);
        }
    }

    /** Run socket from handler thread */
    private void doSocket() {
        if (null != socketHandler) {
            // One runnable is reused and posted every tick, so its identity check fails only after
            // cleanSocket has nulled socketRun.
            if (null == socketRun) {
                socketRun = new Runnable() {
                    @Override
                    public void run() {
                        if (socketRun != this) return;
                        rawSocket();
                    }
                };
            }
            // Post running run
            socketHandler.post(socketRun);
        }
    }

    /** Check socket release on error or protocol event include lots timeout */
    private boolean shouldReleaseSocket() {
        // A rebuild is due on any of three conditions: no open or message event for 8 seconds, the
        // release flag, or, with auto-disconnect on, a connection older than the interval; for
        // example interval 30 gives a fresh socket about every 30 seconds.
        return (System.currentTimeMillis() - socketLast > 8_000) || socketRelease
                || (null != syncConfigs && syncConfigs.pager_auto_disconnect > 0
                    && (System.currentTimeMillis() - socketStart) > (syncConfigs.pager_auto_disconnect_interval * 1_000)
                );
    }

    /** Run socket actions from handler thread; none once onDestroy has cleared socketRun */
    private synchronized void rawSocket() {
        // Together with synchronized and the matching block in onDestroy, this keeps a queued pass
        // from reopening a socket after cleanup.
        if (null == socketRun) return;
        // Should release by setRelease called
        if (null != socket) {
            if (!shouldReleaseSocket()) {
                // A live socket is sent the current queueTime on every pass, which is once per
                // loop tick.
                socket.send(Long.toString(queueTime));
            }
            else
                socketRelease = true;
        }
        // Socket release
        if (socketRelease) {
            socketRelease = false;
            // Release flags set by listener callbacks are acted on here, so the close and the
            // reopen below happen on the socket thread in the same pass.
            releaseSocket();
        }
        // Socket open if released (not build)
        if (null == socket) {
            // No host
            if (null == ApiBuilder.shared().lastUrl()) {
                return;
            }
            final String _mac = Utils.getDeviceMacAddress(this);
            final String _prefix = ApiBuilder.shared().lastUrl().substring("http".length());
            try {
                // Spec url
                String url = String.format("ws" + _prefix + "/SVP_TABLE_UNIT_EVENT?MAX=%d&TIME=%d&MAC=%s",
                        100, queueTime, _mac);
                Request request = new Request.Builder().url(url).build();
                OkHttpClient _client = ApiBuilder.shared().getBaseClient();
                // Startup socket
                socketStart = System.currentTimeMillis();
                // The connection age for auto-disconnect is stamped before connecting and again in
                // onOpen, so it counts from the actual open once that happens.
                socket = _client.newWebSocket(request, socketListener = new WebSocketListener() {

                    @Override
                    public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                        super.onOpen(webSocket, response);
                        // NORMAL Lifecycle
                        socketStart = System.currentTimeMillis();
                        socketLast = System.currentTimeMillis();
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        super.onMessage(webSocket, text);
                        // NORMAL Event with data
                        socketLast = System.currentTimeMillis();
                        try {
                            // Parsing runs on the listener thread; onEventsUpdated is called from
                            // a runnable passed to delay rather than inside the listener.
                            final SVPTableUnitEventResponse _body = ApiBuilder.shared().getJacksonCore()
                                    .readValue(text, SVPTableUnitEventResponse.class);
                            delay(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, "rawSocket > onMessage: total: " + _body.getQueueSize());
                                    // 更新成功
                                    onEventsUpdated(_body);
                                }
                            });
                        } catch (Exception ex) {
                            // Cannot parse (expected not)
                            socketRelease = true;
                            // A message that fails to parse flags the socket, so the next pass
                            // rebuilds it.
                            Log.w(TAG, "Main.socketListener:   onEvent - parsed failed", ex);
                        }
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, ByteString bytes) {
                        // Binary frames are not parsed; they only refresh the 8-second liveness
                        // stamp.
                        super.onMessage(webSocket, bytes);
                        // NORMAL Check alive
                        socketLast = System.currentTimeMillis();
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        // Closing or failing only sets a flag, and only for the current socket;
                        // rawSocket rebuilds on the next tick.
                        super.onClosed(webSocket, code, reason);
                        // Mark socket release
                        if (webSocket == socket) socketRelease = true;
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
                        super.onFailure(webSocket, t, response);
                        // Mark socket release
                        if (webSocket == socket) socketRelease = true;
                    }
                });
            } catch (Exception ex) {
                // If building the request fails, for example because OkHttp rejects the URL,
                // socket stays null so the next pass retries, and pager info is marked required so
                // the loop refetches it first.
                requireInfo = true;
            }
        }
    }

    private void releaseSocket() {
        if (null != socket) {
            // Code 1000 is the normal closure; nulling the field right after lets rawSocket open a
            // new socket on its next pass.
            socket.close(1000, null);
            socket = null;
        }
    }

    private void cleanSocket() {
        socketRun = null;
        socketPrepare = null;
        // The handler and thread are null when socket mode was never prepared; the empty catches
        // let cleanup continue in that case.
        try {
            socketHandler.removeCallbacksAndMessages(null);
        } catch (Exception ex) {}
        socketHandler = null;
        try {
            socketThread.quit();
        } catch (Exception ex) {}
        socketThread = null;
    }
}
