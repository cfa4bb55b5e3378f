/*
 * A swipeable row that, when its foreground is swiped fully away, dismisses the SVPPagerEvent
 * stored in its tag. Non-voice events are recorded by timestamp in
 * ConsumerActivity0Layout.dismissedEvents and announced with a local ACTIVITY_ON_EVENT_DISMISSED
 * broadcast. Voice events go to the registered DismissedEventListener instead. The swipe base
 * class calls doInitialViewsLocation to find the foreground and background children and set their
 * anchors, and calls onTranslateChange as the foreground moves.
 */
package com.welteno.pager.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.talletra.svp.SVPPagerEvent;
import com.welteno.pager.R;
import com.welteno.pager.activity.ConsumerActivity0Layout;
import com.welteno.pager.data.LocalSettings;
import com.xenione.libs.swipemaker.AbsCoordinatorLayout;
import com.xenione.libs.swipemaker.SwipeLayout;

public class DismissLayout extends AbsCoordinatorLayout {

    private SwipeLayout mForegroundView;
    private View mBackgroundView;
    private DismissLayout.DismissedEventListener dismissedListener;
    public void setOnDismissedListener(DismissedEventListener listener) {
        dismissedListener = listener;
    }

    public DismissLayout(Context context) {
        super(context);
    }

    public DismissLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DismissLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DismissLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onTranslateChange(float globalPercent, int index, float relativePercent) {
        ((TextView) mBackgroundView).setText("Dismiss");

        // globalPercent is 1 only at the end of a full swipe. By then the tag must hold an
        // SVPPagerEvent, since it is cast and used without a check.
        if (globalPercent == 1) {
            SVPPagerEvent event = (SVPPagerEvent) getTag();
            if (!event.isVoice()) {
                Log.i("CPLayout", "onTranslateChange: Pager Event : EVENT_DISMISSED");
                ConsumerActivity0Layout.dismissedEvents.add(event.getTimeStamp());
                Intent intent = new Intent("ACTIVITY_ON_EVENT_DISMISSED");
                LocalBroadcastManager.getInstance(mBackgroundView.getContext()).sendBroadcast(intent);
            } else {
                // Voice events are left to the listener. With none set, a full swipe on a voice
                // event changes nothing beyond the label.
                if (dismissedListener != null) {
                    dismissedListener.onDismissed(event);
                }
            }
        }
    }

    @Override
    public void doInitialViewsLocation() {
        mForegroundView = findViewById(R.id.foregroundView);
        mBackgroundView = findViewById(R.id.backgroundView);
        // With the no-claim setting at 1, both anchors are 0. Any other value uses the layout's
        // right and left edges.
        if (LocalSettings.getNoClaim(getContext()) == 1) {
            mForegroundView.anchor(0, 0);
        } else {
            mForegroundView.anchor(getRight(), getLeft());
        }
    }

    public interface DismissedEventListener {
        void onDismissed(SVPPagerEvent event);
    }
}
