package com.evrotro.hotels.views;

import android.widget.AbsListView;

/**
 * Receives the scrolling of a detail page's list, so the detail can move its header, and taps on
 * that header.
 */
public interface OnMyScrollListener {

    void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int extra);

    void onHeaderClick();
}
