/*
 * Shows the signed-in user's saved attractions and points of interest, lets them open one in a
 * detail page, remove entries with an undo bar, and open a map of favorites. The list fragment
 * comes from the layout, and getFavoritesAndUpdate reads the user's points from Firebase under
 * user-points/userId/appId and hands them to it. Opening a detail adds a reused fragment to the
 * back stack, restyles the toolbar and fetches extra JSON in the background; closing it pops the
 * fragment, restores the toolbar and reloads the list. When state is saved, an open detail is
 * recorded and closed, then reopened in onResume or, after recreation, in onCreate.
 */
package com.beldario.cityguides.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonElement;
import com.evrotro.hotels.interfaces.DesignActivityInterface;
import com.beldario.cityguides.R;
import com.beldario.cityguides.billing.AccessHelper;
import com.beldario.cityguides.fragments.AttractionFragment;
import com.beldario.cityguides.fragments.ContactPageFragment;
import com.beldario.cityguides.fragments.FavoritesFragment;
import com.beldario.cityguides.helper.AdsInterstitialHelper;
import com.beldario.cityguides.helper.FirebaseUtil;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.MyAsyncTask;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.helper.SubActivity;
import com.beldario.cityguides.interfaces.OnDesign;
import com.beldario.cityguides.interfaces.OnEventSend;
import com.beldario.cityguides.interfaces.OnFavorites;
import com.beldario.cityguides.map_module.OfflineMapActivity;
import com.beldario.cityguides.objects.Attraction;
import com.beldario.cityguides.objects.Favorite;
import com.beldario.cityguides.objects.Marker;
import com.beldario.cityguides.utils.ColorsManager;

import java.util.ArrayList;

