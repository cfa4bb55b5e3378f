/*
 * Linear layout that shows adapter data in child views already present in its layout, found
 * through a fixed array of ids, instead of creating new views. setAdapter registers one data set
 * observer. Each change or invalidation calls update, which fills the first min(count, ids) views
 * through the adapter and hides the rest.
 */
package com.welteno.support.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class ListAsLinearLayout extends LinearLayout {

  public ListAsLinearLayout(Context context) {
    super(context);
  }

  public ListAsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ListAsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public ListAsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  private int[] preCreateItemIds;
  private ListAdapter listAdapter;

  /**
   * Binds the adapter to child views whose ids are given in advance.
   */
  public void setAdapter(@NonNull int[] itemIds, @NonNull ListAdapter adapter) {
    // An empty id array returns early and leaves the current adapter and observer unchanged.
    if (itemIds.length <= 0) {
      return;
    }
    // clean up
    if (listAdapter != null && dataSetObserver != null) {
      listAdapter.unregisterDataSetObserver(dataSetObserver);
    }
    preCreateItemIds = itemIds;
    listAdapter = adapter;
    if (dataSetObserver == null) {
      dataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
          onInvalidated();
        }

        @Override
        public void onInvalidated() {
          update();
        }
      };
    }
    // observe the adapter
    listAdapter.registerDataSetObserver(dataSetObserver);
  }

  private void update() {
    int adapterCount = listAdapter.getCount();
    int itemCount = preCreateItemIds.length;
    // Example: with 3 ids and 5 items, three views are filled and items 3 and 4 are not shown.
    // With 3 ids and 1 item, the first view is filled and the other two are hidden.
    for (int i = 0; i < adapterCount || i < itemCount; i++) {
      if (i < adapterCount && i < itemCount) {
        int vid = preCreateItemIds[i];
        View view = findViewById(vid);
        view.setVisibility(VISIBLE);
        // The returned view is discarded, so the adapter's output appears only if it fills the
        // passed view in place.
        listAdapter.getView(i, view, this);
        continue;
      }
      if (i >= adapterCount) {
        int vid = preCreateItemIds[i];
        findViewById(vid).setVisibility(GONE);
        continue;
      }
    }
  }

  private DataSetObserver dataSetObserver;
}
