/*
 * Shows one restaurant as a header with a photo and title over a two-page pager. onCreateView
 * reads the "foursquare" Restaurant, "titleColor" and "appId" arguments and fills the header. It
 * then sets an adapter that creates the info page and the tips page only when the pager asks for
 * them. Both pages get this fragment as their scroll listener, so their list scrolling comes back
 * to onScroll, which moves the header. The header is kept as a field for onScroll; it stays null
 * until onCreateView runs.
 */
package com.beldario.cityguides.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.objects.Restaurant;
import com.evrotro.hotels.views.OnMyScrollListener;
import com.squareup.picasso.Picasso;

/**
 * Detail of one restaurant (argument "foursquare"): header photo and name over two tabs, the
 * MoreInfoFragment (phone, address, site, menu, map) and the TipsFragment (reviews); the header
 * follows the tips list as it scrolls.
 */
public class FourSqFragment extends Fragment implements OnMyScrollListener {

    private static final String TAG = "FourSqFragment";
    private String dbFileName;
    private View header;

    public void setDbFileName(String dbFileName) {
        this.dbFileName = dbFileName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        // restaurant and titleColor are final because the anonymous adapter below captures them
        // and builds each page's arguments from them.
        final Restaurant restaurant = (Restaurant) args.getSerializable("foursquare");
        final int titleColor = args.getInt("titleColor");
        Log.d(TAG, "onCreateView " + restaurant.getServerId() + " db " + dbFileName);
        View view = inflater.inflate(R.layout.four_sq_fragment, container, false);
        header = view.findViewById(R.id.four_sq_header);
        ((TextView) view.findViewById(R.id.four_sq_title)).setText(restaurant.getName());
        // The photo path is made from the appId argument and the restaurant's server id; if
        // loading fails, the error drawable is shown instead.
        Picasso.with(getContext())
                .load("http://images.example/files/imgfor/" + args.getString("appId") + "/" + restaurant.getServerId() + ".jpg")
                .error(R.drawable.ic_photo_white_80dp)
                .into((ImageView) view.findViewById(R.id.four_sq_iv));
        TabLayout tabs = (TabLayout) view.findViewById(R.id.four_sq_tabs);
        tabs.setBackgroundColor(titleColor);
        ViewPager pager = (ViewPager) view.findViewById(R.id.four_sq_pager);
        // The pages are nested inside this fragment, so they go through the child fragment manager
        // rather than the activity's manager.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle pageArgs = new Bundle();
                pageArgs.putInt("titleColor", titleColor);
                // Position 0 gets the whole Restaurant for MoreInfoFragment. Any other position,
                // which can only be 1 because getCount is 2, gets just the server id for
                // TipsFragment. Both pages get the title colour.
                if (position == 0) {
                    pageArgs.putSerializable("restaurant", restaurant);
                    MoreInfoFragment moreInfo = new MoreInfoFragment();
                    moreInfo.setArguments(pageArgs);
                    moreInfo.setOnMyScrollListener(FourSqFragment.this);
                    return moreInfo;
                }
                pageArgs.putString("serverId", restaurant.getServerId());
                TipsFragment tips = new TipsFragment();
                tips.setArguments(pageArgs);
                tips.setOnMyScrollListener(FourSqFragment.this);
                return tips;
            }

            @Override
            public int getCount() {
                // This count must agree with the two branches of getItem and getPageTitle.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.four_sq_info : R.string.four_sq_tips);
            }
        });
        // The tabs take their labels from getPageTitle and follow the pager's page.
        tabs.setupWithViewPager(pager);
        return view;
    }

    @Override
    public void onHeaderClick() {
        // Header taps are only logged.
        Log.d(TAG, "onHeaderClick");
    }

    /**
     * Moves the header up with the list's placeholder row, keeping the tabs in view.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int extra) {
        // Returns before onCreateView has set the header, and when the list has no rows yet,
        // because getChildAt(0) would be null then.
        if (header == null || view.getChildCount() == 0) {
            return;
        }
        // limit is the photo's height, the furthest the header may move up. For example, with a
        // 300 px photo, a first row at top -120 moves the header by -120. A top of -400 is clamped
        // to -300. Once row 0 has scrolled away, the header stays at -300.
        int limit = header.findViewById(R.id.four_sq_iv).getHeight();
        int top = firstVisibleItem == 0 ? view.getChildAt(0).getTop() : -limit;
        header.setTranslationY(Math.max(top, -limit));
    }
}
