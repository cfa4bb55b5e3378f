// Stand-in for the swipe library (not served): a view that the finger drags sideways between its
// anchors, settling on the nearest one when let go, and reporting each position to its listener.
package com.xenione.libs.swipemaker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.Arrays;

public class SwipeLayout extends FrameLayout {

    interface OnTranslateChangeListener {
        void onTranslateChange(float globalPercent, int index, float relativePercent);
    }

    private int[] anchors = {0, 0};
    private OnTranslateChangeListener listener;
    private float downX;
    private float downTranslation;
    private boolean dragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setOnTranslateChangeListener(OnTranslateChangeListener listener) {
        this.listener = listener;
    }

    /** The positions the view may rest at, in pixels from its parent's left edge. */
    public void anchor(int... positions) {
        anchors = positions.clone();
        Arrays.sort(anchors);
    }

    public void translateTo(float position) {
        float min = anchors[0];
        float max = anchors[anchors.length - 1];
        position = Math.max(min, Math.min(max, position));
        setTranslationX(position);
        if (listener == null || max <= min) return;
        int index = 0;
        while (index < anchors.length - 2 && position > anchors[index + 1]) index++;
        float span = anchors[index + 1] - anchors[index];
        listener.onTranslateChange((position - min) / (max - min), index,
                span <= 0 ? 0 : (position - anchors[index]) / span);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startDrag(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            dragging = Math.abs(event.getRawX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                getParent().requestDisallowInterceptTouchEvent(true);
                translateTo(downTranslation + event.getRawX() - downX);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                translateTo(nearestAnchor(getTranslationX()));
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void startDrag(MotionEvent event) {
        downX = event.getRawX();
        downTranslation = getTranslationX();
        dragging = false;
    }

    private int nearestAnchor(float position) {
        int best = anchors[0];
        for (int anchor : anchors) {
            if (Math.abs(anchor - position) < Math.abs(best - position)) best = anchor;
        }
        return best;
    }
}
