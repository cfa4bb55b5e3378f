/*
 * JSON body for CmsApi.updateVoiceStatus. It has no constructor, so its fields start at 0 or
 * empty.
 */
package com.welteno.pager.retrofit;

public class VoiceStatusRequestBody {
    public int FILE_ID = 0;
    public String ATTENDED_BY = "";
    public int DS_ID = 0;
}
