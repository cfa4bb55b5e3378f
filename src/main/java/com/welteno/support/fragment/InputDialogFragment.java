/*
 * Abstract, non-cancelable input dialog built from a layout with a title, key and password fields,
 * two buttons, a progress view, a status line and a localhost checkbox. onCreateView inflates the
 * layout and hands its view ids to the subclass's setup. The subclass then switches between a busy
 * state with updateViewLoading and an interactive state with updateViewMessage. The dialog hides
 * the soft keyboard and keeps the host screen on while resumed.
 */
package com.welteno.support.fragment;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welteno.support.R;

public abstract class InputDialogFragment extends AbstractDialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the window title; the layout's own title view is passed to setup
        // instead.
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * Asks the dialog window to keep the soft keyboard hidden; it does nothing if the dialog or
     * its window does not exist yet.
     */
    private void hideSoftKeyboard() {
        Dialog dialog = getDialog();
        if (null != dialog) {
            Window window = dialog.getWindow();
            if (null != window) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called again here so the mode is applied even if the call in onCreateView found no
        // dialog or window.
        hideSoftKeyboard();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        hideSoftKeyboard();
        View rootView = inflater.inflate(R.layout.fragment_input, container, false);
        // Runs on every view creation, giving the subclass the ids it needs to fill text and wire
        // buttons.
        setup(rootView, R.id.title, R.id.key, R.id.password, R.id.button1, R.id.button2);
        // Back press and outside taps cannot close the dialog, so only code can dismiss it.
        setCancelable(false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag goes on the host activity's window and is cleared in onPause, so it lasts only
        // while this dialog is resumed.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    /**
     * Configure the dialog views identified by the given ids
     *
     * @param rootView
     * @param titleId
     * @param key
     * @param password
     * @param button1
     * @param button2
     */
    protected abstract void setup(View rootView, int titleId, int key, int password, int button1, int button2);

    /**
     * Hide the textfields
     *
     * @param rootView
     */
    protected void hideInputs(final View rootView) {
        // GONE removes the fields from the layout, and makes the next updateViewMessage hide the
        // localhost checkbox, because that method checks the key field's visibility.
        rootView.findViewById(R.id.key).setVisibility(View.GONE);
        rootView.findViewById(R.id.password).setVisibility(View.GONE);
    }

    /**
     * Show the textfields
     *
     * @param rootView
     */
    protected void showInputs(final View rootView) {
        rootView.findViewById(R.id.key).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.password).setVisibility(View.VISIBLE);
    }
    
    /**
     * Busy state: fields are disabled, progress is shown and every action is hidden;
     * updateViewMessage undoes each of these.
     */
    protected void updateViewLoading(@NonNull final View rootView, final String loadingMsg) {
        rootView.findViewById(R.id.key).setEnabled(false);
        rootView.findViewById(R.id.password).setEnabled(false);

        rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);

        // Handle Optional Status Text
        if ((loadingMsg != null) && (loadingMsg.trim().length() > 0)) {
            // Reached only for a non-blank message, which is shown trimmed; a null or whitespace
            // message hides the status line.
            rootView.findViewById(R.id.status).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.status)).setText(loadingMsg.trim());
        }
        else {
            rootView.findViewById(R.id.status).setVisibility(View.GONE);
        }

        // Bottom buttons
        rootView.findViewById(R.id.button1).setVisibility(View.GONE);
        // Hiding both buttons and the checkbox leaves nothing to press while loading.
        rootView.findViewById(R.id.button2).setVisibility(View.GONE);
        rootView.findViewById(R.id.cbxLocalhost).setVisibility(View.GONE);
    }

    /**
     * Interactive state: fields are re-enabled and progress is hidden, and the status and buttons
     * come from the arguments, where null or blank text hides the matching view.
     */
    protected void updateViewMessage(@NonNull final View rootView, final String statusText, final String button1Text, final View.OnClickListener button1Listener, final String button2Text, final View.OnClickListener button2Listener) {
        rootView.findViewById(R.id.key).setEnabled(true);
        rootView.findViewById(R.id.password).setEnabled(true);

        rootView.findViewById(R.id.loading).setVisibility(View.GONE);

        // Handle Optional Status Text
        if ((statusText != null) && (statusText.trim().length() > 0)) {
            rootView.findViewById(R.id.status).setVisibility(View.VISIBLE);
            // Text containing both "<a" and "</a>" is parsed as HTML with clickable links, so
            // "Read <a>terms</a>" takes this path. Plain text resets the movement method so an
            // earlier link mode does not linger.
            if ((statusText.contains("<a") && statusText.contains("</a>"))) {
                // API 24 and later take the flag-taking fromHtml; older versions only have the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ((TextView) rootView.findViewById(R.id.status)).setText(Html.fromHtml(statusText.trim(), Html.FROM_HTML_MODE_LEGACY));
                }
                else {
                    ((TextView) rootView.findViewById(R.id.status)).setText(Html.fromHtml(statusText.trim()));
                }

                ((TextView) rootView.findViewById(R.id.status)).setMovementMethod(LinkMovementMethod.getInstance());
            }
            else {
                ((TextView) rootView.findViewById(R.id.status)).setMovementMethod(null);
                ((TextView) rootView.findViewById(R.id.status)).setText(statusText.trim());
            }
        }
        else {
            rootView.findViewById(R.id.status).setVisibility(View.GONE);
        }

        // Bottom buttons
        if ((button1Text != null) && (button1Text.trim().length() > 0)) {
            rootView.findViewById(R.id.button1).setVisibility(View.VISIBLE);
            ((Button) rootView.findViewById(R.id.button1)).setText(button1Text.trim());
            rootView.findViewById(R.id.button1).setOnClickListener(button1Listener);
            
            // Show Checkbox for LocalHost only if login button
            if (button1Text.trim().equals("Sign In") && (rootView.findViewById(R.id.key).getVisibility() == View.VISIBLE)) {
                // Reached only when the trimmed text equals exactly "Sign In" and the key field is
                // visible; " Sign In " matches, but "Sign in" does not.
                rootView.findViewById(R.id.cbxLocalhost).setVisibility(View.VISIBLE);
            }
            else {
                rootView.findViewById(R.id.cbxLocalhost).setVisibility(View.GONE);
            }
        }
        else {
            // Without a first button, the localhost checkbox is hidden too.
            rootView.findViewById(R.id.button1).setVisibility(View.GONE);
            rootView.findViewById(R.id.cbxLocalhost).setVisibility(View.GONE);
        }

        // The second button follows the same trim and blank rules, but has no checkbox.
        if ((button2Text != null) && (button2Text.trim().length() > 0)) {
            rootView.findViewById(R.id.button2).setVisibility(View.VISIBLE);
            ((Button) rootView.findViewById(R.id.button2)).setText(button2Text.trim());
            rootView.findViewById(R.id.button2).setOnClickListener(button2Listener);
        }
        else {
            rootView.findViewById(R.id.button2).setVisibility(View.GONE);
        }
    }

}
