/*
 * Plays a received voice recording described by a DingFile, titled with its sender, and reports it
 * as attended once it has been heard to the end. Each tap of the icon or the button toggles
 * playback. Starting builds a new MediaPlayer and prepares it asynchronously, then onPrepared
 * starts playback and a one-second timer that refreshes the elapsed time on the UI thread; a
 * second tap stops. On completion, a pending file is sent to the CMS API as attended by pagerName,
 * and a successful answer tells the listener and closes the dialog. The file and the pager name
 * survive recreation through the saved instance state.
 */
package com.welteno.pager.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welteno.pager.R;
import com.welteno.pager.data.LocalSettings;
import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.pager.retrofit.VoiceStatusRequestBody;
import com.welteno.pager.retrofit.entity.DingFile;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecordingAudioDialog extends DialogFragment {
    private static final String TAG = RecordingAudioDialog.class.getSimpleName();

    /**
     * Implemented by the host to learn that the file was accepted as attended; it is called only
     * after a successful status update.
     */
    public interface ListenedEventListener {
        void onListened();
    }

    /**
     * file must be set, or restored in onCreate, before onCreateDialog reads file.FROM; pagerName
     * becomes ATTENDED_BY in the status update.
     */
    DingFile file = null;
    MediaPlayer player = null;
    String pagerName = "";

    Timer timer = null;
    int currentDuration = 0;

    ImageView imgPlayIcon;
    TextView tvDuration;
    Button btnPlay;

    /**
     * True from the tap that starts a play, through loading, until stop, completion or failure;
     * playAudio uses it to choose between starting and stopping.
     */
    boolean isPlaying = false;

    private ListenedEventListener listenedEventListener;

    public void setListenedEventListener(ListenedEventListener listener) {
        listenedEventListener = listener;
    }

    public void setPagerName(String pager) {
        pagerName = pager;
    }

    public void setFile(DingFile _file) {
        file = _file;
    }

    /**
     * A dialog that the system creates again, after the screen has turned, takes back the file
     * and pager name saved in onSaveInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // onCreate runs before onCreateDialog, so the restored file is in place when the title
            // is built.
            file = DingFile.from(savedInstanceState.getString("file"));
            pagerName = savedInstanceState.getString("pagerName");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The file is stored as JSON from the shared Gson instance and read back by DingFile.from
        // in onCreate.
        outState.putString("file", ApiBuilder.shared().getGsonCore().toJson(file));
        outState.putString("pagerName", pagerName);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i(TAG, "onCreateDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater  = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.dialog_recording_audio, null);
        builder.setView(rootView);

        String fromPager = file.FROM;
        builder.setTitle("From: " + fromPager);
        // Back and outside taps do not dismiss the dialog; it ends through Cancel or after a
        // successful attended update, both through close().
        builder.setCancelable(false);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                close();
            }
        });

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

        return builder.create();
    }

    /**
     * Called by the second tap: it resets the controls to idle and cancels the timer, and the
     * player is kept until the next play or close() releases it.
     */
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

    private void playAudio() {
        if (isPlaying) {
            stopAudio();
            return;
        }
        // A player left from an earlier play, stopped or failed, is released first.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            // The controls switch to the playing state before setDataSource, so an IOException
            // goes through onPlayFailed and switches them back.
            isPlaying = true;
            imgPlayIcon.setImageResource(R.drawable.ic_baseline_stop_48);
            tvDuration.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.GONE);
            player.setDataSource(file.URL);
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
                    // Returning true keeps MediaPlayer from also calling the completion listener,
                    // so a failed file is not marked as attended.
                    return true;
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Playback starts as soon as preparation finishes, with no further tap needed,
                    // unless a tap during "Loading..." has stopped it.
                    if (isPlaying) {
                        startPlayer();
                    }
                }
            });
            // Loading... stays until the timer's first tick, which fires as soon as onPrepared
            // starts the player, and replaces it with the position.
            tvDuration.setText("Loading...");
            player.prepareAsync();
        } catch (IOException e) {
            Log.i(TAG, "playAudio > IOException: " + e.getMessage());
            onPlayFailed();
            Toast.makeText(getActivity(), "File is not found: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets the tick count and replaces any old timer; the first tick fires at once and then
     * every 1000 ms. The views were already shown and hidden in playAudio.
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
     * Only a play that reaches the end leads to markAsAttended; stopping or failing does not.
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
        markAsAttended();
    }

    /**
     * Resets the controls like a stop but leaves the player for the next playAudio or close() to
     * release.
     */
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
     * Runs on the Timer thread and hands the label write to the UI thread; when the fragment is
     * detached, getActivity() is null and the tick is skipped.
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
                        // Shows the player's own position, not currentDuration: a position of
                        // 83500 ms becomes 83 seconds and then 01:23.
                        tvDuration.setText(formatSecond(player.getCurrentPosition() / 1000));
                    }
                }
            });
        }
    }

    /**
     * Returns without a request when file.isPending() is false, so a file not pending is only
     * played.
     */
    private void markAsAttended() {
        if (!file.isPending()) {
            return;
        }
        VoiceStatusRequestBody body = new VoiceStatusRequestBody();
        body.FILE_ID = file.ID;
        // DS_ID is the server id read from LocalSettings through the current activity.
        body.DS_ID = LocalSettings.getServerId(getActivity());
        body.ATTENDED_BY = pagerName;

        // The update goes through the CMS client. Only a 2xx answer marks the local file as
        // attended and closes the dialog; an error status or a network failure is only logged and
        // leaves the dialog open for another play.
        ApiBuilder.shared().getCmsGson().updateVoiceStatus(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.i(TAG, "markAsAttended > onResponse success");
                    file.ATTENDED = 1;
                    onMarkedAsAttendedSuccess();
                } else {
                    Log.i(TAG, "markAsAttended > onResponse > failed: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.i(TAG, "markAsAttended > onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * Nulling timer and player lets a later call, such as from onDestroy, skip them; unlike
     * stopAudio, it leaves isPlaying and the controls as they are.
     */
    private void close() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // Null once the dialog is gone, as when Cancel closed it before the attended answer came,
        // or when close() runs again from onDestroy.
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    /**
     * A dialog destroyed without close(), for example with its activity, still goes through it, so
     * the timer stops and the player is released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        close();
    }

    /**
     * The listener is told before close(), so the host hears of the attended file before the
     * dialog goes away.
     */
    public void onMarkedAsAttendedSuccess() {
        if (listenedEventListener != null) {
            listenedEventListener.onListened();
        }
        close();
    }

    /**
     * Formats whole seconds as mm:ss: 9 gives 00:09, 59 gives 00:59, and 600 gives m = 10, s = 0,
     * so 10:00.
     */
    public String formatSecond(int secs) {
        if (secs < 10) return "00:0" + secs;
        if (secs < 60) return "00:" + secs;
        int m = secs / 60;
        int s = secs - m * 60;
        return (m >= 10 ? m : ("0" + m)) + ":" + (s >= 10 ? s : ("0" + s));
    }
}
