/*
 * Full-screen gallery that pages through the pictures passed in the pics extra, one PicFragment
 * per page, with a position counter such as 3/5. onCreate copies the extra into a Pic array that
 * both the counter and the pager adapter read, so the array must be filled before either of them
 * runs.
 */
package com.beldario.cityguides.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.fragments.PicFragment;
import com.beldario.cityguides.objects.Pic;

import java.io.Serializable;
import java.util.Arrays;

public class GalleryActivity extends AppCompatActivity {

    static final String TAG = "GalleryActivity";
    TextView textView;
    /**
     * Filled once in onCreate; its length is the page count and the counter's total.
     */
    Pic[] pics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.gallery_activity_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle("");
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        // The extra must be an array whose elements are all Pic: Arrays.copyOf into Pic[] throws
        // if any element is not one, and a null extra fails when its length is read.
        Serializable serializable = getIntent().getSerializableExtra("pics");

        pics = Arrays.copyOf((Object[]) serializable, ((Object[]) serializable).length,
                Pic[].class);

        textView = (TextView) findViewById(R.id.gallery_activity_text);

        // Sets the counter for the first page here, since selecting the already current page 0
        // below does not call onPageSelected.
        setNewText(0);
        initPager();
    }

    private void initPager(){
        ViewPager viewPager = (ViewPager) findViewById(R.id.map_gallery_activity_pager);
        PagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setNewText(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setCurrentItem(0);

    }

    /**
     * The counter is one-based: position 2 of five pictures shows 3/5.
     */
    private void setNewText(int position){
        String text = (position + 1) + "/" + pics.length;
        textView.setText(text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // Home finishes the activity and returns false.
            case android.R.id.home:{
                finish();
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * FragmentStatePagerAdapter keeps only nearby pages' fragments and saves the state of the
     * others, so getItem builds a page's fragment afresh from pics whenever it is needed.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the picture's URL, owner, licence and original link as string
            // arguments under these keys.
            Bundle bundle = new Bundle();

            String url = pics[position].getUrl();
            String owner = pics[position].getOwner();
            String license = pics[position].getLicence();
            String original = pics[position].getOriginPic();
            bundle.putString("pic_url", url);
            bundle.putString("owner", owner);
            bundle.putString("license", license);
            bundle.putString("original", original);
            PicFragment picFragment = new PicFragment();
            picFragment.setArguments(bundle);

            return picFragment;
        }

        @Override
        public int getCount() {
            return pics.length;
        }
    }

}
