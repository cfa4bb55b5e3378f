/*
 * Retrofit interface for the CMS service, which ApiBuilder builds twice: getCmsGson parses every
 * body with Gson, and getCmsScalars returns String results as raw text. The ResponseBody methods
 * return the unparsed body from either instance. The POST bodies are serialized to JSON by Gson.
 */
package com.welteno.pager.retrofit;

import com.welteno.pager.retrofit.entity.CMSPConfigs;
import com.welteno.pager.retrofit.entity.CMSPInfo;
import com.welteno.pager.retrofit.entity.CallersResponse;
import com.welteno.pager.retrofit.entity.PagerRegister;
import com.welteno.pager.retrofit.entity.PushBody;
import com.welteno.pager.retrofit.entity.Template;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CmsApi {
    String DEFAULT_URL = "http://api.vendor.example:3002/";



    /**
     * The leading slash resolves against the host root, so any path in pager.cms.url is dropped
     * here, while the relative paths below append to it.
     */
    @Headers("Cache-Control: no-cache")
    @GET("/")
    Call<ResponseBody> cmsHostInfo();


    @Headers("Cache-Control: no-cache")
    @GET("da/{key}/read")
    Call<String> read(@Path("key") String key);

    @Headers("Cache-Control: no-cache")
    @POST("dd/REGISTER_PAGER/update")
    Call<String> register(@Body PagerRegister registration);


    @Headers("Cache-Control: no-cache")
    @GET("dd/LOGIN/read")
    Call<String> login(@Query("DA_KEY") String daKey, @Query("PASSWORD") String password);

    /**
     * key fills the path segment and group becomes the GROUP query parameter; Retrofit leaves a
     * null group out of the query.
     */
    @Headers("Cache-Control: no-cache")
    @GET("da/{key}/list_pager_template")
    Call<List<Template>> list(@Path("key") String key, @Query("GROUP") String group);



    @Headers("Cache-Control: no-cache")
    @GET("dd/LIST_CALLER/read")
    Call<CallersResponse> callers(@Query("GROUP") int group);


//    ============================================================================================= Pager CMS

    @GET("ds/PAGER_LOGOUT/read")
    Call<ResponseBody> pagerLogout(@Query("DS_ID") int dsID);

    /**
     * check and configs use the same MAC query and differ only in path and result type.
     */
    @Headers("Cache-Control: no-cache")
    @GET("dd/PAGER_INFO/read")
    Call<CMSPInfo> check(@Query("MAC") String mac);

    @Headers("Cache-Control: no-cache")
    @GET("dd/PAGER_CONFIG/read")
    Call<CMSPConfigs> configs(@Query("MAC") String mac);


    /**
     * Like pagerLogout, these POSTs send no Cache-Control header. Gson writes the body's public
     * field names as the JSON keys.
     */
    @POST("ds/UPDATE_PAGER_TOKEN/update")
    Call<ResponseBody> updatePagerDeviceToken(@Body UploadPagerDeviceTokenRequestBody tokenRequestBody);

    @POST("ds/UPDATE_VOICE/update")
    Call<ResponseBody> updateVoiceStatus(@Body VoiceStatusRequestBody voiceStatusRequestBody);

    @POST("pushkit")
    Call<ResponseBody> pushNotification(@Body PushBody pushBody);



}
