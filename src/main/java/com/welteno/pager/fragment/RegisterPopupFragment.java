/*
 * Runs a registration dialog that reads a key and password, starts a RegisterApiRunner whose hooks
 * act on this view, and closes itself once registration succeeds. The view switches between two
 * modes. updateViewLoading disables the key field, shows the spinner and hides both buttons, while
 * updateViewMessage re-enables the key field and shows a status and up to two buttons. Each
 * REGISTER tap goes through refreshConfiguration, errors bring REGISTER back with the message, and
 * templates are picked in a separate AlertDialog.
 */
package com.welteno.pager.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welteno.pager.R;
import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.pager.retrofit.CmsApi;
import com.welteno.pager.retrofit.entity.Template;
import com.welteno.support.Utils;

import java.util.List;

public class RegisterPopupFragment extends AutoDialogFragment {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog is null when the fragment is shown as an embedded view rather than as a
        // dialog, so the window setup is guarded.
        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }
        final View view = inflater.inflate(R.layout.fragment_register, container, false);
        // Initial screen: no status, first button hidden and REGISTER in the second slot, while
        // later errors place REGISTER in the first.
        updateViewMessage(view, null, null, null, "REGISTER", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshConfiguration();
            }
        });
        return view;
    }

    /**
     * Hiding both buttons and disabling the key field keeps a second request from starting while
     * one is running; a null or blank status hides the status line.
     */
    private void updateViewLoading(@NonNull View view, String status) {
        view.findViewById(R.id.key).setEnabled(false);
        view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        if (status != null && status.trim().length() > 0) {
            view.findViewById(R.id.status).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.status)).setText(status.trim());
        } else {
            view.findViewById(R.id.status).setVisibility(View.GONE);
        }
        view.findViewById(R.id.button1).setVisibility(View.GONE);
        view.findViewById(R.id.button2).setVisibility(View.GONE);
    }

    /**
     * Each button is shown only with non-blank text, and a hidden button keeps whatever listener
     * it had before.
     */
    protected void updateViewMessage(@NonNull View view, String status, String button1, View.OnClickListener button1Listener, String button2, View.OnClickListener button2Listener) {
        view.findViewById(R.id.key).setEnabled(true);
        view.findViewById(R.id.loading).setVisibility(View.GONE);
        if (status != null && status.trim().length() > 0) {
            view.findViewById(R.id.status).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.status)).setText(status.trim());
        } else {
            view.findViewById(R.id.status).setVisibility(View.GONE);
        }
        if (button1 != null && button1.trim().length() > 0) {
            view.findViewById(R.id.button1).setVisibility(View.VISIBLE);
            ((Button) view.findViewById(R.id.button1)).setText(button1.trim());
            view.findViewById(R.id.button1).setOnClickListener(button1Listener);
        } else {
            view.findViewById(R.id.button1).setVisibility(View.GONE);
        }
        if (button2 != null && button2.trim().length() > 0) {
            view.findViewById(R.id.button2).setVisibility(View.VISIBLE);
            ((Button) view.findViewById(R.id.button2)).setText(button2.trim());
            view.findViewById(R.id.button2).setOnClickListener(button2Listener);
        } else {
            view.findViewById(R.id.button2).setVisibility(View.GONE);
        }
    }

    CmsApi getCloud() {
        return ApiBuilder.shared().getCmsGson();
    }

    /**
     * Does nothing without a view, since every input is read from it.
     */
    public void refreshConfiguration() {
        if (getView() == null) {
            return;
        }
        updateViewLoading(getView(), "Refreshing..");
        getCloud();

        // Key and password are passed as typed, untrimmed and even when empty.
        final String key = ((EditText) getView().findViewById(R.id.key)).getText().toString();
        final String password = ((EditText) getView().findViewById(R.id.password)).getText().toString();
        // The registration MAC comes from the device, not from the key, and is captured here for
        // the hooks below.
        final String mac = Utils.getDeviceMacAddress(getActivity());
        new RegisterApiRunner() {
            @Override
            public void onError(String message) {
                if (getView() != null) {
                    updateViewMessage(getView(), message, "REGISTER", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refreshConfiguration();
                        }
                    }, null, null);
                }
            }

            @Override
            public void onListSelection(final String key, final List<Template> list) {
                // The reply can arrive after the fragment detaches, and the picker needs the
                // activity.
                if (getActivity() == null) {
                    return;
                }
                // With an empty list, OK registers with template id 0.
                if (list.isEmpty()) {
                    updateViewMessage(getView(), "No Templates", "OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Loading again, so a second tap cannot send a second registration.
                            updateViewLoading(getView(), null);
                            onSelected(key, mac, 0);
                        }
                    }, null, null);
                    return;
                }
                CharSequence[] items = new CharSequence[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    // Items keep the list's order, so the picker's index maps straight back into
                    // list.
                    items[i] = "- " + list.get(i).NAME;
                }
                // The picker opens over the still-loading view, and tapping an item registers with
                // that template's ID.
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("Select a Template")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Template template = list.get(which);
                                onSelected(key, mac, template.ID);
                            }
                        })
                        // Closing the picker without a choice brings REGISTER back.
                        .setOnCancelListener(picker -> onError(null))
                        .create();
                dialog.show();
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                dismiss();
            }
        }.run(key, password);
    }
}
