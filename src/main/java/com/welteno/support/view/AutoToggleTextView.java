/*
 * Text view that cycles through an array of strings once per second while it is attached to a
 * window. A Timer posts each tick to the UI thread of its context, which must be an Activity
 * because the context is cast to one. selfUpdate then advances the index. A single string is shown
 * at once, and stop leaves the current text in place.
 */
package com.welteno.support.view;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.Timer;
import java.util.TimerTask;

public class AutoToggleTextView extends AppCompatTextView {

  private String[] texts;

  public AutoToggleTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AutoToggleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public AutoToggleTextView(Context context) {
    super(context);
  }

  public void startWithTexts(String[] texts) {
    this.texts = texts;
    if (this.texts != null && this.texts.length == 1) {
      setText(this.texts[0]);
    }
  }

  public void stop() {
    this.texts = null;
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
            selfUpdate();
          }
        });
      }
    }, 0, 1000);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    timer.cancel();
  }

  int i = 0;

  private void selfUpdate() {
    if (texts != null) {
      if (texts.length > 1) {
        // The index is incremented before use, so the first text shown is texts[1]; with three
        // texts the order is 1, 2, 0, 1. The modulo also brings back into range an index left past
        // the end by an earlier, longer array.
        i++;
        if (i >= texts.length) {
          i = i % texts.length;
        }
        setText(texts[i]);
      }
    }
  }
}
