/*
 * Runs a sign-in dialog on top of its parent dialog. The loaded entries are split into servers and
 * profiles by a "zz" name prefix. The user picks a server, then one profile or, when any profile
 * name starts with "zzz", several checked profiles, before the parent's password step. The parent
 * calls the overridden hooks onLoaded, doProfile, doSubmit and setDialogState, and the shared
 * state field decides what the confirm button and the list do. doSubmit stores the server ID,
 * uploads the device token with the chosen profile IDs, caches the profile name and then either
 * broadcasts a signed-in event and closes, or shows the error text.
 */
package com.welteno.pager.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talletra.svp.SVPServerParam;
import com.welteno.pager.R;
import com.welteno.pager.data.LocalSettings;
import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.pager.retrofit.UploadPagerDeviceTokenRequestBody;
import com.welteno.support.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SigninPopupFragment2 extends SigninPopupFragment {
    /**
     * Turned on by addToListProfile when a profile name starts with "zzz", and nothing in this
     * class sets it back to false. It switches the profile list to multi-choice, makes the confirm
     * button submit the checked set, and makes doSubmit send the multi sign-in request.
     */
    private boolean profileMultipleSelection = false;
    /**
     * IDs of the checked profiles. Only the multi-choice click handler adds to it, so in
     * single-selection mode it stays empty. getProfileSelected creates it on first use.
     */
    private HashSet<Integer> profileSelected = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds on the parent's view, and a null view leaves nothing to wire up.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            return null;
        }

        final ListView listView = view.findViewById(R.id.list);
        // Clears any item listener, so list taps do nothing until setDialogState installs the
        // handler for the Server or Profile state.
        listView.setOnItemClickListener(null);

        view.findViewById(R.id.buttonConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBroadcastResetSleep();

                // What confirm does depends on the dialog state. In Profile state with single
                // selection it does nothing, because a tap on a list row makes that choice.
                if (state == State.Force) {
                    onServerConfirmed(true);
                } else if (state == State.Profile) {
                    if (profileMultipleSelection) {
                        if (getProfileSelected().isEmpty()) {
                            Toast.makeText(v.getContext(), "Select at least 1 profile", Toast.LENGTH_SHORT).show();
                        } else {
                            onMultipleProfilesSelected();
                        }
                    }
                } else if ((state == State.Password || state == State.PasswordError) && getView() != null) {
                    String pw = ((TextView) getView().findViewById(R.id.textPassword)).getText().toString();
                    String confirm = ((TextView) getView().findViewById(R.id.textConfirm)).getText().toString();
                    onPasswordNext(pw, confirm);
                }
            }
        });

        return view;
    }

    @Override
    protected void onLoaded(List<SVPServerParam> servers) {
        // A second answer, after the view was recreated or resumed again, replaces the first.
        getListServer().clear();
        getListProfile().clear();
        // Names are trimmed and compared case-insensitively. " zzWard " goes to the profile list,
        // "ZZZNurses" does too because it also starts with "zz", and "Main" goes to the server
        // list.
        for (SVPServerParam item : servers) {
            String name = item.getName() == null ? "" : item.getName().trim();
            if (name.toLowerCase().startsWith("zz")) { // PROFILE
                addToListProfile(item);
            } else { // SERVER
                addToListServer(item);
            }
        }

        // Profiles alone are not enough. With no server entry the dialog goes to Error with a
        // fixed message, otherwise it shows the server list.
        if (getListServer().isEmpty()) {
            errorMessage = "No server to select.";
            state = State.Error;
            setDialogState(getView(), state);
        } else {
            state = State.Server;
            setDialogState(getView(), state);
        }
    }

    @Override
    protected void doProfile() {
        // With no profiles loaded, the profile step is skipped and the password step runs with no
        // profile chosen.
        if (!getListProfile().isEmpty()) {
            state = State.Profile;
            setDialogState(getView(), state);
        } else {
            selectedProfile = null;
            doPassword();
        }
    }

    /**
     * Hook for the multi-choice confirm. The checked IDs stay in profileSelected for doSubmit to
     * read.
     */
    protected void onMultipleProfilesSelected() {
        doPassword();
    }

    @SuppressLint("LogNotTimber")
    private void updateDeviceToken(final int serverId, String selectedProfile) {
        // The server ID is stored before the token check, so it is saved even when no token upload
        // happens.
        LocalSettings.setServerId(getContext(), serverId);

        String token = LocalSettings.getDeviceToken();

        if (TextUtils.isEmpty(token)) {
            Log.i("SigninPopup", "updateDeviceToken > device token is empty, skip update device token");
            return;
        }

        Log.i("SigninPopup", "updateDeviceToken > serverId: " + serverId);

        // The upload runs on its own. Its outcome is only logged, and the sign-in request below
        // does not wait for it.
        UploadPagerDeviceTokenRequestBody body = new UploadPagerDeviceTokenRequestBody(serverId, token, selectedProfile);
        ApiBuilder.shared().getCmsGson().updatePagerDeviceToken(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.i("SigninPopup", "updateDeviceToken > onResponse > success");
                } else {
                    Log.i("SigninPopup", "updateDeviceToken > onResponse > failed");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                Log.i("SigninPopup", "updateDeviceToken > onFailure: " + throwable.getMessage());
            }
        });
    }

    @SuppressLint({"ApplySharedPref", "LogNotTimber"})
    @Override
    protected void doSubmit() {
        // Switches the dialog to its Submit look before any network call. selectedServer must be
        // set by now, because its ID is read without a null check.
        state = State.Submit;
        setDialogState(getView(), state);

        Log.i("SigninPopup", "doSubmit");

        String deviceId = Utils.getDeviceMacAddress(getContext());
        int forceServer = this.forceServer;
        int dsId = selectedServer.server.getID();

        Log.i("SigninPopup", "doSubmit => DS_ID: " + dsId);

        // 0 stands for no profile in the single sign-in request.
        int displayId = selectedProfile == null ? 0 : selectedProfile.server.getID();

        StringBuilder strBuilder = null;
        // Joins the checked IDs with commas, so {3, 7} gives "3,7". HashSet order is not fixed, so
        // the order may vary, and an empty set gives an empty string.
        for (int id : getProfileSelected()) {
            if (strBuilder == null) {
                strBuilder = new StringBuilder(Integer.toString(id));
            } else {
                strBuilder.append(",");
                strBuilder.append(Integer.toString(id));
            }
        }
        if (strBuilder == null) {
            strBuilder = new StringBuilder();
        }

        Log.i("SigninPopup", "doSubmit => profiles: " + strBuilder.toString());

        updateDeviceToken(dsId, strBuilder.toString());

        String profileName = selectedProfile == null ? null : selectedProfile.title;

        // In multi mode the cached name becomes the titles of the checked rows, joined in list
        // order. Rows titled Ward and Nurses, both checked, give "Ward,Nurses".
        if (profileMultipleSelection) {
            StringBuilder strBuilderTitle = null;
            for (Item item : getListProfile()) {
                if (getProfileSelected().contains(item.server.getID())) {
                    if (strBuilderTitle == null) {
                        strBuilderTitle = new StringBuilder(item.title);
                    } else {
                        strBuilderTitle.append(",");
                        strBuilderTitle.append(item.title);
                    }
                }
            }
            if (strBuilderTitle == null) {
                strBuilderTitle = new StringBuilder();
            }
            profileName = strBuilderTitle.toString();
        }

        if (getActivity() != null) {
            SharedPreferences sp = getActivity().getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
            // commit() writes synchronously. The name is cached before the request, so it is
            // stored whatever the sign-in answer is, and a null profileName removes the key.
            sp.edit().putString("cache-profile-name", profileName).commit();
        }

        Call<String> call;
        // Multi mode sends the joined profile IDs, while single mode sends the force flag and one
        // display ID.
        if (profileMultipleSelection) {
            call = ApiBuilder.shared().lastHostGsonScalars().pagerMultiSignIn(deviceId, dsId, strBuilder.toString());
        } else {
            call = ApiBuilder.shared().lastHostGsonScalars().pagerSignIn(deviceId, dsId, forceServer, displayId);
        }

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Kept as the message if the error body cannot be read.
                String error = "Unknown error";
                boolean isOK = false;

                // This assigns the body to error, so a successful reply that is not OK is shown as
                // the error text. OK means "STATUS" followed by the word "OK", with only
                // punctuation or spaces between them.
                if (response.isSuccessful() && (error = response.body()) != null) {
                    // For example, "STATUS: OK" matches, while "STATUS OKAY" does not because \b
                    // needs OK to end the word.
                    if (error.matches("(?s).*STATUS\\W*OK\\b.*")) {
                        isOK = true;
                    }
                } else if (!response.isSuccessful() && response.errorBody() != null) {
                    try {
                        error = response.errorBody().string();
                    } catch (Exception e) { // keeps the default message
                    }
                } else {
                    // Also reached when a successful reply has a null body, since the assignment
                    // above left error null.
                    error = response.toString();
                }

                if (isOK) {
                    broadcastLocal("ACTIVITY_ON_SIGNEG_IN");

                    // The state is cleared before dismissing so the closing dialog is not treated
                    // as mid-flow. A dialog closed while the request ran is gone already.
                    state = null;

                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }
                    dismiss();
                } else {
                    // Any reply without the OK marker, an HTTP error included, shows its text in
                    // the Error state.
                    state = State.Error;
                    errorMessage = error;
                    setDialogState(getView(), state);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Transport failures such as no connection end here and never reach onResponse.
                errorMessage = "Cannot connect to Host. " + t.toString();
                state = State.Error;
                setDialogState(getView(), state);
            }
        });
    }

    @Override
    protected void setDialogState(View view, State state) {
        // The parent applies its own state handling first. This override then adjusts only the
        // Server and Profile states, and only when a view exists.
        super.setDialogState(view, state);

        if (view == null) {
            return;
        }

        if (state == State.Server) {
            ((TextView) view.findViewById(R.id.title)).setText(R.string.sign_in);

            ListView listView = view.findViewById(R.id.list);
            listView.setVisibility(View.VISIBLE);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    sendBroadcastResetSleep();
                    // The position indexes getListServer() directly, so this relies on the list
                    // showing those entries in the same order.
                    onServerSelected((Item) getListServer().get(position));
                }
            });

            view.findViewById(R.id.password).setVisibility(View.GONE);
            view.findViewById(R.id.progressText).setVisibility(View.GONE);
            view.findViewById(R.id.progressConfirm).setVisibility(View.GONE);
        } else if (state == State.Profile) {
            // selectedServer must be non-null here, because its title is read directly.
            String title = getString(R.string.sign_in) + ": " + selectedServer.title;
            ((TextView) view.findViewById(R.id.title)).setText(title);

            ListView listView = view.findViewById(R.id.list);
            listView.setVisibility(View.VISIBLE);

            if (!profileMultipleSelection) {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        sendBroadcastResetSleep();
                        onProfileSelected(getListProfile().get(position));
                    }
                });
                // Single mode reuses the parent's adapter field.
                listView.setAdapter(adapter);

                view.findViewById(R.id.progressConfirm).setVisibility(View.GONE);
            } else {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                // Multi mode builds a fresh adapter over the profile items with the platform's
                // multi-choice row layout, so each row shows a checkbox.
                listView.setAdapter(new ArrayAdapter(listView.getContext(), android.R.layout.select_dialog_multichoice, getListProfile()));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        sendBroadcastResetSleep();

                        ListView list = (ListView) parent;
                        // In multi-choice mode the ListView toggles the row's checked state before
                        // calling this listener. This line therefore reads the new state and
                        // mirrors it into profileSelected by ID.
                        boolean checked = list.isItemChecked(position);
                        if (checked) {
                            getProfileSelected().add(getListProfile().get(position).server.getID());
                        } else {
                            getProfileSelected().remove(getListProfile().get(position).server.getID());
                        }
                        Log.i("SigninPopup", "ListView.onItemClick:   " + position + " - " + checked);
                    }
                });

                // Multi mode needs an explicit confirm, so the confirm button is shown and cancel
                // is hidden.
                view.findViewById(R.id.progressConfirm).setVisibility(View.VISIBLE);
                view.findViewById(R.id.buttonCancel).setVisibility(View.GONE);
                view.findViewById(R.id.buttonConfirm).setVisibility(View.VISIBLE);
            }

            view.findViewById(R.id.password).setVisibility(View.GONE);
            view.findViewById(R.id.progressText).setVisibility(View.GONE);
        }
    }

    @Override
    protected void addToListProfile(SVPServerParam item) {
        String name = item.getName() == null ? "" : item.getName().trim();
        String displayName = name;

        // Case-insensitive after trimming: "ZZZNurses" shows as "Nurses" and turns on
        // multi-selection, and "zzWard" shows as "Ward". The longer prefix is tested first,
        // otherwise "zzz" names would keep one "z".
        if (name.toLowerCase().startsWith("zzz")) {
            displayName = name.substring(3);
            profileMultipleSelection = true;
        } else if (name.toLowerCase().startsWith("zz")) {
            displayName = name.substring(2);
        }

        // the prefix is stripped only for the list entry; the original name is restored afterwards
        item.setName(displayName);
        super.addToListProfile(item);
        item.setName(name);
    }

    @Override
    protected List<Item> getListProfile() {
        // Created on first use, so onLoaded can clear it and callers never see null.
        if (listProfile == null) {
            listProfile = new ArrayList<Item>();
        }
        return listProfile;
    }

    private HashSet<Integer> getProfileSelected() {
        // Created on first use, so the click handlers and doSubmit never see null.
        if (profileSelected == null) {
            profileSelected = new HashSet<Integer>();
        }
        return profileSelected;
    }
}
