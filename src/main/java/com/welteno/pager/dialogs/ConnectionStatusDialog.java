/*
 * Shows a CONNECTIONS dialog that starts one asynchronous status request per server connection as
 * soon as it is built, and fills each row with Ok or Failed as the answers arrive. Three requests
 * always go out, through the cloud, CMS and second CMS clients from ApiBuilder. A fourth targets
 * the last host only when ApiBuilder has recorded a positive port and returns a host client. The
 * requests run independently and may finish in any order, and the dialog opens at once, with each
 * row keeping its layout text until its answer comes.
 */
package com.welteno.pager.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welteno.pager.R;
import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.pager.retrofit.HostApi;
import com.welteno.pager.retrofit.entity.HostIP;
import com.welteno.pager.retrofit.entity.HostInfo;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConnectionStatusDialog extends DialogFragment {
    private static final String TAG = ConnectionStatusDialog.class.getSimpleName();

    public ConnectionStatusDialog() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i(TAG, "onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater  = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.connection_status_dialog, null);
        // Cancel is the only button, and nothing here turns off cancelling, so back and outside
        // taps also dismiss the dialog.
        builder.setView(rootView)
                .setTitle("CONNECTIONS")
                .setNegativeButton("Cancel", (dialogInterface, id) -> close());

        // Every row is looked up before any request is sent, because the callbacks capture these
        // locals and write to them when the answers arrive.
        TextView tvPort1983Status = rootView.findViewById(R.id.tvPort1983Status);
        TextView tvPort3002Status = rootView.findViewById(R.id.tvPort3002Status);
        TextView tvPort3003Status = rootView.findViewById(R.id.tvPort3003Status);
        TextView tvPortHostStatus = rootView.findViewById(R.id.tvPortHostStatus);
        TextView tvHostPortLabel = rootView.findViewById(R.id.tvHostPortLabel);
        View panelHostPort = rootView.findViewById(R.id.panelHostPort);

        // Check port 1983
        ApiBuilder.shared().getCloudGson().queryHostIP().enqueue(new Callback<HostIP>() {
            @Override
            public void onResponse(Call<HostIP> call, Response<HostIP> response) {
                // Ok means the server answered with a 2xx status; any other status, or a network
                // failure reported to onFailure, shows Failed, with the reason only in the log.
                if (response.isSuccessful()) {
                    tvPort1983Status.setText("Ok");
                } else {
                    tvPort1983Status.setText("Failed");
                    Log.i(TAG, "Check port 1983 onResponse > failed: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<HostIP> call, Throwable t) {
                tvPort1983Status.setText("Failed");
                Log.i(TAG, "Check port 1983 onFailure > " + t.getMessage());
            }
        });
        // Check port 3002
        ApiBuilder.shared().getCmsGson().cmsHostInfo().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    tvPort3002Status.setText("Ok");
                } else {
                    tvPort3002Status.setText("Failed");
                    Log.i(TAG, "Check port 3002 onResponse > failed: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                tvPort3002Status.setText("Failed");
                Log.i(TAG, "Check port 3002 onFailure > " + t.getMessage());
            }
        });
        // Check port 3003
        ApiBuilder.shared().getCms2Gson().cmsHostInfo().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    tvPort3003Status.setText("Ok");
                } else {
                    tvPort3003Status.setText("Failed");
                    Log.i(TAG, "Check port 3003 onResponse > failed: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                tvPort3003Status.setText("Failed");
                Log.i(TAG, "Check port 3003 onFailure > " + t.getMessage());
            }
        });

        // lastPort and lastAddress come from ApiBuilder's shared state, so this row shows
        // whichever host was last recorded there; a port of 0 or below hides the row and sends no
        // request.
        int hostPort = ApiBuilder.shared().lastPort;
        if (hostPort > 0) {
            panelHostPort.setVisibility(View.VISIBLE);
            tvHostPortLabel.setText("Host port " + ApiBuilder.shared().lastAddress + ":" + hostPort + ":");

            // Check host port
            HostApi hostApi = ApiBuilder.shared().lastHost();
            // When lastHost() gives null, the row stays visible with its label but no request is
            // made, so its status keeps the layout text.
            if (hostApi != null) {
                hostApi.getHostInfo().enqueue(new Callback<HostInfo>() {
                    @Override
                    public void onResponse(Call<HostInfo> call, Response<HostInfo> response) {
                        if (response.isSuccessful()) {
                            tvPortHostStatus.setText("Ok");
                        } else {
                            tvPortHostStatus.setText("Failed");
                            // hostPort is effectively final, which lets both callbacks use it in
                            // their log lines.
                            Log.i(TAG, "Check host port: " + hostPort + " > onResponse > failed: " + response.message());
                        }
                    }

                    @Override
                    public void onFailure(Call<HostInfo> call, Throwable t) {
                        tvPortHostStatus.setText("Failed");
                        Log.i(TAG, "Check host port " + hostPort + " > onFailure > " + t.getMessage());
                    }
                });
            }
        } else {
            panelHostPort.setVisibility(View.GONE);
        }

        return builder.create();
    }

    /**
     * Called from the Cancel button while the dialog is shown, when getDialog() returns the dialog
     * built in onCreateDialog.
     */
    public void close() {
        getDialog().dismiss();
    }
}
