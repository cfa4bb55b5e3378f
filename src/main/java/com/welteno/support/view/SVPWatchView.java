/*
 * Text view that shows the time elapsed since a start time, refreshed once per second while it is
 * attached to a window. A Timer drives the refresh, and each tick runs on the UI thread of the
 * Activity that is its context. Until start is called, and again after stop, the start time sits
 * one year ahead, so the text stays empty. Once the elapsed seconds exceed the threshold, the text
 * turns red; otherwise it is black.
 */
package com.welteno.support.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.welteno.support.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class SVPWatchView extends AppCompatTextView {

  public SVPWatchView(Context context) {
    super(context);
  }

  public SVPWatchView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SVPWatchView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  private long startTime;
  private long threshold;

  {
    startTime = System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 365;
    threshold = 1000L * 60 * 60 * 24 * 365;
  }

  public void threshold(long threshold) {
    this.threshold = threshold;
  }

  public void start(long startTime) {
    this.startTime = startTime;
  }

  public void stop() {
    this.startTime = System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 365;
  }

  private Timer timer;

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    timer = new Timer();
    timer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Elapsed time is counted in whole seconds, so start expects epoch milliseconds and
            // threshold is compared in seconds. For example, a start 90 000 ms ago with threshold
            // 60 gives 90, shown in red.
            long elapsed = (System.currentTimeMillis() - startTime) / 1000L;
            if (startTime < System.currentTimeMillis()) {
              if (elapsed > threshold) {
                setTextColor(Color.RED);
              } else {
                setTextColor(Color.BLACK);
              }
              setText(Utils.durationFormat(elapsed));
            } else {
              setText("");
            }
          }
        });
      }
    }, 0, 1000);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Cancelling on detach stops the ticks; the next attach creates a new Timer.
    timer.cancel();
  }

}
