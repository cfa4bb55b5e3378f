/*
 * Retrofit interface for the second CMS root GET, built by ApiBuilder.getCms2Gson.
 */
package com.welteno.pager.retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public interface CmsApi2 {
    String DEFAULT_URL = "https://api.vendor.example:3003/";


    @Headers("Cache-Control: no-cache")
    @GET("/")
    Call<ResponseBody> cmsHostInfo();

}
