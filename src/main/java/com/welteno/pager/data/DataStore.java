/*
 * Persists caller data and a few user settings in the app's default SharedPreferences behind one
 * lazily created shared instance. init must run before any save or get call, because every
 * accessor dereferences store, which stays null until then. The caller list and the call history
 * are stored as Gson JSON strings and rebuilt on read. The scalar values use typed preference
 * entries with fixed defaults. All writes use apply, so they return before the data reaches disk.
 */
package com.welteno.pager.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welteno.pager.retrofit.entity.Caller;
import com.welteno.pager.retrofit.entity.CallersResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DataStore {

    private static DataStore instance = null;
    private SharedPreferences store;
    /**
     * One Gson instance serves every JSON read and write, so the same settings apply to both
     * directions.
     */
    private Gson gson = new GsonBuilder().create();

    private static String KEY_CALLERS = "key.callers";
    private static String KEY_CALLER_ID = "key.caller_id";
    private static String KEY_CALLER_NAME = "key.caller_name";
    private static String KEY_SEQ = "key.seq";
    private static String KEY_PRIVACY = "key.privacy";
    private static String KEY_SPEAKER_ON = "key.speaker_on";
    private static String KEY_HISTORY = "key.history";


    private DataStore() {
    }

    public static DataStore shared() {
        if (instance == null) {
            instance = new DataStore();
        }
        return instance;
    }

    /**
     * Only the first call sets store; later calls with another context have no effect.
     */
    public void init(Context appContext) {
        if (store == null) {
            store = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
    }

    /**
     * A null argument leaves the stored list untouched. Any other value replaces the whole stored
     * JSON.
     */
    public void saveListCaller(CallersResponse callers) {
        if (callers == null) {
            return;
        }
        String strCallers = gson.toJson(callers);
        store.edit().putString(KEY_CALLERS, strCallers).apply();
    }

    /**
     * Returns null both when the key is absent and when it holds an empty string, so callers must
     * null-check.
     */
    public CallersResponse getListCaller() {
        if (store.contains(KEY_CALLERS)) {
            String strCallers = store.getString(KEY_CALLERS, "");
            if (strCallers != null && !strCallers.isEmpty()) {
                return gson.fromJson(strCallers, CallersResponse.class);
            }
        }
        return null;
    }

    public void addToHistoryCalls(Caller newCaller) {
        // "hh" is a 12-hour clock with no AM/PM marker, so 09:15 and 21:15 format the same way.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm MM/dd/yy", Locale.US);
        ArrayList<Caller> callers = getHistoryCalls();
        // This sets the timestamp on the object the caller passed in, not on a copy.
        newCaller.TIME = sdf.format(new Date());
        // Drop an earlier entry of the same caller so it moves to the end
        for (Caller caller : callers) {
            // newCaller.CALLER_ID must be non-null, because equals is called on it.
            if (newCaller.CALLER_ID.equals(caller.CALLER_ID)) {
                callers.remove(caller);
                // Breaking right after remove ends the for-each before its iterator detects the
                // change, which would otherwise throw ConcurrentModificationException.
                break;
            }
        }
        // Keep only the 30 most recent entries
        if (callers.size() > 30) {
            // The trim runs before the add, so a stored list of 35 keeps indices 5 to 34 (30
            // items) and then grows to 31. Repeated calls therefore settle at 31 entries.
            int t = callers.size();
            callers = new ArrayList<>(callers.subList(t - 30, t));
        }
        callers.add(newCaller);
        String strCallers = gson.toJson(callers);
        store.edit().putString(KEY_HISTORY, strCallers).apply();
    }

    public ArrayList<Caller> getHistoryCalls() {
        if (store.contains(KEY_HISTORY)) {
            String strCallers = store.getString(KEY_HISTORY, "");
            if (strCallers != null && !strCallers.isEmpty()) {
                // TypeToken supplies the full ArrayList<Caller> type, which Gson cannot get from a
                // class literal because of generic type erasure.
                Type listType = new TypeToken<ArrayList<Caller>>() {
                }.getType();
                return gson.fromJson(strCallers, listType);
            }
        }
        // An empty mutable list, not null, is returned when no history exists, so
        // addToHistoryCalls can add to it directly.
        return new ArrayList<>();
    }

    public void saveCallerId(String callId) {
        store.edit().putString(KEY_CALLER_ID, callId).apply();
    }

    public String getCallerId() {
        return store.getString(KEY_CALLER_ID, "");
    }

    public void saveCallerName(String callName) {
        store.edit().putString(KEY_CALLER_NAME, callName).apply();
    }

    public String getCallerName() {
        return store.getString(KEY_CALLER_NAME, "");
    }

    public void savePrivacy(boolean privacy) {
        store.edit().putBoolean(KEY_PRIVACY, privacy).apply();
    }

    public Boolean getIsPrivacy() {
        // The privacy flag defaults to true when it has never been saved.
        return store.getBoolean(KEY_PRIVACY, true);
    }

    public void saveSpeakerOn(boolean isSpeaker) {
        store.edit().putBoolean(KEY_SPEAKER_ON, isSpeaker).apply();
    }

    public Boolean isSpeakerOn() {
        return store.getBoolean(KEY_SPEAKER_ON, false);
    }

    public void saveSeq(int seq) {
        store.edit().putInt(KEY_SEQ, seq).apply();
    }

    public int getSEQ() {
        // The sequence number defaults to 0 when it has never been saved.
        return store.getInt(KEY_SEQ, 0);
    }
}
