/*
 * Chains three asynchronous cloud calls to register a pager: a login with key and password, then
 * the template list for the enterprise part of the key, then registration with a chosen template.
 * Results go out through overridable hooks that do nothing here. onListSelection hands over the
 * list, and the caller must answer with onSelected; onError or onSuccess end the flow. Each step
 * is queued from the previous callback, so hooks run on Retrofit's callback thread, which on
 * Android is the main thread.
 */
package com.welteno.pager.fragment;

import android.util.Log;

import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.pager.retrofit.entity.PagerRegister;
import com.welteno.pager.retrofit.entity.Template;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterApiRunner {

    /**
     * Returns at once; every result arrives later through the hooks.
     */
    public void run(String key, String password) {
        this.doLogin(key, password);
    }

    private void doLogin(final String key, final String password) {
        callLogin(key, password, ApiBuilder.shared().getCmsScalars().login(key, password));
    }

    /**
     * A non-2xx status and a transport failure give the same login message, so the user cannot
     * tell them apart.
     */
    private void callLogin(final String key, final String password, Call<String> call) {
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    // Only the key moves on to the next step; the password is not used again.
                    doList(key);
                } else {
                    Log.w(TAG, "Register.doLogin.onResponse:   " + response.errorBody());
                    onError("Login failed. Please double check and try again");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e(TAG, "Register.doLogin.onFailure:   ", t);
                onError("Login failed. Please double check and try again");
            }
        });

    }

    public static final String TAG = "CPRunner";

    /**
     * The enterprise key is everything before the last dash, but the MAC is the second
     * dash-separated token. For "ABC-123-XYZ" that gives "ABC-123" and "123"; for "ABC-11" it
     * gives "ABC" and "11"; a key with no dash is used whole with an empty MAC.
     */
    private void doList(String key) {
        String enterpriseKey = key;
        String macAddress = "";
        if (key != null && key.contains("-")) {
            enterpriseKey = key.substring(0, key.lastIndexOf("-"));
            String[] tokens = key.split("-");
            // A key like "ABC-" splits to one token because Java drops trailing empty strings, so
            // macAddress stays empty.
            if (tokens.length > 1) {
                macAddress = tokens[1];
            }
        }
        // The full key, not enterpriseKey, is carried into onListSelection and later registration.
        callListApi(key, ApiBuilder.shared().getCmsGson().list(enterpriseKey, macAddress));
    }

    private void callListApi(final String key, Call<List<Template>> call) {
        call.enqueue(new Callback<List<Template>>() {
            @Override
            public void onResponse(Call<List<Template>> call, Response<List<Template>> response) {
                // A 2xx with a null body counts as an error, so onListSelection always gets a
                // non-null list, though it may be empty.
                if (response.isSuccessful() && response.body() != null) {
                    onListSelection(key, response.body());
                } else {
                    onError("Failed to retrieve the template list. Please try again later.");
                }
            }

            @Override
            public void onFailure(Call<List<Template>> call, Throwable t) {
                Log.e(TAG, "onlineUpdate.doList.onFailure:   ", t);
                onError("Cannot retrieve the template list. Please check the internet and try again.");
            }
        });
    }

    /**
     * The caller shows the templates here and must call onSelected to continue, or the chain
     * stops.
     */
    public void onListSelection(String key, List<Template> templates) {
    }

    /**
     * mac comes from the caller, not from the value parsed out of the key in doList.
     */
    public void onSelected(String key, String mac, int templateId) {
        doRegister(key, mac, templateId);
    }

    private void doRegister(String key, String mac, int templateId) {
        Call<String> call = ApiBuilder.shared().getCmsScalars().register(new PagerRegister(key, mac, templateId));
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    String result = response.body();
                    if (result != null) {
                        Log.i(TAG, "onlineUpdate.doRegister.onSuccess:   \n" + result);
                    }
                    onSuccess();
                } else {
                    int code = response.code();
                    Log.i(TAG, "onlineUpdate.doRegister.request:   " + key + "   " + mac);
                    Log.i(TAG, "onlineUpdate.doRegister.onResponse:   " + code + "   " + response.message());
                    // A 400 also counts as success. Any other status code is an error.
                    if (code == 400) {
                        onSuccess();
                    } else if (code == 404) {
                        onError("Please check the Key and try again.");
                    } else {
                        onError("Failed to register. Please try again later.");
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e(TAG, "onlineUpdate.doRegister.onFailure:   ", t);
                onError("Please check the Area Key and try again.");
            }
        });
    }

    /**
     * Default hooks do nothing; onProgress is never called anywhere in this class.
     */
    public void onError(String message) {
    }

    public void onProgress(int percent) {
    }

    public void onSuccess() {
    }
}
