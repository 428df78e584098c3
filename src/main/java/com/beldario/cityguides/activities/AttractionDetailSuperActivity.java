/*
 * Shows one swipeable page per attraction row. onCreate reads the map_id, id and server_id extras,
 * asks the subclass's getAllMarkers for rows, sorts them with MapHelper against the current
 * location, and opens the pager at the requested row. The adapter, the title updates and the
 * downloads all index the shared sortedData array. Each page the adapter instantiates is
 * registered by position and starts a MyTaskGet on its more_info_url. loadMyView later passes
 * parsed JSON to the fragment registered at a given position.
 */
package com.beldario.cityguides.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.beldario.cityguides.R;
import com.beldario.cityguides.fragments.AttractionFragment;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.MyTaskGet;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.helper.SubActivity;
import com.beldario.cityguides.helper.TipLeftRightActivity;
import com.beldario.cityguides.interfaces.OnEventSend;
import com.beldario.cityguides.interfaces.OnNoSignIn;
import com.beldario.cityguides.map_module.MapHelper;
import com.beldario.cityguides.map_module.MarkersSorted;
import com.beldario.cityguides.map_module.MyLocationManager;
import com.beldario.cityguides.objects.Attraction;
import com.beldario.cityguides.utils.ColorsManager;
import com.beldario.cityguides.views.SignInSnackBar;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Страница с подробной информацией о достопримечательности
 */
