package com.evrotro.hotels;

import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Fades the search header (city, dates and guests rows with their separators) out as the hotel
 * list scrolls up under it, and back in as it returns to the top. The search button stays. It does
 * nothing while the header may not be managed (during and after a search).
 */
public class ListViewListener implements AbsListView.OnScrollListener {

    private static final String TAG = "ListViewListener";
    private int headerHeight;
    private int densityDpi;
    private boolean canManageHeader = true;
    private Button searchButton;
    private LinearLayout row1;
    private LinearLayout row2;
    private LinearLayout row3;
    private FrameLayout separator1;
    private FrameLayout separator2;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!canManageHeader || headerHeight == 0 || row1 == null) return;
        int scrolled = headerHeight;
        if (firstVisibleItem == 0) {
            View first = view.getChildAt(0);
            scrolled = first == null ? 0 : -first.getTop();
        }
        float alpha = Math.max(0f, 1f - 2f * scrolled / headerHeight);
        for (View v : new View[]{row1, row2, row3, separator1, separator2}) {
            v.setAlpha(alpha);
            v.setVisibility(alpha == 0f ? View.INVISIBLE : View.VISIBLE);
        }
        searchButton.setVisibility(View.VISIBLE);
    }

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    public void setDensityDpi(int densityDpi) {
        this.densityDpi = densityDpi;
    }

    public void setCanManageHeader(boolean canManageHeader) {
        this.canManageHeader = canManageHeader;
    }

    public void setSearchButton(Button searchButton) {
        this.searchButton = searchButton;
    }

    public void setRow1(LinearLayout row1) {
        this.row1 = row1;
    }

    public void setRow2(LinearLayout row2) {
        this.row2 = row2;
    }

    public void setRow3(LinearLayout row3) {
        this.row3 = row3;
    }

    public void setSeparator1(FrameLayout separator1) {
        this.separator1 = separator1;
    }

    public void setSeparator2(FrameLayout separator2) {
        this.separator2 = separator2;
    }
}
