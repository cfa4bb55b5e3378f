/*
 * Shows either the group's callers fetched from the server or the locally stored call history,
 * chosen by the menu index in the launching intent, and starts a call when a row is tapped.
 * onCreate wires the RecyclerView to a CallersAdapter, registers the activity as its listener and
 * then loads one of the two lists. A tapped caller with a short token is called at once. Otherwise
 * a push notification goes out through the CMS API, and the call follows after a delay run on the
 * Handler. Both paths add the caller to the history that the callback list reads.
 */
package com.welteno.pager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welteno.pager.R;
import com.welteno.pager.data.Constants;
import com.welteno.pager.data.DataStore;
import com.welteno.pager.data.LocalSettings;
import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.pager.retrofit.CmsApi;
import com.welteno.pager.retrofit.entity.Caller;
import com.welteno.pager.retrofit.entity.CallersResponse;
import com.welteno.pager.retrofit.entity.PushBody;
import com.welteno.pager.view.CallersAdapter;
import com.welteno.support.activity.AbstractActivity;
import com.yanzhenjie.loading.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.UUID;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.obvelia.sipua.ui.Receiver;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListCallerActivity extends AbstractActivity implements CallersAdapter.Listener {
    /**
     * Values of the menu index extra. Any index other than MENU_MAKE_A_CALL loads the history
     * list.
     */
    final int MENU_MAKE_A_CALL = 0;
    final int MENU_CALLBACK_LIST = 1;

    private CmsApi cmsApi;
    /**
     * Created in onCreate and used to delay the call after a push. onDestroy clears its pending
     * work.
     */
    Handler handler;

    RecyclerView recyclerView;
    TextView txtTitle;
    TextView txtMessage;
    private CallersAdapter adapter = new CallersAdapter();

    public ListCallerActivity () {
        // Runs in the constructor, before onCreate, so ApiBuilder.shared() must already be usable
        // when the activity is instantiated.
        cmsApi = ApiBuilder.shared().getCmsGson();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_caller);

        handler = new Handler();
        recyclerView = findViewById(R.id.recyclerView);
        txtTitle = findViewById(R.id.txtTitle);
        txtMessage = findViewById(R.id.txtMessage);

        String[] options = getResources().getStringArray(R.array.call_options);
        // The menu index also picks the title from the call_options array, so it must be a valid
        // index into that array.
        txtTitle.setText(options[getMenuIndex()]);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        adapter.listener = this;

        findViewById(R.id.btnBack).setOnClickListener(onClick -> {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });

        if (getMenuIndex() == MENU_MAKE_A_CALL) {
            getListCaller();
        } else {
            getCallbackList();
        }
    }

    private void getCallbackList() {
        ArrayList<Caller> historyCalls = DataStore.shared().getHistoryCalls();
        // The empty-state message shows only when the history holds no callers.
        if (historyCalls.isEmpty()) {
            txtMessage.setVisibility(View.VISIBLE);
        } else {
            txtMessage.setVisibility(View.GONE);
        }

        // The adapter takes the store's list object directly.
        adapter.callers = historyCalls;
        adapter.notifyDataSetChanged();
    }

    // Common
    protected int getMenuIndex() {
        Intent intent = getIntent();
        // Returns 0, the make-a-call menu, when the intent carries no index.
        return intent.getIntExtra(Constants.ARG_MENU_INDEX, 0);
    }

    protected void getListCaller() {
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        int color = ContextCompat.getColor(this, R.color.colorPrimary);

        int groupId = LocalSettings.getGroupId(this);
        CmsApi api = ApiBuilder.shared().getCmsGson();
        DataStore store = DataStore.shared();

        String myId = DataStore.shared().getCallerId();
        // Stops before the loading dialog is shown, because showResult needs the caller id to
        // filter the user out of the list.
        if (myId == null || myId.isEmpty()) {
            showMessage("Error", "CallerID is empty!");
            return;
        }

        loadingDialog.setCircleColors(color, color, color);
        loadingDialog.show();
        // The request runs asynchronously. On Android, Retrofit delivers these callbacks on the
        // main thread, so the views can be changed inside them.
        api.callers(groupId).enqueue(new Callback<CallersResponse>() {
            @Override
            public void onResponse(@NotNull Call<CallersResponse> call, @NotNull Response<CallersResponse> response) {
                loadingDialog.dismiss();
                // An unsuccessful response or empty body only closes the dialog. It leaves the list
                // and the saved callers unchanged and shows no message.
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        showResult(response.body());
                        // The list is shown first and then saved through the store.
                        store.saveListCaller(response.body());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<CallersResponse> call, @NotNull Throwable t) {
                String msg = "Something went wrong!";
                // Falls back to a generic text when the throwable has no message.
                if (t.getMessage() != null) msg = t.getMessage();
                showMessage("Error", msg);
                loadingDialog.dismiss();
            }
        });
    }

    protected void showResult(CallersResponse callersResponse) {
        String myId = DataStore.shared().getCallerId();

        ArrayList<Caller> pagers = new ArrayList<>();
        ArrayList<Caller> units = new ArrayList<>();
        ArrayList<Caller> users = new ArrayList<>();

        // Drops the user's own entry from both groups by comparing CALLER_ID with the stored
        // caller id. Pagers come before units in the combined list, so PAGERS [A, me] and UNITS
        // [B] give [A, B].
        for (Caller pager : callersResponse.PAGERS) {
            if (!pager.CALLER_ID.equals(myId))
                pagers.add(pager);
        }

        for (Caller unit : callersResponse.UNITS) {
            if (!unit.CALLER_ID.equals(myId))
                units.add(unit);
        }

        // combine pagers & units
        users.addAll(pagers);
        users.addAll(units);

        // An empty result after filtering shows the empty-state message.
        if (users.isEmpty()) {
            txtMessage.setVisibility(View.VISIBLE);
        } else {
            txtMessage.setVisibility(View.GONE);
        }

        adapter.callers = users;
        adapter.notifyDataSetChanged();
    }


    // Click Listener
    @Override
    public void onItemClicked(final Caller caller) {

        // Short tokens are called directly; others get a push notification first
        if (caller.TOKEN.length() < 35) {
            // For example, a 20-character token is called here without a push, while a
            // 40-character one goes through pushNotification.
            DataStore.shared().addToHistoryCalls(caller);

            // The direct path records history before placing the call and waits for no server
            // reply.
            Receiver.engine(this).call(caller.CALLER_ID, true);
        } else {
            pushNotification(caller);
        }

    }

    private void pushNotification(final Caller caller) {
        int color = ContextCompat.getColor(this, R.color.colorPrimary);
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.setCircleColors(color, color, color);
        dialog.show();

        // A new random id identifies each push attempt. The content carries the target's CALLER_ID
        // and the user's own name, and the body is addressed to the target's token.
        String callingId = UUID.randomUUID().toString();
        String callerName = DataStore.shared().getCallerName();

        PushBody.Content content = new PushBody.Content(caller.CALLER_ID, callerName, callingId);
        PushBody pushBody = new PushBody(caller.TOKEN, content, true);

        cmsApi.pushNotification(pushBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // After a successful push, the call waits 4000 ms with the loading dialog
                    // still shown. The handler was created on the main thread in onCreate, so the
                    // call runs there, unless onDestroy has removed it. Only a successful push adds
                    // the caller to history.
                    handler.postDelayed(() -> {
                        DataStore.shared().addToHistoryCalls(caller);

                        Receiver.engine(ListCallerActivity.this).call(caller.CALLER_ID, true);

                        dialog.dismiss();
                    }, 4000L);
                } else {
                    // A rejected push closes the dialog and shows the HTTP status message. No call
                    // is made and history is unchanged.
                    dialog.dismiss();
                    showMessage("Error", response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure closes the dialog and shows the throwable's message. No call
                // is made.
                dialog.dismiss();
                showMessage("Error", t.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A call still waiting after its push is not placed from a closed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
