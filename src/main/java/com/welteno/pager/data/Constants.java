/*
 * Holds fixed string identifiers grouped by prefix (KEY_, ACTIVITY_, SERVICE_, SVP_, ARG_) and a
 * set of millisecond durations. The class has no methods, so each value matters only through the
 * code that reads it. Code that writes a value and code that reads it back must use the same
 * constant for the two to match. The string held by a constant is not always its own name, so
 * match on the constant rather than on a retyped name.
 */
package com.welteno.pager.data;

public class Constants {

    public final static String KEY_SETTINGS_SWITCH_TIMEOUT = "SETTINGS_SWITCH_TIMEOUT";
    /**
     * The stored string carries a SETTINGS_ prefix that the constant's name lacks, so data saved
     * under this key is found only under "SETTINGS_DISABLE_WIFI_OPERATION".
     */
    public final static String KEY_DISABLE_WIFI_OPERATION = "SETTINGS_DISABLE_WIFI_OPERATION";
    public final static String KEY_DISABLE_VIBRATION = "SETTINGS_DISABLE_VIBRATION";


    public final static String KEY_ROAMING_METHOD = "ROAMING_METHOD";
    public final static String KEY_NOROAMING_SWITCHOFF = "NOROAMING_SWITCHOFF";

    public final static String KEY_ROOP_SWITCH_TO_WIFI_BEFORE_SCAN = "ROOP_SWITCH_TO_WIFI_BEFORE_SCAN";
    public final static String KEY_ROOP_DISABLE_NON_LISTED_SSID = "ROOP_DISABLE_NON_LISTED_SSID";
    public final static String KEY_ROOP_FORCE_SCAN_FOR_HIDDEN_SSID = "ROOP_FORCE_SCAN_FOR_HIDDEN_SSID";
    public final static String KEY_ROOP_FORCE_JOIN_USING_HIDDEN_API = "ROOP_FORCE_JOIN_USING_HIDDEN_API";

    public final static String KEY_PAGER_GROUP_ID = "PAGER_GROUP_ID";
    public final static String KEY_PAGER_AREA_ID = "PAGER_AREA_ID";
    public final static String KEY_PAGER_DEVICE_ID = "PAGER_DEVICE_ID";
    public final static String KEY_PAGER_INSTALLATION_ID = "PAGER_INSTALLATION_ID";
    public final static String KEY_PAGER_ROAMING_MODE_CONTINUOUSLY = "PAGER_ROAMING_MODE_CONTINUOUSLY";
    public final static String KEY_PAGER_ROAMING_OFFLINE_TRIGGER_AT = "PAGER_ROAMING_OFFLINE_TRIGGER_AT";

    public final static String KEY_SOCKET_AUTODISCONNECT_ENABLED = "SOCKET_AUTODISCONNECT_ENABLED";
    public final static String KEY_SOCKET_AUTODISCONNECT_INTERVAL = "SOCKET_AUTODISCONNECT_INTERVAL";
    public final static String KEY_SOCKET_HOSTFAIL_RECONNECT = "SOCKET_HOSTFAIL_RECONNECT";

    public final static String KEY_SETTING_LAST_PERFORM_EOD = "SETTING_LAST_PERFORM_EOD";
    public final static String KEY_SETTING_LAST_REFRESH = "SETTING_LAST_REFRESH";
    public final static String KEY_SETTING_WAKEUP = "SETTING_WAKEUP";
    public final static String KEY_SETTING_ERROR_PERFORM_EOD = "SETTING_ERROR_PERFORM_EOD";

    public final static String KEY_VIBRATE_ON_CANCEL = "VIBRATE_ON_CANCEL";
    /**
     * Unlike its neighbours, this value is lowercase and hyphenated; any data stored under it is
     * found only by this exact string.
     */
    public final static String KEY_DEFAULTS_B86 = "defaults-b86";
    /**
     * The value keeps the KEY_ prefix inside the string, unlike most keys in this group.
     */
    public final static String KEY_DG_IOS_PAGER_DINGER_INTERVAL = "KEY_DG_IOS_PAGER_DINGER_INTERVAL";
    public final static String KEY_SERVICE_SLEEP_TRIGGER_AT = "SERVICE_SLEEP_TRIGGER_AT";
    public final static String KEY_PAGER_NO_CLAIM = "KEY_PAGER_NO_CLAIM";

    /**
     * The string value differs from the identifier's spelling, so anything matching on the raw
     * text must use "ACTIVITY_ON_SIGNEG_IN".
     */
    public final static String ACTIVITY_ON_SIGNED_IN = "ACTIVITY_ON_SIGNEG_IN";
    public final static String ACTIVITY_ON_SIGNED_OUT = "ACTIVITY_ON_SIGNED_OUT";
    public final static String ACTIVITY_ON_SIGNOUT_START = "ACTIVITY_ON_SIGNOUT_START";
    public final static String ACTIVITY_ON_SIGNIN_TOUCH = "ACTIVITY_ON_SIGNIN_TOUCH";
    public final static String ACTIVITY_ON_EVENT_DISMISSED = "ACTIVITY_ON_EVENT_DISMISSED";


