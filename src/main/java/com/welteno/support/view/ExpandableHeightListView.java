/*
 * List view that, when expanded, measures itself at the total height of its rows instead of the
 * height offered by its parent. Because the flag is read only in onMeasure, a change to it takes
 * effect on the next measure pass.
 */
package com.welteno.support.view;

import android.content.Context;
import android.support.v7.widget.ListViewCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ExpandableHeightListView extends ListViewCompat {

  public ExpandableHeightListView(Context context) {
    super(context);
  }

  public ExpandableHeightListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ExpandableHeightListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  boolean expanded = false;

  public boolean isExpanded() {
    return expanded;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (isExpanded()) {
      // MEASURED_SIZE_MASK with AT_MOST gives the largest possible height bound, so every row is
      // measured. The resulting height is then written into the layout params.
      int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
      super.onMeasure(widthMeasureSpec, expandSpec);
      ViewGroup.LayoutParams layoutParams = getLayoutParams();
      layoutParams.height = getMeasuredHeight();
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }
}
