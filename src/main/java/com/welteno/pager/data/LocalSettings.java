/*
 * Static accessors over the private "constants_settings" preferences, always opened through the
 * application context, using key names inherited from Constants. Every write uses commit, so it
 * finishes before the method returns. The server id is also cached in the static SERVER_ID, the
 * device token lives only in memory, and the service cache is stored as one Gson JSON string with
 * a separate timestamp.
 */
package com.welteno.pager.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.pager.service.ConsumerService0Data;

public class LocalSettings extends Constants
{
    /**
     * 0 means unset; getServerId keeps reading preferences until a positive value is cached.
     */
    public static int SERVER_ID;
    /**
     * Held only in this static field and never written to preferences, so it is gone when the
     * process restarts.
     */
    private static String _deviceToken = "";
    public static void setDeviceToken(String token) {
        _deviceToken = token;
    }
    public static String getDeviceToken() {
        return _deviceToken;
    }

    /**
     * ct must be non-null.
     */
    private static SharedPreferences pref(Context ct)
    {
        return ct.getApplicationContext().getSharedPreferences("constants_settings", Context.MODE_PRIVATE);
    }

    public static int getInstallationId(Context ct)
    {
        return pref(ct).getInt(KEY_PAGER_INSTALLATION_ID, 0);
    }

    public static int getAreaId(Context ct)
    {
        return pref(ct).getInt(KEY_PAGER_AREA_ID, 0);
    }

    public static int getGroupId(Context ct)
    {
        return pref(ct).getInt(KEY_PAGER_GROUP_ID, 0);
    }

    public static int getPagerDeviceId(Context ct)
    {
        return pref(ct).getInt(KEY_PAGER_DEVICE_ID, 0);
    }

    /////////////////////////////////////////////////////////////////////////////
    public static int getServerId(Context ct)
    {
        // For example, with 0 stored, each call reads preferences again; with a null context, the
        // cached value, possibly 0, is returned.
        if (SERVER_ID > 0) return SERVER_ID;
        if (ct == null) return SERVER_ID;

        SERVER_ID = pref(ct).getInt(KEY_SERVER_ID, 0);
        return SERVER_ID;
    }

    @SuppressLint("ApplySharedPref")
    public static void removeServerId(Context ct)
    {
        // The in-memory value is cleared even when there is no context to update preferences.
        SERVER_ID = 0;
        if (ct == null) return;

        pref(ct).edit()
                .remove(KEY_SERVER_ID)
                .commit();
    }

    @SuppressLint("ApplySharedPref")
    public static void setServerId(Context ct, int serverId)
    {
        SERVER_ID = serverId;
        if (ct == null) return;

        pref(ct).edit()
                .putInt(KEY_SERVER_ID, serverId)
                .commit();
    }

    /////////////////////////////////////////////////////////////////////////////
    @SuppressLint("ApplySharedPref")
    public static void setConfigIds(Context ct, int installationId, int areaId, int groupId, int deviceId)
    {
        // All four ids are written in one commit, so they are saved together.
        pref(ct).edit()
                .putInt(KEY_PAGER_INSTALLATION_ID, installationId)
                .putInt(KEY_PAGER_AREA_ID, areaId)
                .putInt(KEY_PAGER_GROUP_ID, groupId)
                .putInt(KEY_PAGER_DEVICE_ID, deviceId)
                .commit();
    }

    /////////////////////////////////////////////////////////////////////////////
    @SuppressLint("ApplySharedPref")
    public static void setNoClaim(Context ct, int value)
    {
        pref(ct).edit()
                .putInt(KEY_PAGER_NO_CLAIM, value)
                .commit();
    }

    public static int getNoClaim(Context ct)
    {
        return pref(ct).getInt(KEY_PAGER_NO_CLAIM, 0);
    }

    /////////////////////////////////////////////////////////////////////////////
    @SuppressLint("ApplySharedPref")
    public static void setPagerDingerInterval(Context ct, int seconds)
    {
        pref(ct).edit()
                .putInt(KEY_DG_IOS_PAGER_DINGER_INTERVAL, seconds)
                .commit();
    }

    public static int getPagerDingerInterval(Context ct)
    {
        // Seconds between repeated alert sounds; the default of 0 makes EventManager play once.
        return pref(ct).getInt(KEY_DG_IOS_PAGER_DINGER_INTERVAL, 0);
    }

    /////////////////////////////////////////////////////////////////////////////
    @SuppressLint("ApplySharedPref")
    public static void serviceSaveCache(ConsumerService0Data ct, long timeQueue, @NonNull ServiceCache serviceCache)
    {
        // ct must be a Context. The timestamp is kept apart from the JSON, so serviceLastTimeClear
        // can reset it without deleting the cached data.
        pref(ct).edit()
                .putLong(SERVICE_CACHE_LAST_TIME, timeQueue)
                .putString(SERVICE_CACHE_ALL_IN_ONE, ApiBuilder.shared().getGsonCore().toJson(serviceCache))
                .commit();
    }

    public static long serviceLastTimeCache(Context ct)
    {
        return pref(ct).getLong(SERVICE_CACHE_LAST_TIME, 0);
    }

    @SuppressLint("ApplySharedPref")
    public static void serviceLastTimeClear(Context ct)
    {
        pref(ct).edit()
                .putLong(SERVICE_CACHE_LAST_TIME, 0)
                .commit();
    }

    @NonNull
    public static ServiceCache serviceLoadCache(Context ct)
    {
        // When nothing is stored, "{}" yields a ServiceCache with null objects and a zero
        // queueTime.
        return ApiBuilder.shared().getGsonCore().fromJson(pref(ct).getString(SERVICE_CACHE_ALL_IN_ONE, "{}"), ServiceCache.class);
    }
}
