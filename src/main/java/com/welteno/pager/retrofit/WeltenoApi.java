/*
 * Retrofit interface for the vendor version check, returning a PagerVersion parsed by Gson.
 * ApiBuilder.getWeltenoGson always uses DEFAULT_URL.
 */
package com.welteno.pager.retrofit;

import com.welteno.pager.retrofit.entity.PagerVersion;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface WeltenoApi {
    String DEFAULT_URL = "http://www.vendor.example/";

    @Headers("Cache-Control: no-cache")
    @GET("/pager/version.php")
    Call<PagerVersion> queryPagerVersion(@Query("prefer") String prefer,@Query("device") String device);
}
