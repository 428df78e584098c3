/*
 * Shows a hotel's photos as a swipeable pager, with a "current/total" counter in the toolbar text.
 * The launching intent supplies the photo count, the hotel id and the page to open. onCreate reads
 * these before it builds the pager, because the adapter's page count and image URLs come from the
 * same fields. Each page is a PicFragment given an image URL built from the hotel id and the page
 * position, and each page change rewrites the counter.
 */
package com.evrotro.hotels.activities;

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

import com.evrotro.hotels.R;
import com.evrotro.hotels.fragments.PicFragment;

public class GalleryActivity extends AppCompatActivity {
	static final String TAG = "MapGalleryActivity";
	private TextView textView;

	private long hotelLookId;
	private int selectedPosition;
	private int photoCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.gallery_activity_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
			actionbar.setTitle("");
			actionbar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
		}
		// Missing extras fall back to 0, so without "photoCount" the pager has no pages and the
		// counter reads "1/0".
		photoCount = getIntent().getIntExtra("photoCount", 0);
		hotelLookId = getIntent().getLongExtra("hotelLookId", 0);
		selectedPosition = getIntent().getIntExtra("selectedPosition", 0);
		textView = (TextView) findViewById(R.id.gallery_activity_text);
		// Starts the counter at the first page; when selectedPosition is not 0, the jump in
		// initPager replaces it through onPageSelected.
		setNewText(0);
		initPager();
	}

	private void initPager() {
		ViewPager pager = (ViewPager) findViewById(R.id.map_gallery_activity_pager);
		PagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		// The listener is added before setCurrentItem below, so the jump to the requested page
		// also updates the counter.
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				setNewText(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		pager.setCurrentItem(selectedPosition);
	}

	private void setNewText(int position) {
		// Positions are zero-based while the counter is one-based: position 2 of 7 photos shows
		// "3/7".
		String text = (position + 1) + "/" + photoCount;
		textView.setText(text);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow closes the gallery and returns to the screen that opened it.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Bundle bundle = new Bundle();
			// The photo index is the page position itself, so page 0 of hotel 42 loads
			// ".../crop/h42_0/600/390.auto".
			String urlBase = "https://photo.hotellook.com/image_v2/crop/h" + hotelLookId + "_" + position;
			String urlSuffix = "/600/390.auto";
			bundle.putString("pic_url", urlBase + urlSuffix);

			PicFragment picFragment = new PicFragment();
			picFragment.setArguments(bundle);
			return picFragment;
		}

		@Override
		public int getCount() {
			// The page count is exactly the count passed in the intent; the adapter never checks
			// how many photos exist.
			return photoCount;
		}
	}
}
