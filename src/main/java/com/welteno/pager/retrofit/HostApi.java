/*
 * Retrofit interface for the host device. ApiBuilder.updateHost builds it twice on one base URL:
 * lastHost parses results with Jackson, and lastHostGsonScalars returns String results as raw text
 * and parses the rest with Gson. Every path starts with a slash, so it resolves from the host
 * root. Many calls identify the pager by a MAC query parameter. Each call-button getter and setter
 * pair shares one path, with the setter only adding NEW_NAME.
 */
package com.welteno.pager.retrofit;

import com.talletra.svp.SVPMonitorEvent;
import com.talletra.svp.SVPServerParam;
import com.talletra.svp.SVPTableUnitEventResponse;
import com.welteno.pager.data.PagerInfo;
import com.welteno.pager.retrofit.entity.CallButtonInfo;
import com.welteno.pager.retrofit.entity.HostInfo;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface HostApi {

    @Headers("Cache-Control: no-cache")
    @GET("/HOST_INFO")
    Call<HostInfo> getHostInfo();


    /**
     * The result type comes from the pager data package rather than the entity package.
     */
    @Headers("Cache-Control: no-cache")
    @GET("/PG/SVP_HOST_INFO")
    Call<PagerInfo > queryPagerInfo(@Query("MAC") String mac);

    /**
     * mac, max and lastTimestamp are sent as the MAC, MAX and TIME query parameters.
     */
    @Headers("Cache-Control: no-cache")
    @GET("/SVP_TABLE_UNIT_EVENT")
    Call<SVPTableUnitEventResponse > queryTableUnitEvent(@Query("MAC") String mac, @Query("MAX") int max, @Query("TIME") long lastTimestamp);


    @Headers("Cache-Control: no-cache")
    @GET("/SVP_TABLE_UNIT_EVENT_REJECTING")
    Call<String> rejectTableUnitEvent(@Query("MAC") String mac,@Query("UID") long uid);


    /**
     * Takes the same MAC and UID parameters as rejectTableUnitEvent and differs only in path.
     */
    @Headers("Cache-Control: no-cache")
    @GET("/SVP_TABLE_UNIT_EVENT_CANCEL")
    Call<String> cancelTableUnitEvent(@Query("MAC") String mac,@Query("UID") long uid);



    // 设置呼叫名字
    @GET("/SVP_CALL_DEVICE_INFO")
    Call<CallButtonInfo> setCBname(@Query("INDEX") int index, @Query("NEW_NAME") String newName);
    // 读取呼叫名字
    @GET("/SVP_CALL_DEVICE_INFO")
    Call<CallButtonInfo> getCBname(@Query("INDEX") int index);


    // 设置呼叫名字
    @GET("/SVP_CALL_DEVICE_UPDATE")
    Call<CallButtonInfo> setCBSeqName(@Query("SEQ") int seq, @Query("NEW_NAME") String newName);
    // 读取呼叫名字
    @GET("/SVP_CALL_DEVICE_UPDATE")
    Call<CallButtonInfo> getCBSeqName(@Query("SEQ") int seq);


    /**
     * The list result is parsed by Jackson or Gson, depending on which ApiBuilder instance makes
     * the call.
     */
    @GET("/PG/SERVERS")
    Call<List<SVPServerParam>> getPagerServerList(@Query("MAC") String mac);

    /**
     * server, force and profile are sent as plain integers, whereas pagerMultiSignIn below sends
     * several profiles as one PROFILES string.
     */
    @GET("/PG/SIGN_IN")
    Call<String> pagerSignIn(@Query("MAC") String mac, @Query("SERVER") int server, @Query("FORCE") int force, @Query("PROFILE") int profile);

    @GET("/PG/MULTI_SIGN_IN")
    Call<String> pagerMultiSignIn(@Query("MAC") String mac, @Query("SERVER") int server, @Query("PROFILES") String profiles);

    @GET("/PG/SIGN_OUT")
    Call<String> pagerSignOut(@Query("MAC") String mac);

    @GET("/PG/SET_TOKEN")
    Call<String> setToken(@Query("MAC") String mac, @Query("TOKEN") String token);


    // 监听事件
    @GET("/SVP_MONITOR_EVENT")
    Call<SVPMonitorEvent> getMonitorEvent();


    /**
     * Returns the raw ResponseBody, so neither converter applies; state is sent as an integer.
     */
    @GET("/VOD/STATE/UPDATE")
    Call<ResponseBody> updateCallState(@Query("MAC") String mac,@Query("CALLER") String caller,@Query("CALLEE") String callee,@Query("STATE") int state);


}
