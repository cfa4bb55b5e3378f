/*
 * Retrofit interface for one cloud GET returning a HostIP, parsed with Gson by
 * ApiBuilder.getCloudGson.
 */
package com.welteno.pager.retrofit;

import com.welteno.pager.retrofit.entity.HostIP;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public interface CloudApi {
    String DEFAULT_URL = "http://hostip.vendor.example:1983";

    @Headers("Cache-Control: no-cache")
    @GET("/ah/QUERY/read")
    Call<HostIP> queryHostIP();
}
