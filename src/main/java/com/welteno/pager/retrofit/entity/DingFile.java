/*
 * Record of an uploaded file with attendance state, parsed from JSON by Gson; every field starts
 * non-null or zero.
 */
package com.welteno.pager.retrofit.entity;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class DingFile {
    public int ID = 0;
    public String URL = "";
    public long UPLOAD_TIME = 0;
    public int ATTENDED = 0;
    public String ATTENDED_BY = "";
    public long ATTENDED_TIME = 0;
    public String FROM = "";
    public String TYPE = "";
    public String TEXT = "";

    /**
     * Only the value 1 counts as attended; any other number, for example 2, makes isPending true.
     */
    public boolean isAttended() {
        return this.ATTENDED == 1;
    }

    public boolean isPending() {
        return !isAttended();
    }

    /**
     * Exact, case-sensitive match on TYPE.
     */
    public boolean isVoice(){
        return this.TYPE.equals("VOICE");
    }

    /**
     * Returns null for null or empty input and for JSON that Gson can't parse, so callers check
     * for null rather than catching.
     */
    public static DingFile from(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, DingFile.class);
        } catch (JsonParseException ex) {
            return null;
        }
    }
}
