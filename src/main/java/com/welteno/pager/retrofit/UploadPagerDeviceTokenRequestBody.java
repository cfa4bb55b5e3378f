/*
 * JSON body for CmsApi.updatePagerDeviceToken. Gson uses the uppercase field names as keys, and
 * the constructor leaves DEVICE_TYPE at "Android".
 */
package com.welteno.pager.retrofit;

public class UploadPagerDeviceTokenRequestBody {
    public int DS_ID = 0;
    public String TOKEN = "";
    public String DEVICE_TYPE = "Android";
    public String PROFILE = "";

    public UploadPagerDeviceTokenRequestBody(int ds_id, String device_token, String profile) {
        this.DS_ID = ds_id;
        this.TOKEN = device_token;
        this.PROFILE = profile;

    }
}
