/*
 * Shows a full-screen dialog holding one event image, which Picasso loads from event.IMG into the
 * ImageView after the dialog is built. setEvent has to be called before the dialog is shown,
 * because onCreateDialog reads the event.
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
import android.widget.ImageView;

import com.talletra.svp.SVPPagerEvent;
import com.welteno.pager.R;
import com.squareup.picasso.Picasso;

public class ImageEventDialog extends DialogFragment {
    private static final String TAG = ImageEventDialog.class.getSimpleName();

    SVPPagerEvent event;

    public ImageEventDialog() {
    }

    public void setEvent(SVPPagerEvent _event) {
        event = _event;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i(TAG, "onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialog);
        LayoutInflater inflater  = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.image_event_dialog, null);
        builder.setView(rootView);

        ImageView imgEventImage = rootView.findViewById(R.id.imgEventImage);
        // Picasso loads in the background and fills the view when the image arrives, so the dialog
        // can open before the image is ready.
        Picasso.get().load(event.IMG).into(imgEventImage);

        View btnClose = rootView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // With back and outside taps disabled, the close button is the way out of the dialog.
        builder.setCancelable(false);
        return builder.create();
    }

    public void close() {
        getDialog().dismiss();
    }
}