public abstract class AttractionDetailSuperActivity extends SubActivity
        implements OnEventSend, OnNoSignIn, ViewPager.OnPageChangeListener {

    final String LOG_TAG = "AttrDetailSuperActivity";
    /**
     * Maps pager position to live fragment. It is filled in instantiateItem and cleared in
     * destroyItem, so it only holds pages the adapter currently keeps.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    ViewPager mPager;
    public String mapId = "";
    public String serverId = "";
    public int itemId = 0;
    /**
     * Set in onCreate and then overwritten by every instantiateItem call, so it holds the last
     * page created, not always the visible one. downloadJSON reads it.
     */
    int currentPosition = 0;
    /**
     * Schema version filled in by the subclass inside getAllMarkers.
     */
    public int currentVersion = 0;
    /**
     * Rows in MapHelper's sorted order; pager positions are indices into this array.
     */
    MarkersSorted[] sortedData;
    String mainDbFileName;
    Location currentLocation = null;
    private RelativeLayout rl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_page);
        setBarParams();
        Settings settings = new Settings();
        String appId = settings.getAppId(this);
        mainDbFileName = settings.getDbFileName(this, appId, LOG_TAG);
        rl = (RelativeLayout) findViewById(R.id.contact_page_rl);
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, so mapId and serverId can be null
        // despite their initial values; itemId is -1 without the extra.
        mapId = intent.getStringExtra("map_id");
        itemId = intent.getIntExtra("id", -1);
        serverId = intent.getStringExtra("server_id");
        //создание обьекта класса WeakReference, обновления местоположения не обрабатываются
        myLocationManagerWeakReference = new WeakReference<MyLocationManager>(new MyLocationManager(this) {

            @Override
            public void onLocationAvailable(Location location) {

            }
        });
        // The location is read once here. The anonymous manager ignores later updates.
        currentLocation = myLocationManagerWeakReference.get().getLocation();
        //получение коллекции достопримечательностей
        SparseArray<HashMap<String, String>> data = getAllMarkers();
        // The swipe tip is shown only when there are at least two rows to swipe between.
        if (data != null && data.size() > 1)
            showTip();
        MapHelper helper = new MapHelper(myPreferencesManager);
        // sortedData must be assigned before the adapter is attached, because getCount and getItem
        // read it.
        sortedData = helper.sortData(currentLocation, data);
        if (data != null && data.size() > 0) {
            //инициализация ViewPager
            mPager = (ViewPager) findViewById(R.id.contact_page_pager);
            ScreenSlidePagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            mPager.setOnPageChangeListener(this);
            // itemId of -1 means no id extra, so the server_id decides. Both lookups give position
            // 0 when nothing matches.
            if (itemId != -1)
                currentPosition = getPositionById(itemId);
            else
                currentPosition = getPositionByServerId(serverId);
            Log.d(LOG_TAG, "currentPosition= " + currentPosition);
            mPager.setCurrentItem(currentPosition);
            //задание цветов для заголовков
            ColorsManager colorsManager = new ColorsManager(this);
            PagerTabStrip strip = (PagerTabStrip) mPager.findViewById(R.id.contact_page_strip);
            strip.setDrawFullUnderline(true);
            strip.setTabIndicatorColor(colorsManager.getTitleColor(myPreferencesManager));
            strip.setBackgroundColor(Color.WHITE);
            strip.setNonPrimaryAlpha(0.5f);
            strip.setTextColor(colorsManager.getTitleColor(myPreferencesManager));
            strip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        // The action bar title follows the selected row's name, replacing any title set from the
        // intent.
        String title = sortedData[position].item.get("name");
        setActionBarTitle(title);
    }

    @Override
    public void showNoEnterSnackBar() {
        Helper helper = new Helper(this);
        SignInSnackBar snackBar = new SignInSnackBar();
        snackBar.createAndShowSnack(rl, helper);
    }

    /**
     * MyTaskGet hands over the more-info JSON of the page at position (null when it failed).
     */
    public void loadMyView(Object object, int position) {
        Fragment fragment = getRegisteredFragment(position);
        // Nothing happens when the result is null or the page at that position is no longer
        // registered. The instanceof test also rejects a null fragment.
        if (object != null && fragment instanceof AttractionFragment) {
            ((AttractionFragment) fragment).setAdditionalInfo(new JsonParser().parse(object.toString()));
            ((AttractionFragment) fragment).loadMyView();
        }
    }

    public void setActionBarTitle(String title) {
        android.support.v7.app.ActionBar bar = getSupportActionBar();
        if (bar != null)
            getSupportActionBar().setTitle(title);
    }

    /**
     * Класс адаптера, используется для работы с ViewPager
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a fresh fragment from the row's map. attractionFragment keeps the most
            // recently built one, which need not be the visible page.
            attractionFragment = new AttractionFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("attraction", new Attraction(sortedData[position].item));
            bundle.putInt("position", position);
            attractionFragment.setArguments(bundle);
            return attractionFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            // currentPosition must be set before downloadJSON, which uses it to pick the url and
            // to tag the task. instantiateItem runs for the visible page and its neighbours, so
            // each created page starts its own download.
            currentPosition = position;
            downloadJSON();
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Unregistering here keeps loadMyView from reaching a destroyed page.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return sortedData.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Example: position 0 yields the contact_page_position string followed by " 1".
            String stringPosition = getString(R.string.contact_page_position) + " " + (position + 1);
            return stringPosition;
        }
    }

    /**
     * Returns the index of the first row whose parsed id equals the argument, or 0 when none
     * matches. Example: ids 7, 3, 9 and id 3 give 1.
     */
    private int getPositionById(int id) {
        int position = 0;
        for (int i = 0; i < sortedData.length; i++) {
            if (Integer.valueOf(sortedData[i].item.get("id")).intValue() == id) {
                position = i;
                break;
            }
        }
        return position;
    }

    private int getPositionByServerId(String serverId) {
        int position = 0;
        // Compares server_id strings with a null check on the row value. A null serverId matches
        // no row and yields 0.
        for (int i = 0; i < sortedData.length; i++) {
            String id = sortedData[i].item.get("server_id");
            if (id != null && id.equals(serverId)) {
                position = i;
                break;
            }
        }
        return position;
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    public AttractionFragment attractionFragment;

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
    }

    /**
     * Скачивание json
     */
    private void downloadJSON() {
        String url = sortedData[currentPosition].item.get("more_info_url");
        MyTaskGet jsonTaskGet = new MyTaskGet(this, LOG_TAG, currentPosition, null);
        // With a null or empty url, the task is created but never executed, so the page gets no
        // extra info.
        if (url != null && !url.equals(""))
            jsonTaskGet.execute(url);
    }

    WeakReference<MyLocationManager> myLocationManagerWeakReference;

    @Override
    public void onStop() {
        super.onStop();
        // Disconnects the location client only while the referenced manager is still reachable.
        if (myLocationManagerWeakReference.get() != null)
            myLocationManagerWeakReference.get().disconnectClient();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "requestCode= " + requestCode);
        // Request 799 handles a picked image and resolves its uri through getPath.
        if (requestCode == 799) {
            Log.d(LOG_TAG, "resultCode= " + resultCode);
            if (resultCode == RESULT_OK) {
                Log.d(LOG_TAG, "data= " + data);
                Uri selectedImageUri = data.getData();
                getPath(selectedImageUri);
            }
        }
        // Request 5644 reloads the rows, then refreshes the text of the most recently built
        // fragment, or else the one at the pager's current item.
        if (requestCode == 5644) {
            if (resultCode == RESULT_OK) {
                Log.d(LOG_TAG, "RESULT_OK");
                getAllMarkers();
                Fragment fragment = attractionFragment != null ? attractionFragment
                        : (mPager != null ? getRegisteredFragment(mPager.getCurrentItem()) : null);
                if (fragment instanceof AttractionFragment)
                    ((AttractionFragment) fragment).refreshText();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns null for a null uri. Otherwise it returns the media store path from the cursor's
     * first row, or the uri's own path when the query gives no cursor, no data column or no row.
     */
    public String getPath(Uri uri) {
        // just some safety built in
        if (uri == null) {
            return null;
        }
        // try to retrieve the image from the media store first
        // this will only work for images selected from gallery
        String[] projection = {MediaStore.Images.Media.DATA};
        // getColumnIndex returns -1 when the column is missing, which the check below treats like
        // an empty cursor.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0 && cursor.moveToFirst())
                return cursor.getString(column_index);
        }
        // this is our fallback here
        return uri.getPath();
    }

    //Создание и наполнение Action Bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    //Обработчики событий Action Bar

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

        }
        return super.onOptionsItemSelected(item);
    }

    private void showTip() {
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(this);
        // The tip activity starts only while the stored tip_contact_page value is 0. It is passed
        // tip_key 0.
        if (myPreferencesManager.loadIntPreferences("tip_contact_page") == 0) {
            Intent intent = new Intent(this, TipLeftRightActivity.class);
            intent.putExtra("tip_key", 0);
            startActivity(intent);
        }
    }

    /**
     * Установка параметров Action Bar
     */
    @Override
    public void setBarParams() {
        android.support.v7.app.ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setHomeButtonEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            // titleColor comes from the superclass chain.
            bar.setBackgroundDrawable(new ColorDrawable(titleColor));

            // A title extra in the intent replaces the bar's default title until a page is
            // selected.
            String title = getIntent().getStringExtra("title");
            if (title != null) {
                bar.setTitle(title);
            }
            // Zero elevation removes the bar's shadow.
            bar.setElevation(0.0F);
        }
    }

    /**
     * Subclasses return the rows to page through, each map holding at least name, id, server_id
     * and more_info_url as read above. A null or empty result leaves the pager without an adapter.
     */
    protected abstract SparseArray<HashMap<String, String>> getAllMarkers();
}
