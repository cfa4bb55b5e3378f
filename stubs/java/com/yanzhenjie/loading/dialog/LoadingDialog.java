// Stand-in for the loading-dialog library (not served): a real dialog holding a spinner tinted
// with the first circle colour.
package com.yanzhenjie.loading.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ProgressBar;

public class LoadingDialog extends Dialog {
    private final ProgressBar progressBar;

    public LoadingDialog(Context context) {
        super(context);
        setCancelable(false);
        progressBar = new ProgressBar(context);
        setContentView(progressBar);
    }

    public void setCircleColors(int color1, int color2, int color3) {
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(color1));
    }
}