    public final static String SERVICE_REGISTER_REQUIRED = "SERVICE_REGISTER_REQUIRED";
    public final static String SERVICE_ON_STEP_FLAG_INFO_CHANGE = "SERVICE_ON_STEP_FLAG_INFO_CHANGE";
    public final static String SERVICE_CACHE_ALL_IN_ONE = "SERVICE_CACHE_ALL_IN_ONE";
    public final static String SERVICE_CACHE_LAST_TIME = "SERVICE_CACHE_LAST_TIME";
    public final static String SERVICE_ON_EVENTS_CHANGE = "SERVICE_ON_EVENTS_CHANGE";
    /**
     * Durations are in milliseconds, each with one extra second added: 5 * 60 * 1000 + 1000 =
     * 301000 ms, which is 5 minutes 1 second. These fields are not final, so a runtime assignment
     * changes the value for every reader.
     */
    public static long SERVICE_LOGOUT_PERIOD0_NOMOVE = 5 * 60 * 1000 + 1000;
    public static long SERVICE_LOGOUT_PERIOD1_NOMOVE = 3 * 60 * 1000 + 1000;
    /**
     * Periods 2 and 3 hold the same value, 60 * 1000 + 1000 = 61000 ms.
     */
    public static long SERVICE_LOGOUT_PERIOD2_NOMOVE = 60 * 1000 + 1000;
    public static long SERVICE_LOGOUT_PERIOD3_NOMOVE = 60 * 1000 + 1000;
    /**
     * A duration of 10000 ms (10 s) and a period of 30000 ms (30 s); both are plain millisecond
     * counts with no added second.
     */
    public static long SERVICE_LOGOUT_SENSOR_DURATION = 10 * 1000;
    public static long SERVICE_LOGOUT_SENSOR_PERIOD = 30 * 1000;

    public final static String KEY_SERVER_ID = "KEY_SERVER_ID";

    public final static String SVP_PAGER_FIRST_ROUTINE = "SVP_PAGER_FIRST_ROUTINE";
    public final static String SVP_PAGER_EOD_REFRESH_ACTION = "SVP_PAGER_EOD_REFRESH_ACTION";

    public final static String SVP_PAGER_TOUCH_ACTION = "SVP_PAGER_TOUCH_ACTION";
    public final static String SVP_PAGER_BLACKLIST_ACTION = "SVP_PAGER_BLACKLIST_ACTION";
    public final static String SVP_TABLE_EVENT_NEW_MESSAGE = "SVP_TABLE_EVENT_NEW_MESSAGE";
    public final static String SVP_PAGER_INFO_ACTION = "SVP_PAGER_INFO_ACTION";
    public final static String SVP_PAGER_INFO_EXTRA = "SVP_PAGER_INFO_EXTRA";
    public final static String SVP_FLAGS_EXTRA = "SVP_FLAGS_EXTRA";
    public final static String SVP_MAIN_STEP_EXTRA = "SVP_MAIN_STEP_EXTRA";
    public final static String SVP_PAGER_AREA_REQUIRED = "SVP_PAGER_AREA_REQUIRED";
    public final static String SVP_PAGER_SIGNIN_ACTION = "SVP_PAGER_SIGNIN_ACTION";
    public final static String SVP_PAGER_SIGNOUT_ACTION = "SVP_PAGER_SIGNOUT_ACTION";
    public final static String SVP_PAGER_SLEEP_BROADCAST = "SVP_PAGER_SLEEP_BROADCAST";
    public final static String SVP_PAGER_AUTOLOGOUT_TOGGLE = "SVP_PAGER_AUTOLOGOUT_TOGGLE";
    public final static String SVP_PAGER_AUTOLOGOUT_RESET = "SVP_PAGER_AUTOLOGOUT_RESET";
    public final static String SVP_PAGER_AUTOLOGOUT_BROADCAST = "SVP_PAGER_AUTOLOGOUT_BROADCAST";

    public final static String SVP_ACTION_SETTINGS_MODE = "SVP_ACTION_SETTINGS_MODE";

    public final static String SVP_PAGER_SIGNIN_TOUCH_ACTION = "SVP_PAGER_SIGNIN_TOUCH_ACTION";
    public final static String SVP_PAGER_SIGNOUT_TOUCH_ACTION = "SVP_PAGER_SIGNOUT_TOUCH_ACTION";

    public final static String SVP_TABLE_EVENT_ACTION = "SVP_TABLE_EVENT_ACTION";
    public final static String SVP_TABLE_EVENT_EXTRA = "SVP_TABLE_EVENT_EXTRA";

    public final static String SVP_HOST_OFFLINE_ACTION = "SVP_HOST_OFFLINE_ACTION";
    public final static String SVP_HOST_OFFLINE_EXTRA = "SVP_HOST_OFFLINE_EXTRA";

    /**
     * These argument keys are not final, unlike most keys above, so they can be reassigned at
     * runtime.
     */
    public static String ARG_CALLERS = "ARG_CALLERS";
    public static String ARG_MENU_INDEX = "ARG_MENU_INDEX";
    public static String ARG_TITLE = "ARG_TITLE";
}
