/*
 * Shows a dialog that plays one audio URL, with a play icon, a play button and an elapsed-time
 * label. Building the dialog in onCreateDialog looks up the views and starts asynchronous
 * preparation right away, so the audio can load while the dialog is on screen. A tap sets
 * isPlaying, and playback begins once both the tap and onPrepared have happened, in either order.
 * A one-second Timer then refreshes the label from the player's position on the UI thread.
 * Completion or Cancel ends in close(), which releases the timer and player, dismisses the dialog
 * and notifies the listener.
 */
package com.welteno.pager.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welteno.pager.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioDialog extends DialogFragment {
    private static final String TAG = AudioDialog.class.getSimpleName();

    /**
     * Static, so it is shared by every AudioDialog: set true once onCreateDialog has built the
     * views and started preparation, and false again in close().
     */
    public static boolean isShowing = false;
    /**
     * Host callbacks: onTouched fires on every tap of the icon or the button before playback is
     * attempted, and onDismissed fires from close().
     */
    public interface DialogListener {
        void onTouched();
        void onDismissed();
    }

    /**
     * Read by prepareAudio during onCreateDialog, so setAudioURL has to be called before the
     * dialog is shown; an empty value shows a toast and leaves player null.
     */
    String audioURL = "";
    String message = "";
    MediaPlayer player = null;

    /**
     * Each startPlayer creates a new timer, and every stop path cancels it; currentDuration counts
     * its ticks, but the label is computed from the player's position instead.
     */
    Timer timer = null;
    int currentDuration = 0;

    ImageView imgPlayIcon;
    TextView tvDuration;
    Button btnPlay;

    /**
     * isPlaying records that the user asked to play and isReady that preparation finished;
     * startPlayer runs from whichever of playAudio or onPrepared finds both set.
     */
    boolean isPlaying = false;
    boolean isReady = false;

    private DialogListener dialogListener = null;

    public void setDialogListener(DialogListener listener) {
        dialogListener = listener;
    }
    public void setAudioURL(String url) {
        audioURL = url;
    }
    public void setMessage(String _message) {
        message = _message;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i(TAG, "onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater  = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.dialog_audio, null);
        builder.setView(rootView);
        if (!TextUtils.isEmpty(message)) {
            TextView tvMessage = rootView.findViewById(R.id.tvMessage);
            if (tvMessage != null) {
                tvMessage.setText(message);
            }
        }

        // Back and outside taps do not dismiss the dialog; Cancel and playback completion both end
        // in close(), which releases the player.
        builder.setCancelable(false);
        builder.setNegativeButton("Cancel", (dialog, which) -> close());

        imgPlayIcon = rootView.findViewById(R.id.imgPlayIcon);
        imgPlayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playAudio();
            }
        });

        tvDuration = rootView.findViewById(R.id.tvDuration);

        btnPlay = rootView.findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playAudio();
            }
        });

        // Must run after the three views are found: prepareAudio clears tvDuration, and its
        // IOException path calls onPlayFailed, which updates all three.
        prepareAudio();

        isShowing = true;
        return builder.create();
    }


    private void stopAudio() {
        if (player != null  && player.isPlaying()) {
            player.stop();
        }
        isPlaying = false;
        currentDuration = 0;
        imgPlayIcon.setImageResource(R.drawable.ic_baseline_volume_up_32);
        tvDuration.setVisibility(View.GONE);
        btnPlay.setVisibility(View.VISIBLE);
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Listeners are attached before prepareAsync so none of the prepared, completion or error
     * events can be missed; if setDataSource throws IOException, onPlayFailed resets the controls
     * instead.
     */
    private void prepareAudio() {
        if (TextUtils.isEmpty(audioURL)) {
            Toast.makeText(getContext(), "Audio URL is empty", Toast.LENGTH_SHORT).show();
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(audioURL);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    onPlayComplete();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Toast.makeText(getActivity(), "Failed to play audio. Error code: " + what, Toast.LENGTH_SHORT).show();
                    onPlayFailed();
                    // Returning false lets MediaPlayer also call the completion listener, which
                    // runs onPlayComplete and closes the dialog.
                    return false;
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    AudioDialog.this.onPrepared();
                }
            });
            tvDuration.setText("");
            player.prepareAsync();
        } catch (IOException e) {
            Log.i(TAG, "playAudio > IOException: " + e.getMessage());
            onPlayFailed();
            Toast.makeText(getActivity(), "File is not found: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Covers a tap that came before preparation finished: playAudio only set isPlaying, and
     * playback starts here.
     */
    private void onPrepared() {
        isReady = true;
        Log.i(TAG, "Audio is ready to play");
        if (isPlaying) {
            startPlayer();
        }
    }

    /**
     * Every tap notifies the listener even when nothing can start yet; until preparation finishes,
     * the request waits in isPlaying for onPrepared.
     */
    private void playAudio() {
        if (dialogListener != null) {
            dialogListener.onTouched();
        }
        isPlaying = true;
        if (isReady) {
            startPlayer();
        }
    }

    /**
     * player is null before prepareAudio creates it and after close() releases it. Otherwise any
     * running timer is replaced by a fresh one that ticks at once and then every 1000 ms.
     */
    private void startPlayer() {
        if (player == null) {
            return;
        }
        player.start();
        currentDuration = 0;
        if (timer != null) {
            timer.cancel();
        }
        tvDuration.setVisibility(View.VISIBLE);
        btnPlay.setVisibility(View.GONE);
        timer =new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                currentDuration++;
                updateDuration();
            }
        }, 0, 1000);
    }

    /**
     * Completion resets the controls and then closes the whole dialog, so a play that reaches the
     * end also ends the dialog.
     */
    private void onPlayComplete() {
        Log.i(TAG, "onPlayComplete playAudio > onCompletion");
        isPlaying = false;
        currentDuration = 0;
        imgPlayIcon.setImageResource(R.drawable.ic_baseline_volume_up_32);
        if (timer != null) {
            timer.cancel();
        }
        tvDuration.setVisibility(View.GONE);
        btnPlay.setVisibility(View.VISIBLE);
        close();
    }

    private void onPlayFailed() {
        isPlaying = false;
        currentDuration = 0;
        imgPlayIcon.setImageResource(R.drawable.ic_baseline_volume_up_32);
        tvDuration.setVisibility(View.GONE);
        btnPlay.setVisibility(View.VISIBLE);
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Runs on the Timer's background thread, so the label write is posted to the UI thread; when
     * the fragment is detached, getActivity() is null and the tick is dropped.
     */
    private void updateDuration() {
        if (player == null) {
            return;
        }
        Activity act = getActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The player may have been released and nulled since the tick posted this.
                    if (player != null) {
                        tvDuration.setText(formatSecond(player.getCurrentPosition() / 1000));
                    }
                }
            });
        }
    }

    /**
     * Nulling timer and player makes a repeated call, as from onDestroy, skip those steps; the
     * listener's onDismissed is still called each time.
     */
    private void close() {
        isShowing = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // Null once the dialog is gone, as when close() runs again from onDestroy.
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        if (dialogListener != null) {
            dialogListener.onDismissed();
        }
    }

    /**
     * A dialog destroyed without close(), for example with its activity, still goes through it, so
     * the timer stops, the player is released and isShowing is cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        close();
    }

    /**
     * Turns whole seconds into mm:ss: 7 gives 00:07, 42 gives 00:42, and 125 gives m = 2, s = 5,
     * so 02:05; minutes are not capped, so 3725 gives 62:05.
     */
    public String formatSecond(int secs) {
        if (secs < 10) return "00:0" + secs;
        if (secs < 60) return "00:" + secs;
        int m = secs / 60;
        int s = secs - m * 60;
        // Each ternary mixes an int with a String, so it yields an Object whose string form is
        // concatenated; for 754 that is 12 and 34, giving 12:34.
        return (m >= 10 ? m : ("0" + m)) + ":" + (s >= 10 ? s : ("0" + s));
    }
}
