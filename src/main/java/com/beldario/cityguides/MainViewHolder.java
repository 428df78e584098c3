package com.beldario.cityguides;

import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views of the main screen: the menu container, the pull-to-refresh layout and the two
 * attraction sections that MainMenuHelper builds (either may be null).
 */
public class MainViewHolder {
    private static final String TAG = "MainViewHolder";
    public final LinearLayout mainMenuContainer;
    public final SwipeRefreshLayout refreshLayout;
    public MenuSectionView menuAttractionsView;
    public MenuSectionView newMenuAttrView;

    public MainViewHolder(LinearLayout mainMenuContainer, SwipeRefreshLayout refreshLayout,
                          CoordinatorLayout coordinatorLayout) {
        this.mainMenuContainer = mainMenuContainer;
        this.refreshLayout = refreshLayout;
    }

    /** One main-menu section: its title and its horizontal list. */
    public static class MenuSectionView {
        public final View root;
        public final TextView titleTv;
        public final RecyclerView recyclerView;
        public final String title;

        public MenuSectionView(View root, String title) {
            this.root = root;
            this.title = title;
            titleTv = (TextView) root.findViewById(R.id.menu_recycler_title);
            recyclerView = (RecyclerView) root.findViewById(R.id.menu_recycler_list);
            titleTv.setText(title);
        }
    }
}
