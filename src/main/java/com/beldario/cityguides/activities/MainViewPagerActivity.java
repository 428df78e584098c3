/*
 * Shows a swipeable header gallery on top of the drawer screen and ties it to scrolling. onCreate
 * parses picture records from the "mainPics" preference and hands them to a
 * FragmentStatePagerAdapter, which builds one MainPicFragment per picture; it also draws one
 * indicator dot per picture. A scroll listener moves the gallery at half speed. Past a threshold,
 * it switches the title from the overlay text to an opaque toolbar using the inherited
 * changeToolbarAlpha, setToolbarTitle and setStatusBarBgVisibility. mainPics and dotsArray have
 * the same length, so a page position doubles as a dot index.
 */
package com.beldario.cityguides.activities;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.beldario.cityguides.R;
import com.beldario.cityguides.fragments.MainPicFragment;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.objects.MainPic;

public class MainViewPagerActivity extends MainDesignActivity implements ViewPager.OnPageChangeListener {
    private static final String LOG_TAG = "MainViewPagerActivity";

    private ImageView[] dotsArray = null;
    private TextView titleTv = null;
    private FrameLayout pagerContainer = null;
    private String appName = "";
    /**
     * Latest vertical scroll offset in pixels, updated on every scroll change.
     */
    protected int myScrollY = 0;

    private MainPic[] mainPics = null;
    /**
     * Each page gets the picture URL, author, license, link and the status bar height as
     * arguments. getCount is 0 while mainPics is null, which leaves the pager empty. Returning
     * null from saveState means the pager keeps no fragment state across recreation, so pages are
     * rebuilt from their arguments.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new MainPicFragment();
            String url = mainPics[position].getDomain();
            Bundle args = new Bundle();
            args.putString("url", url);
            args.putString("owner", mainPics[position].getAuthor());
            args.putString("license", mainPics[position].getLicense());
            args.putString("original", mainPics[position].getCom_link());
            args.putInt("statusBarHeight", getStatusBarHeight());
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            int count = 0;
            if (mainPics != null) {
                count = mainPics.length;
            }

            return count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mainPics is loaded before the adapter and the dots are created, because both size
        // themselves from it.
        getPics();

        titleTv = (TextView) findViewById(R.id.activity_main_pager_tv);
        ViewPager pager = (ViewPager) findViewById(R.id.activity_main_pager);
        pager.setOnPageChangeListener(this);
        pagerContainer = (FrameLayout) findViewById(R.id.activity_main_pager_container);
        pager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        appName = getAppName();
        titleTv.setText(appName);
        addDots();

        NestedScrollView nsv = (NestedScrollView) findViewById(R.id.activity_main_scrollview);
        if (nsv != null) {
            nsv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView nestedScrollView, int x, int scrollY, int oldX, int oldY) {
                    // Keeps the offset for subclasses before updating the toolbar.
                    myScrollY = scrollY;
                    configureToolbarByScroll(scrollY);
                }
            });
        }
    }

    /**
     * An empty preference leaves mainPics null, and a parse failure resets it to null; either way
     * the gallery has no pages.
     */
    private void getPics() {
        String jpgs = myPreferencesManager.loadStringPreferences("mainPics");
        if (!jpgs.isEmpty()) {
            try {
                Gson gson = new GsonBuilder().create();
                MainPic[] myTypes = gson.fromJson(jpgs, new TypeToken<MainPic[]>() {}.getType());
                mainPics = myTypes;
            } catch (Exception e) {
                mainPics = null;
            }
        }
    }

    /**
     * Any positive offset moves the gallery down by half of it (a 200 px scroll moves it 100 px),
     * which gives a slower parallax. Once the normalized alpha passes 125, the title moves into an
     * opaque toolbar with its status-bar strip; otherwise it returns to the overlay text. At
     * offset 0 the gallery resets and the toolbar goes clear.
     */
    protected void configureToolbarByScroll(int scrollY) {
        if (pagerContainer != null) {
            if (scrollY > 0) {
                pagerContainer.setTranslationY(scrollY * 0.5F);
                if (getNormalizeAlpha(scrollY) > 125) {
                    titleTv.setText("");
                    changeToolbarAlpha(0xff);
                    setToolbarTitle(appName);
                    setStatusBarBgVisibility(View.VISIBLE);
                } else {
                    titleTv.setText(appName);
                    changeToolbarAlpha(0x00);
                    setToolbarTitle("");
                    setStatusBarBgVisibility(View.GONE);
                }
            } else {
                pagerContainer.setTranslationY(0);
                changeToolbarAlpha(0x00);
            }
        }
    }

    private String getAppName() {
        return myPreferencesManager.loadStringPreferences("region_bind_activity_name_" + appId);
    }

    /**
     * Adds one non-selected dot per picture with 4 dp side margins, then enlarges the first dot as
     * the selected one.
     */
    private void addDots() {
        LinearLayout dotsContainer = (LinearLayout) findViewById(R.id.activity_main_pager_dots);
        int n = 0;
        if (mainPics != null) {
            n = mainPics.length;
        }

        dotsArray = new ImageView[n];

        for (int i = 0; i < n; i++) {
            dotsArray[i] = new ImageView(this);
            dotsArray[i].setImageDrawable(getResources().getDrawable(R.drawable.dot_non_selected));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            Helper helper = new Helper(this);
            int dp = (int) helper.dipToPixel(4);
            params.setMargins(dp, 0, dp, 0);

            if (dotsContainer != null) {
                dotsContainer.addView(dotsArray[i], params);
            }
        }

        if (dotsArray.length != 0) {
            setDotAnimation(dotsArray[0]);
        }
    }

    /**
     * Converts pixels to dp by dividing by densityDpi/160, then multiplies by 1.7 and caps the
     * result at 0xff above 150 dp. For example, at 480 dpi a 300 px scroll gives 100 dp, then 170,
     * which is past the 125 threshold; the threshold is crossed near 74 dp.
     */
    private int getNormalizeAlpha(int scrollY) {
        float alpha = scrollY / (getResources().getDisplayMetrics().densityDpi / 160f);
        int result;

        if (alpha > 150) {
            result = 0xff;
        } else {
            result = (int) (alpha * 1.7);
        }

        return result;
    }

    /**
     * Clears every dot's animation, then enlarges the dot at the selected position.
     */
    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < dotsArray.length; i++) {
            dotsArray[i].clearAnimation();
        }

        setDotAnimation(dotsArray[position]);
    }

    /**
     * Scales the view from 1 to 1.5 times about its center over 300 ms; fillAfter keeps it
     * enlarged after the animation ends.
     */
    private void setDotAnimation(View view) {
        ScaleAnimation anim = new ScaleAnimation(1f, 1.5f, 1f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setFillAfter(true);
        anim.setDuration(300);
        view.startAnimation(anim);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