public class FavoritesActivity
        extends SubActivity
        implements OnFavorites, OnEventSend, OnDesign, DesignActivityInterface {

    static final String TAG = "FavoritesActivity";

    /**
     * Read from FirebaseUtil.getUserId() in onCreate and used as a database path segment.
     */
    @Nullable
    private String userId = null;
    /**
     * Set from Settings in onCreate; used as a path segment and to pick the detail fragments'
     * database file name.
     */
    private String appId = "";
    private FragmentManager fm;
    private AttractionFragment attractionFragment;
    private ContactPageFragment contactPageFragment;
    private DatabaseReference mDatabase;
    private FavoritesFragment favoritesFragment;
    /**
     * Last marker and attraction opened; they stay set after their detail closes, so
     * onSaveInstanceState also checks isAdded before saving them.
     */
    private Marker currentMarker;
    private Attraction currentAttraction;

    /** The detail saved and closed by onSaveInstanceState, reopened by onResume if kept. */
    private Bundle detailClosedOnSave;
    private int titleColor;
    private Toolbar toolbar;
    /**
     * Anchor view for the undo Snackbar.
     */
    private CoordinatorLayout cl = null;
    private int duration = 1000;
    private Snackbar snackbar;
    /**
     * Only incremented and logged by showUndoSnackBar.
     */
    private int snackBarCounter = 0;
    private FirebaseUtil firebaseUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // mDatabase is set only when a user is signed in, and every database read and removal
        // below goes through it.
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        userId = FirebaseUtil.getUserId();
        if (currentUser != null) {
            mDatabase = FirebaseDatabase.getInstance().getReference();
        }

        appId = new Settings().getAppId(this);

        setContentView(R.layout.favorite);

        AdsInterstitialHelper adsInterstitialHelper = new AdsInterstitialHelper(this,
                myPreferencesManager);
        boolean isConnected = new Helper(this).isInternetAvailable();
        adsInterstitialHelper.checkAdAndShow(isConnected);

        cl = (CoordinatorLayout) findViewById(R.id.favorite_cl);
        // Must follow setContentView, since this fragment is declared in the favorite layout and
        // found by id.
        favoritesFragment = (FavoritesFragment) getSupportFragmentManager()
                .findFragmentById(R.id.favorite_fragment);
        // Each detail fragment is created once per activity instance and reused for every open;
        // its isAdded state is how the rest of the class tells which detail, if any, is showing.
        contactPageFragment = new ContactPageFragment();
        attractionFragment = new AttractionFragment();

        firebaseUtil = new FirebaseUtil();

        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(this);
        ColorsManager colorsManager = new ColorsManager(this);
        titleColor = colorsManager.getTitleColor(myPreferencesManager);
        fm = getSupportFragmentManager();

        toolbar = (Toolbar) findViewById(R.id.favorite_toolbar);
        setSupportActionBar(toolbar);
        setArrowToBar();
        setBarParams();

        // Runs last because the open methods use toolbar, fm and appId, which are set above.
        restoreFragments(savedInstanceState);
    }

    /**
     * Reopens the detail recorded by onSaveInstanceState. A marker wins over an attraction, and
     * with no bundle or neither key present nothing happens.
     */
    private void restoreFragments(Bundle savedInstanceState){
        if (savedInstanceState == null){
            return;
        }
        Marker savedMarker = (Marker)savedInstanceState.getSerializable("current_marker");
        if (savedMarker != null){
            openDetailMarker(savedMarker);
            return;
        }
        Attraction savedAttraction = (Attraction)savedInstanceState
                .getSerializable("current_attraction");
        if (savedAttraction != null){
            openDetailAttraction(savedAttraction);
        }
    }


    @Override
    public void openDetailMarker(Marker marker) {
        this.currentMarker = marker;
        // Scroll flags 0 pin the toolbar while the detail shows; the close methods set them back
        // to 5.
        AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        p.setScrollFlags(0);
        changeHomeIndicatorToClose();
        toolbar.setTitle("");
        hideActionBarBackground();

        // The extra info arrives asynchronously and may land after the fragment is added below;
        // its callback fills the fragment and reloads its view.
        getAddInfoForMarker(marker.getMoreInfoUrl());

        Bundle args = new Bundle();
        args.putSerializable("marker", marker);
        // Arguments are replaced on the same reused fragment each time a marker is opened.
        contactPageFragment.setArguments(args);
        String dbFileName = new Settings().getDbFileName(this, appId,
                TAG);
        contactPageFragment.setDbFileName(dbFileName);
        // Adding only when not yet added keeps one copy on the stack, and the back-stack entry is
        // what popBackStack in closeMarkerDetailFragment undoes. commitAllowingStateLoss lets the
        // commit go through even after state has been saved, though it is then not kept in that
        // saved state.
        if (!contactPageFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            fragmentTransaction.add(R.id.favorite_fl, contactPageFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Does nothing for a null or empty url; otherwise fetches the JSON in the background, passes
     * it to the attraction fragment and reloads its view.
     */
    private void getAddInfoForAttraction(String url) {
        if (url != null) {
            if (!url.isEmpty()) {
                new MyAsyncTask() {

                    @Override
                    public void onSuccess(JsonElement jsonTree) {
                        attractionFragment.setAdditionalInfo(jsonTree);
                        attractionFragment.loadMyView();
                    }

                    @Override
                    public void onError() {
                        showNetworkErrorToast();
                    }

                }.execute(url);
            }
        }
    }

    /**
     * Toasts only while a connection is reported, so a failed fetch with no network stays silent.
     */
    private void showNetworkErrorToast(){
        Helper helper = new Helper(this);
        if (helper.isInternetAvailable()){
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirrors openDetailMarker for attractions, with the same toolbar changes and back-stack
     * entry; closeAttractionDetailFragment undoes it.
     */
    @Override
    public void openDetailAttraction(Attraction attraction) {
        this.currentAttraction = attraction;
        AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        p.setScrollFlags(0);
        changeHomeIndicatorToClose();
        toolbar.setTitle("");
        hideActionBarBackground();

        getAddInfoForAttraction(attraction.getMoreInfoUrl());

        Bundle args = new Bundle();
        args.putSerializable("attraction", attraction);
        attractionFragment.setArguments(args);
        String dbFileName = new Settings().getDbFileName(this, appId,
                TAG);
        attractionFragment.setDbFileName(dbFileName);
        if (!attractionFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            fragmentTransaction.add(R.id.favorite_fl, attractionFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Marker counterpart of getAddInfoForAttraction, with the same null and empty url skip,
     * feeding contactPageFragment.
     */
    private void getAddInfoForMarker(String url) {

        if (url != null) {
            if (!url.isEmpty()) {
                new MyAsyncTask() {

                    @Override
                    public void onSuccess(JsonElement jsonTree) {
                        contactPageFragment.setAdditionalInfo(jsonTree);
                        contactPageFragment.loadMyView();
                    }

                    @Override
                    public void onError() {
                        showNetworkErrorToast();
                    }

                }.execute(url);
            }
        }
    }

    public void hideActionBarBackground() {
        // Alpha 0 makes the drawable fully transparent, so its RGB part has no visible effect.
        int paramAlpha = Color.argb(0, 255, 128, 128);
        // setBackground exists from API 16; older versions use the older setter.
        if (Build.VERSION.SDK_INT >= 16) {
            toolbar.setBackground(new ColorDrawable(paramAlpha));
        } else {
            toolbar.setBackgroundDrawable(new ColorDrawable(paramAlpha));
        }
    }

    public void changeHomeIndicatorToClose() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bundle is used once. The field is cleared before restoring, so a later resume
        // without a new save reopens nothing.
        if (detailClosedOnSave != null) {
            Bundle saved = detailClosedOnSave;
            detailClosedOnSave = null;
            restoreFragments(saved);
        }
    }

    @Override
    public void setTag() {

    }

    /**
     * Sets the back arrow only when the bar already has a title.
     */
    public void setArrowToBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            if (ab.getTitle() != null) {
                ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            }
        }
    }

    @Override
    public void setBarParams() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setBackgroundDrawable(new ColorDrawable(titleColor));
            // The bar title comes from the launching intent's title extra; without one the current
            // title stays.
            String title = getIntent().getStringExtra("title");
            if (title != null) {
                ab.setTitle(title);
            }
            // Elevation 0 removes the bar's shadow.
            ab.setElevation(0);
        }
    }

    /**
     * Reads the user's saved points once, with no live listener, and rebuilds the favorites list
     * from them. Children of user-points/userId/appId are zones. Items under attractions become
     * Attraction objects, items under poi become Marker objects, both in one raw list, and other
     * zones are skipped.
     */
    @Override
    public void getFavoritesAndUpdate(final boolean isSetAdapter) {
        final ArrayList favorites = new ArrayList<>();

        mDatabase.child("user-points").child(userId).child(appId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot zoneSnapshot : dataSnapshot.getChildren()) {
                            for (DataSnapshot itemSnapshot : zoneSnapshot.getChildren()) {

                                if (zoneSnapshot.getKey().equals("attractions")) {
                                    Attraction attraction = itemSnapshot.
                                            getValue(Attraction.class);
                                    favorites.add(attraction);
                                }
                                if (zoneSnapshot.getKey().equals("poi")) {
                                    // A poi item that does not map onto Marker is skipped and
                                    // logged as an analytics event, so the rest of the load goes
                                    // on.
                                    try {
                                        Marker attr = itemSnapshot.getValue(Marker.class);
                                        favorites.add(attr);
                                    } catch (DatabaseException e){
                                        Bundle bundle = new Bundle();
                                        firebaseUtil.logEvent("database_exception_main", bundle);
                                    }

                                }
                            }
                        }
                        // The same list goes in as both the original and the current favorites
                        // before the fragment refreshes.
                        favoritesFragment.setOriginalFavorites(favorites);
                        favoritesFragment.setFavorites(favorites);
                        favoritesFragment.updateData();
                        if (isSetAdapter) {

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On failure only a log line is written, and the list keeps its previous
                        // content.
                        Log.d("Database", "Database error = " + databaseError.getDetails());

                    }

                });
    }

    public void setDefIconToBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            if (ab.getTitle() != null) {
                ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            }
        }
    }

    /**
     * Shows an undo bar for a batch of removed favorites; server removals happen only when the bar
     * is dismissed. The text shows the batch size only above one: one item reads Undo?, three read
     * Undo? (3).
     */
    @Override
    public void showUndoSnackBar(final ArrayList<Favorite> removedFavs, ArrayList<Integer> ids) {
        Log.d("Test", "snackBarCounter 0 = " + snackBarCounter);
        snackBarCounter++;
        final int count = removedFavs.size();
        String text = "Undo?";
        if (count > 1) {
            text += " (" + count + ")";
        }
        snackbar = Snackbar
                .make(cl, text, Snackbar.LENGTH_LONG)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Undo hands the items back to the list fragment; the dismissal that
                        // follows counts as an action dismissal, so nothing is removed.
                        favoritesFragment.returnFav();
                        snackbar.dismiss();
                    }
                });
        // A newer snackbar replacing this one carries the same pending list on, so this batch is
        // sent only by the last one.
        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                // removals are sent to the server unless the undo action took them back
                if (event == Snackbar.Callback.DISMISS_EVENT_ACTION
                        || event == Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE) {
                    return;
                }
                // Type 0 is removed under attractions and type 1 under poi, first from
                // favorites/userId/appId and then from user-points. Any other type is left alone.
                for (Favorite fav : removedFavs) {

                    Log.d("Test", "Removing");
                    if (fav.getType() == 0) {
                        mDatabase.child("favorites").child(userId).child(appId)
                                .child("attractions").child(fav.getServerId()).removeValue();
                        removeAllDataAttractionFromServer(fav, userId, appId);
                    }

                    if (fav.getType() == 1) {
                        mDatabase.child("favorites").child(userId).child(appId)
                                .child("poi").child(fav.getServerId()).removeValue();
                        removeAllDataMarkerFromServer(fav, userId, appId);
                    }
                }

                // Runs once after the whole batch has been sent.
                favoritesFragment.clearCache();
            }
        });

        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(ContextCompat
                .getColor(this, R.color.White));
        // snackbar_text is the support library's id for the bar's message view, recoloured here to
        // match the white background.
        TextView snackTextView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
        snackTextView.setTextColor(Color.parseColor("#4a4a4a"));
        snackbar.show();
    }

    /**
     * Reads the poi entry under user-points once and deletes it only if a value is there, so a
     * missing entry causes no write; a cancelled read is ignored.
     */
    private void removeAllDataMarkerFromServer(final Favorite fav, final String userId, final String appId) {
        mDatabase.child("user-points").child(userId).child(appId)
                .child("poi").child(fav.getServerId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Object o = dataSnapshot.getValue();
                        if (o != null) {
                            mDatabase.child("user-points").child(userId).child(appId)
                                    .child("poi").child(fav.getServerId()).removeValue();
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }

                });

    }

    /**
     * Same check-then-delete as removeAllDataMarkerFromServer, under the attractions zone.
     */
    private void removeAllDataAttractionFromServer(final Favorite fav, final String userId, final String appId) {
        mDatabase.child("user-points").child(userId).child(appId)
                .child("attractions").child(fav.getServerId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Object o = dataSnapshot.getValue();
                        if (o != null) {
                            mDatabase.child("user-points").child(userId).child(appId)
                                    .child("attractions").child(fav.getServerId()).removeValue();
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }

                });
    }

    /**
     * Undoes openDetailAttraction. Scroll flags 5 (scroll plus enter-always) let the toolbar
     * scroll again, the arrow and default title return, and the background becomes the opaque
     * title colour. Then the detail is popped off the back stack and the list is reloaded from the
     * server.
     */
    public void closeAttractionDetailFragment() {
        AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        p.setScrollFlags(5);
        setDefIconToBar();
        setToolbarTitle(getString(R.string.default_favorite));
        changeToolbarAlpha(255);
        fm.popBackStack();
        getFavoritesAndUpdate(true);
    }

    /**
     * Same steps as closeAttractionDetailFragment, for the marker detail.
     */
    public void closeMarkerDetailFragment() {
        AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        p.setScrollFlags(5);
        setDefIconToBar();
        setToolbarTitle(getString(R.string.default_favorite));
        changeToolbarAlpha(255);
        fm.popBackStack();
        getFavoritesAndUpdate(true);
    }

    @Override
    public void onBackPressed() {
        // The attraction detail is checked first; back finishes the activity only when no detail
        // is showing.
        if (attractionFragment.isAdded()) {
            closeAttractionDetailFragment();
            return;
        }
        if (contactPageFragment.isAdded())
        {
            closeMarkerDetailFragment();
            return;
        }
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // After opening the map this case breaks out of the switch and the method returns
            // false.
            case R.id.favorites_map: {
                openFavoritesMap();
            }
            break;
            case android.R.id.home: {
                Log.d(TAG, "Home !!!");
                // The home button acts like back: it closes whichever detail is showing, or else
                // finishes.
                if (attractionFragment.isAdded()) {
                    closeAttractionDetailFragment();
                    return true;
                }
                if (contactPageFragment.isAdded()) {
                    closeMarkerDetailFragment();
                    return true;
                }
                finish();
                return false;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return false;
    }

    /**
     * When online, the online map is always chosen. Offline with a buy alert due, the count
     * returned by addCounter decides. Under 5 and not blocked by file, the remaining number is
     * toasted and the offline map is used; a count of 3, for example, shows 2. At 5 or more, or
     * when blocked, the online map is requested. Offline with no alert due, the offline map is
     * used.
     */
    private void openFavoritesMap(){
        Intent intent = new Intent(this, OfflineMapActivity.class);
        AccessHelper accessHelper = new AccessHelper();
        Helper helper = new Helper(this);
        boolean isConnected = helper.isInternetAvailable();
        if (isConnected){
            intent.putExtra("map_trigger", "online_map");
        } else {
            boolean isNeedShowBuyAlert = accessHelper.isNeedShowBuyAlert(myPreferencesManager);
            if (isNeedShowBuyAlert){
                int counter = accessHelper.addCounter(myPreferencesManager);
                boolean isAccessBlockedThroughFile = accessHelper.isAccessBlockThroughFile(this);

                if (counter < 5 && (!isAccessBlockedThroughFile)){

                    Toast.makeText(this, String.valueOf(5 - counter), Toast.LENGTH_LONG).show();
                    intent.putExtra("map_trigger", "offline_map");

                } else {
                   intent.putExtra("map_trigger", "online_map");
                }
            } else{
                intent.putExtra("map_trigger", "offline_map");
            }
        }
        startActivity(intent);
    }


    /**
     * Keeps the title colour's RGB and replaces only its alpha, from 0 for transparent to 255 for
     * opaque.
     */
    @Override
    public void changeToolbarAlpha(int alpha) {
        int blue = Color.blue(titleColor);
        int red = Color.red(titleColor);
        int green = Color.green(titleColor);
        int paramAlpha = Color.argb(alpha, red, green, blue);
        if (Build.VERSION.SDK_INT >= 16) {
            toolbar.setBackground(new ColorDrawable(paramAlpha));
        } else {
            toolbar.setBackgroundDrawable(new ColorDrawable(paramAlpha));
        }
    }

    @Override
    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    /**
     * Records an open detail, copies the bundle into detailClosedOnSave, then closes every open
     * detail before the framework saves, so the saved fragment state holds no detail page. If the
     * activity survives, onResume reopens from the copy; after recreation, onCreate reopens from
     * the saved bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (currentMarker != null && contactPageFragment.isAdded()){
            outState.putSerializable("current_marker", currentMarker);
        }
        if (currentAttraction != null && attractionFragment.isAdded()){
            outState.putSerializable("current_attraction", currentAttraction);
        }

        // The copy is taken before super adds the framework's own state, so it holds only what was
        // put in above plus anything already in outState.
        detailClosedOnSave = new Bundle(outState);
        if (contactPageFragment.isAdded()){
            closeMarkerDetailFragment();
        }
        if (attractionFragment.isAdded()){
            closeAttractionDetailFragment();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favorites, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
