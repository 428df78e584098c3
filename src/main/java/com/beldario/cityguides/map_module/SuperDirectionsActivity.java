/*
 * Adds point-to-point routing to the shared map activity. It holds a start and an end Direction
 * and fills them from the device location, a search screen, favourites, saved preferences or a
 * restored instance state, showing each one as a label in a GetDirectionFragment panel. Search and
 * favourites results come back through onActivityResult, with request code 464 for the start and
 * 741 for the end, and are also written to preferences so loadStartHistory and loadEndHistory can
 * bring them back. Generating a route checks access, requires both points, switches to the offline
 * map fragment if needed and hands the coordinates to it from a background thread. The toolbar,
 * the status-bar strip, the route info bar and the floating circle are kept in step with the
 * panel, and blockToolbarMove keeps the toolbar in place while a route or the panel is shown.
 */
package com.beldario.cityguides.map_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.SearchInOneActivity;
import com.beldario.cityguides.billing.AccessHelper;
import com.beldario.cityguides.fragments.GetDirectionFragment;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.TipTabActivity;
import com.beldario.cityguides.interfaces.OnDirections;
import com.beldario.cityguides.interfaces.OnDirectionsForge;
import com.beldario.cityguides.objects.Direction;
import com.beldario.cityguides.utils.ColorsManager;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

public abstract class SuperDirectionsActivity extends SuperMapActivity implements OnDirections, OnDirectionsForge {

    private static final String TAG = "GetDirectionsActivity";

    public final int SAVE_POINT_IN_ROUTE = 5444;
    final String LOG_TAG = "FavoriteMapActivity";
    public final String MAP_TYPE = "Editable";

    protected Toolbar toolbar;
    private View statusBarBg;
    protected LinearLayout routingInfo;
    protected TextView routingSize;
    protected ImageView deleteIcon;
    private ProgressBar routeLoader;

    /**
     * Preference keys for the last chosen start point. setNewDataToStartRoute writes them and
     * loadStartHistory reads them back. Coordinates are stored as floats.
     */
    public static final String FROM_NAME_PREF = "routing_from_name_mem";
    public static final String FROM_LAT_PREF = "routing_from_latitude_mem";
    public static final String FROM_LNG_PREF = "routing_from_longitude_mem";

    /**
     * Preference keys for the last chosen end point, the counterpart of the FROM_ keys, written by
     * setNewDataToEndRoute and read by loadEndHistory.
     */
    public static final String TO_NAME_PREF = "routing_to_name_mem";
    public static final String TO_LAT_PREF = "routing_to_latitude_mem";
    public static final String TO_LNG_PREF = "routing_to_longitude_mem";

    /**
     * The routing panel. It is created once in onCreate, and every name setter below writes its
     * labels, so it must exist before any of them runs.
     */
    private GetDirectionFragment getDirectionFragment;
    private Snackbar snackbar;

    private Location lastLocation;

    private FavoritesMarkersAdapter markersAdapter;
    private SparseArray<HashMap<String, String>> routingData = new SparseArray<>();
    /**
     * Start point of the route. A latitude or longitude of exactly 0 counts as unset in
     * clickAtGenerateButton and in the history loaders.
     */
    private Direction startDirection = null;

    /**
     * End point of the route, with the same zero-means-unset rule as startDirection.
     * setEndDirection can replace this object outright.
     */
    private Direction endDirection = null;

    /**
     * While true, hideToolbar leaves the toolbar in place. showRouteInfo and openDirectionFragment
     * set it, and deleteRoute clears it.
     */
    protected boolean blockToolbarMove = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both points are created before anything else in onCreate, including the parent's
        // onCreate, so neither is null when a later step reads them.
        startDirection = new Direction();
        endDirection = new Direction();

        super.onCreate(savedInstanceState);

        toolbar = (Toolbar) findViewById(R.id.map_toolbar);
        deleteIcon = (ImageView) findViewById(R.id.map_routing_delete_icon);
        routeLoader = (ProgressBar) findViewById(R.id.map_routing_loader);
        routingInfo = (LinearLayout) findViewById(R.id.map_routing_info);
        // Tapping the route info bar removes the current route.
        routingInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteRoute();
            }
        });
        routingSize = (TextView) findViewById(R.id.map_routing_size);

        // On KitKat and later, except for the Foursquare data type, the toolbar is pushed down by
        // the status bar height. A view of that height in the title colour is added to mapMain to
        // fill the gap left above it.
        if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && !dataType.equals(DataType.FOURSQUARE)) {
            CoordinatorLayout.LayoutParams params =
                    (CoordinatorLayout.LayoutParams) toolbar.getLayoutParams();
            int statusBarHeight = getStatusBarHeight();
            params.setMargins(0, statusBarHeight, 0, 0);

            statusBarBg = new View(this);
            statusBarBg.setBackgroundColor(titleColor);
            CoordinatorLayout.LayoutParams toolbarParams = new CoordinatorLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
            if (mapMain != null) mapMain.addView(statusBarBg, toolbarParams);
        }

        setSupportActionBar(toolbar);
        setBarParams();
        setDefIconToBar();

        // The panel must exist before the saved-state block below, because setStartName and
        // setEndName write its labels.
        getDirectionFragment = new GetDirectionFragment();

        // accessHelper is needed before the intent branch below, which can call
        // clickAtGenerateButton right away.
        accessHelper = new AccessHelper();

        // Restores both points saved by onSaveInstanceState and re-labels the panel. An empty
        // saved name falls back to a coordinate label.
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable("startDirection") != null) {
                startDirection = (Direction) savedInstanceState.getSerializable("startDirection");
                setStartName(startDirection.getName());
            }
            if (savedInstanceState.getSerializable("endDirection") != null) {
                endDirection = (Direction) savedInstanceState.getSerializable("endDirection");
                setEndName(endDirection.getName());
            }
            Log.d("savedInstanceState", "startDirection = " + startDirection);
            Log.d("savedInstanceState", "endDirection = " + endDirection);
            // Reopens the panel if it was open when state was saved. When the intent also asks for
            // directions, the intent branch below opens it instead.
            if (savedInstanceState.getBoolean("is_direction_added")
                    && !getIntent().getBooleanExtra("open_directions", false)) {
                openDirectionFragment(false);
            }
        }

        // Opened straight into directions: the Direction from the intent becomes the end point,
        // the start is taken from the device location, and a route is requested at once. If the
        // location is unavailable or permission is missing, the start keeps whatever it held. If
        // that leaves it unset, the generate call reports the missing "from" field instead of
        // routing.
        if (getIntent().getBooleanExtra("open_directions", false)) {
            Serializable key = getIntent().getSerializableExtra("endDirection");
            if (key != null) {
                Direction station = (Direction) key;
                setEndDirection(station);
                setEndName(station.getName());
                setMyLocationToFrom();
                clickAtGenerateButton();
            }

            openDirectionFragment(false);
        }
    }

    @Override
    public void showRouteInfo() {
        showToolbar();
        blockToolbarMove = true;
        if (routingInfo != null) routingInfo.setVisibility(View.VISIBLE);
        if (deleteIcon != null) deleteIcon.setVisibility(View.VISIBLE);
        if (routeLoader != null) routeLoader.setVisibility(View.GONE);
    }

    @Override
    public void showRouteLoader() {
        if (routingInfo != null) routingInfo.setVisibility(View.VISIBLE);
        if (deleteIcon != null) deleteIcon.setVisibility(View.GONE);
        if (routeLoader != null) routeLoader.setVisibility(View.VISIBLE);
    }

    /**
     * Only the offline map fragment draws routes here, so the delete is passed on only when that
     * fragment is visible. The toolbar lock is released either way.
     */
    private void deleteRoute() {
        sendEvent("map", "vector", "delete route");
        blockToolbarMove = false;
        if (mapOsmForgeFragment != null && mapOsmForgeFragment.isVisible()) {
            mapOsmForgeFragment.deleteRoute();
        }
    }

    @Override
    public void rotateDirection() {
        String startName = startDirection.getName();
        double startLatitude = startDirection.getLatitude();
        double startLongitude = startDirection.getLongitude();

        startDirection.setName(endDirection.getName());
        startDirection.setLatitude(endDirection.getLatitude());
        startDirection.setLongitude(endDirection.getLongitude());

        setStartCoordinates(startDirection.getLatitude(), startDirection.getLongitude());
        setStartName(startDirection.getName());

        endDirection.setName(startName);
        endDirection.setLatitude(startLatitude);
        endDirection.setLongitude(startLongitude);

        setEndCoordinates(endDirection.getLatitude(), endDirection.getLongitude());
        setEndName(endDirection.getName());
    }

    @Override
    public void showBigCircle(int type) {
        if (bigCircle == null) return;
        int titleColor = new ColorsManager(this).getTitleColor(myPreferencesManager);
        bigCircle.setVisibility(View.VISIBLE);
        if (type == 1) {
            bigCircle.setImageResource(R.drawable.ic_map_white_24dp);
        }else {
            bigCircle.setImageResource(R.drawable.ic_directions_white_24dp);
        }
        bigCircle.setPressedBackground(titleColor);
        bigCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == 1){
                    isNeedMapCenter = true;
                    replaceFragmentToLastMap();
                }else {
                    if (!getDirectionFragment.isAdded()) {
                        openDirectionFragment(true);
                    } else {
                        getDirectionFragment.closeWithAnimate();
                    }
                }

            }
        });
    }

    @Override
    public void showCircles() {
        hideCircles();
        showSecondSmallCircle(0);
        showBigCircle(0);
    }

    @Override
    public void openDirectionFragment(boolean isLoadCSV){
        if (!getDirectionFragment.isAdded()) {
            changeHomeIndicatorToClose();
            getDirectionFragment.setLoadHistory(isLoadCSV);
            getDirectionFragment.setStatusBarHeight(getStatusBarHeight());
            blockToolbarMove = true;
            getDirectionFragment.setTitleColor(titleColor);
            FragmentTransaction ftTransaction = fm.beginTransaction();
            ftTransaction.add(R.id.map_frame_container, getDirectionFragment);
            ftTransaction.addToBackStack(null);
            ftTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Swaps the home icon to a close icon while the panel is open. setDefIconToBar puts the back
     * arrow back.
     */
    public void changeHomeIndicatorToClose() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
    }

    public void setStartCoordinates(double latitude, double longitude) {
        startDirection.setLatitude(latitude);
        startDirection.setLongitude(longitude);
    }

    /**
     * Rounds half-up through a BigDecimal built from the decimal string of d, then narrows to
     * float. For example 12.34565 with 4 places becomes 12.3457, which the labels below print as
     * "12.3457".
     */
    private float round(double d, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Double.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    public void setEndCoordinates(double latitude, double longitude) {
        endDirection.setLatitude(latitude);
        endDirection.setLongitude(longitude);
    }

    @Override
    public void loadStartHistory(){
        String startName = myPreferencesManager.loadStringPreferences(FROM_NAME_PREF);
        float from_latitude = myPreferencesManager.loadFloatPreferences(FROM_LAT_PREF);
        float from_longitude = myPreferencesManager.loadFloatPreferences(FROM_LNG_PREF);
        Log.d("Test", "startName = " + startName);
        if (!startName.isEmpty()) {
            if (from_latitude != 0 && from_longitude != 0) {
                setStartName(startName);
                setStartCoordinates(from_latitude, from_longitude);
            }
        }
    }

    /**
     * A null or empty name shows "lat, lng" rounded to 4 places from the coordinates already set,
     * and leaves startDirection's name unchanged. Callers therefore set coordinates first.
     */
    private void setStartName(String startName) {
        if (startName == null || startName.equals("")) {
            String namePoint = String.format("%s, %s", round(startDirection.getLatitude(), 4),
                    round(startDirection.getLongitude(), 4));
            getDirectionFragment.setTextToStartBtn(namePoint);
            getDirectionFragment.setStartBtnTitle(namePoint);
        }else {
            startDirection.setName(startName);
            getDirectionFragment.setTextToStartBtn(startName);

            getDirectionFragment.setStartBtnTitle(startName);
        }
    }

    /**
     * Mirror of setStartName for the end point and its panel labels.
     */
    private void setEndName(String endName) {
        if (endName == null || endName.equals("")) {
            String namePoint = String.format("%s, %s", round(endDirection.getLatitude(), 4),
                    round(endDirection.getLongitude(), 4));
            getDirectionFragment.setTextToEndBtn(namePoint);
            getDirectionFragment.setEndBtnTitle(namePoint);
        }else {
            endDirection.setName(endName);
            getDirectionFragment.setTextToEndBtn(endName);

            getDirectionFragment.setEndBtnTitle(endName);
        }
    }

    @Override
    public void loadEndHistory(){
        String stopName = myPreferencesManager.loadStringPreferences(TO_NAME_PREF);
        float to_latitude = myPreferencesManager.loadFloatPreferences(TO_LAT_PREF);
        float to_longitude = myPreferencesManager.loadFloatPreferences(TO_LNG_PREF);
        if (!stopName.isEmpty()) {
            if (to_latitude != 0 && to_longitude != 0) {
                setEndName(stopName);
                setEndCoordinates(to_latitude, to_longitude);
            }
        }
    }

    @Override
    public void hideRouteInfo() {
        if (routingInfo != null) routingInfo.setVisibility(View.GONE);
    }

    @Override
    public void setRouteDistance(String distance) {
        if (routingSize != null) routingSize.setText(distance);
    }

    @Override
    public void closeDirectionFragment() {
        setDefIconToBar();
        fm.popBackStack();
    }

    /**
     * The dialog last shown by clickAtStartButton or clickAtEndButton, kept so its item listener
     * can dismiss it.
     */
    AlertDialog alertDialog;

    AccessHelper accessHelper;
    @Override
    public boolean clickAtGenerateButton(){
        if (accessHelper.isAccessDenied(this, myPreferencesManager)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog cannot be dismissed by tapping outside it. Buy starts a purchase, and
            // Cancel only closes it.
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.click_buy));
            builder.setPositiveButton(getString(R.string.buy), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    billingHelper.buyPressed(false);
                }
            });

            builder.setNegativeButton(getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // The shown dialog is passed on so the premium query can act on it.
            billingHelper.queryIsUserPremium(builder.show());
            return true;
        }

        // A coordinate of exactly 0 is treated as never chosen, so the start is checked before the
        // end and only the first missing field is reported.
        if (startDirection.getLatitude() == 0 || startDirection.getLongitude() == 0) {
            showSnackbar("\"" + getString(R.string.routing_from) + "\" - " + getString(R.string.field_is_required));
            return true;
        } else if (endDirection.getLatitude() == 0 || endDirection.getLongitude() == 0) {
            showSnackbar("\"" + getString(R.string.routing_to) + "\" - " + getString(R.string.field_is_required));
            return true;
        } else {
            // generate
            Intent intent = new Intent();
            intent.putExtra("startLat", startDirection.getLatitude());
            intent.putExtra("startLng", startDirection.getLongitude());
            intent.putExtra("endLat", endDirection.getLatitude());
            intent.putExtra("endLng", endDirection.getLongitude());
            intent.putExtra("startName", startDirection.getName());
            intent.putExtra("endName", endDirection.getName());
            String routingType;
            // The panel's car or foot toggle decides the routing profile that is passed on to
            // generateRoute.
            if (getDirectionFragment.isByCar()) {
                Log.d(LOG_TAG, "car");
                routingType = "car";
                sendEvent("routing", "generate", "car");
            } else {
                Log.d(LOG_TAG, "foot");
                routingType = "foot";
                sendEvent("routing", "generate", "foot");
            }
            intent.putExtra("routingType", routingType);
            generateRoute(routingType, startDirection.getLatitude(), startDirection.getLongitude(), endDirection.getLatitude(), endDirection.getLongitude());
        }
        return false;
    }

    /**
     * Replaces the end object with the given one instead of copying its fields, so later edits
     * such as rotateDirection change this same instance.
     */
    private void setEndDirection(Direction station) {
        this.endDirection = station;
    }

    /**
     * The snackbar is kept in a field so its OK action can dismiss it. Each call replaces the
     * previous one.
     */
    private void showSnackbar(String text) {
        snackbar = Snackbar
                .make(mapMain, text, Snackbar.LENGTH_LONG)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                    }
                });
        snackbar.show();
    }

    /**
     * Routing runs on the offline map fragment. If it is not visible, the map is switched to it,
     * and the choice is saved as map type 2.
     */
    public void generateRoute(String routingType, final double latStart, final double lngStart, final double latEnd, final double lngEnd) {
        if (mapOsmForgeFragment == null || !mapOsmForgeFragment.isVisible()) {
            allocateOfflineMapButton();
            mapTrigger = "offline_map";
            myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);
            replaceFragment();
        }
        if (mapOsmForgeFragment != null) {
            mapOsmForgeFragment.loadGraphStorage(routingType);
            final String finalRoutingType = routingType;
            // Polls the fragment once a second for at most 7 checks, about 7 seconds. It then
            // calls readyToRoute whether or not isReady became true. An interrupted sleep does not
            // advance the counter.
            new Thread() {
                int x = 0;

                @Override
                public void run() {
                    while (!mapOsmForgeFragment.isReady() && x < 7) {
                        try {
                            Log.d("GetDirectionsActivity", "x= " + x);
                            sleep(1000);//sleep 1 second if not ready, MAX = 7 sec
                            x++;
                        } catch (InterruptedException e) {

                        }
                    }

                    mapOsmForgeFragment.readyToRoute(latStart, lngStart, latEnd, lngEnd, finalRoutingType);
                }
            }.start();
        }
    }

    @Override
    public void openSearchActivity(boolean isStart) {
        Intent searchActivity;
        if (isStart) {
            sendEvent("routing", "start point", "by search");
            searchActivity = new Intent(this, SearchInOneActivity.class);
            searchActivity.putExtra("master_type", "routing");
            startActivityForResult(searchActivity, 464);
        } else {
            sendEvent("routing", "end point", "by search");
            searchActivity = new Intent(this, SearchInOneActivity.class);
            searchActivity.putExtra("master_type", "routing");
            startActivityForResult(searchActivity, 741);
        }
    }

    /**
     * Without location permission it only asks for it and returns, leaving the start unchanged. A
     * location outside the stored map borders is replaced by the map centre, with a warning. The
     * name is cleared, so the panel shows the rounded coordinates instead.
     */
    private void setMyLocationToFrom() {
        if (!checkGpsPermission()) {
            requestGpsPermission();
            return;
        }
        sendEvent("routing", "start point", "my location");
        Location myLocation = myLocationManager.getLocation();
        if (myLocation != null) {
            if (!isUserInMapLocation(myLocation)){
                startDirection.setLatitude(getLatitudeCenter());
                startDirection.setLongitude(getLongitudeCenter());
                Toast.makeText(this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
            }else {
                startDirection.setLatitude(myLocation.getLatitude());
                startDirection.setLongitude(myLocation.getLongitude());
            }
            startDirection.setName("");
            String namePoint = String.format("%s, %s", round(startDirection.getLatitude(), 4),
                    round(startDirection.getLongitude(), 4));
            getDirectionFragment.setTextToStartBtn(namePoint);
            getDirectionFragment.setStartBtnTitle(namePoint);
        } else {
            sendEvent("routing", "start point", "my location not found");
            Toast.makeText(this, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirror of setMyLocationToFrom for the end point, including the permission early return and
     * the fallback to the map centre.
     */
    private void setMyLocationToEnd(){
        if (!checkGpsPermission()) {
            requestGpsPermission();
            return;
        }
        sendEvent("routing", "end point", "my location");
        Location myLocation = myLocationManager.getLocation();
        if (myLocation != null) {
            if (!isUserInMapLocation(myLocation)) {
                endDirection.setLatitude(getLatitudeCenter());
                endDirection.setLongitude(getLongitudeCenter());
                Toast.makeText(this, getString(R.string.location_outside_the_map),
                        Toast.LENGTH_LONG).show();
            }else {
                endDirection.setLatitude(myLocation.getLatitude());
                endDirection.setLongitude(myLocation.getLongitude());
            }
            endDirection.setName("");

            String namePoint = String.format("%s, %s", round(endDirection.getLatitude(), 4),
                    round(endDirection.getLongitude(), 4));
            getDirectionFragment.setTextToEndBtn(namePoint);
            getDirectionFragment.setEndBtnTitle(namePoint);
        } else {
            sendEvent("routing", "end point", "my location not found");
            Toast.makeText(this, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setMyLocation(boolean isStart) {
        if (isStart) {
            setMyLocationToFrom();
        } else {
            setMyLocationToEnd();
        }
    }

    @Override
    public void openFavorites(boolean isStart) {
        Intent intent;
        if (isStart) {
            sendEvent("routing", "start point", "favorite");
            intent = new Intent(this, FavoriteListActivity.class);
            startActivityForResult(intent, 464);
        } else {
            sendEvent("routing", "end point", "favorite");
            intent = new Intent(this, FavoriteListActivity.class);
            startActivityForResult(intent, 741);
        }
    }

    @Override
    public void clickAtStartButton() {
        // Offers my location, search or favourites with nothing preselected (-1). The first tap
        // applies the choice and closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] names = {getString(R.string.routing_my_location),
                getString(R.string.default_search),
                getString(R.string.default_favorite)};
        builder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendEvent("routing", "start point", "loads");
                choosePoint(which, true);
                if (alertDialog != null)
                    alertDialog.dismiss();
            }
        });
        alertDialog = builder.show();
    }

    /** The dialogs' entries: 0 my location, 1 search, 2 favourites. */
    private void choosePoint(int which, boolean isStart) {
        if (which == 0) {
            setMyLocation(isStart);
        } else if (which == 1) {
            openSearchActivity(isStart);
        } else {
            openFavorites(isStart);
        }
    }

    /**
     * Reads the stored map centre. An empty string gives 0. A non-numeric value throws
     * NumberFormatException, since nothing here catches it.
     */
    public double getLatitudeCenter(){
        String centerLatitudeString = myPreferencesManager.loadStringPreferences("latitude_center");
        Log.d(LOG_TAG, "centerLatitudeString= " + centerLatitudeString);
        if (!centerLatitudeString.equals("")) {
            return Double.valueOf(centerLatitudeString);
        }
        return 0;
    }

    /**
     * Same as getLatitudeCenter for the longitude, with the same empty and non-numeric cases.
     */
    public double getLongitudeCenter(){
        String centerLongitudeString = myPreferencesManager.loadStringPreferences("longitude_center");
        Log.d(LOG_TAG, "centerLongitudeString= " + centerLongitudeString);
        if (!centerLongitudeString.equals("")) {
            return Double.valueOf(centerLongitudeString);
        }
        return 0;
    }

    @Override
    public void clickAtEndButton() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] names = {getString(R.string.routing_my_location),
                getString(R.string.default_search),
                getString(R.string.default_favorite)};
        builder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendEvent("routing", "end point", "loads");
                choosePoint(which, false);
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });
        alertDialog = builder.show();
    }

    /**
     * Tests the location against the border box stored in preferences. The bounds are strict, so a
     * point exactly on an edge is outside. For example, with left 10, right 20, bottom 40 and top
     * 50, a point at lng 15, lat 45 is inside, and one at lng 20 is not. A missing or unparsable
     * border stays 0, so with none stored the box is empty and the result is false.
     */
    public boolean isUserInMapLocation(Location myLocation) {
        if (myLocation == null) return false;
        String buttonLeftString = myPreferencesManager.loadStringPreferences("map_border_left");
        String buttonBottomString = myPreferencesManager.loadStringPreferences("map_border_bottom");
        String buttonRightString = myPreferencesManager.loadStringPreferences("map_border_right");
        String buttonTopString = myPreferencesManager.loadStringPreferences("map_border_top");
        double buttonLeft = 0;
        double buttonBottom = 0;
        double buttonRight = 0;
        double buttonTop = 0;
        // unparsable borders stay 0
        if (buttonLeftString != null && !buttonLeftString.equals("")) {
            try {
                buttonLeft = Double.parseDouble(buttonLeftString);
            } catch (NumberFormatException ex) {
            }
        }

        if (buttonBottomString != null && !buttonBottomString.equals("")) {
            try {
                buttonBottom = Double.parseDouble(buttonBottomString);
            } catch (NumberFormatException ex) {
            }
        }

        if (buttonRightString != null && !buttonRightString.equals("")) {
            try {
                buttonRight = Double.parseDouble(buttonRightString);
            } catch (NumberFormatException ex) {
            }
        }

        if (buttonTopString != null && !buttonTopString.equals("")) {
            try {
                buttonTop = Double.parseDouble(buttonTopString);
            } catch (NumberFormatException ex) {
            }
        }

        if (buttonLeft < myLocation.getLongitude() && myLocation.getLongitude() < buttonRight &&
                myLocation.getLatitude() > buttonBottom && myLocation.getLatitude() < buttonTop){
            return true;
        }
        return false;
    }

    /**
     * Slides the toolbar up by its own height over 200 ms unless blockToolbarMove is set.
     */
    public void hideToolbar(){
        if (!blockToolbarMove) {
            toolbar.animate().translationY(-toolbar.getHeight()).setDuration(200);
        }
    }

    /**
     * Animates back only if the toolbar is currently shifted. This ignores blockToolbarMove.
     */
    public void showToolbar(){
        if (toolbar.getTranslationY() != 0) {
            toolbar.animate().translationY(0).setDuration(200);
        }
    }

    @Override
    protected BaseAdapter getMarkersAdapter() {
        return markersAdapter;
    }

    @Override
    protected void showInfoWindow(HashMap<String, String> markerInfo, View view, GoogleMap map) {
        if (infoWindowHelper != null){
            String type = markerInfo.get("type");
            int markerType = 0;

            try {
                markerType = Integer.parseInt(type);
            }catch (NumberFormatException ex){
            }
            infoWindowHelper.setType(markerType);
            infoWindowHelper.showInfoWindow(markerInfo, view, map, appId, userId);
        }
    }

    @Override
    public void hideInfoWindow() {
        if (infoWindowHelper != null){
            infoWindowHelper.hideInfoWindow();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 464
                && resultCode == Activity.RESULT_OK) {//Edit From

            double latitude = data.getDoubleExtra("latitude", 0);
            double longitude = data.getDoubleExtra("longitude", 0);
            String name = data.getStringExtra("name");
            setNewDataToStartRoute(latitude, longitude, name);
            openDirectionFragment(false);
        }
        if (requestCode == 741
                && resultCode == Activity.RESULT_OK) {//Edit To

            double latitude = data.getDoubleExtra("latitude", 0);
            double longitude = data.getDoubleExtra("longitude", 0);
            String name = data.getStringExtra("name");
            setNewDataToEndRoute(latitude, longitude, name);
            openDirectionFragment(false);
        }
    }

    /**
     * Saves the point for loadStartHistory, with coordinates narrowed to float, then updates the
     * live start. Coordinates come before the name so an empty name is labelled with the new
     * values.
     */
    public void setNewDataToStartRoute(double latitude, double longitude, String name){
        myPreferencesManager.saveFloatPreferences(FROM_LAT_PREF, (float) latitude);
        myPreferencesManager.saveFloatPreferences(FROM_LNG_PREF, (float) longitude);
        myPreferencesManager.saveStringPreferences(FROM_NAME_PREF, name);

        setStartCoordinates(latitude, longitude);
        setStartName(name);
    }

    @Override
    public void setNewDataToEndRoute(double latitude, double longitude, String name){
        myPreferencesManager.saveFloatPreferences(TO_LAT_PREF, (float) latitude);
        myPreferencesManager.saveFloatPreferences(TO_LNG_PREF, (float) longitude);
        myPreferencesManager.saveStringPreferences(TO_NAME_PREF, name);

        setEndCoordinates(latitude, longitude);
        setEndName(name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != android.R.id.home) return super.onOptionsItemSelected(item);
        if (getDirectionFragment.isAdded()) {
            closeDirectionFragment();
            return true;
        }
        finish();
        return false;
    }

    /**
     * Launches the map tip only when isRoutongShow is false and the stored counter
     * "tip_tab_key_map" is 0. A separate preferences manager is created for the read.
     */
    private void showTip() {
        if (!isRoutongShow) {
            MyPreferencesManager myPreferencesManager = new MyPreferencesManager(this);
            int tipLaunched = myPreferencesManager.loadIntPreferences("tip_tab_key_map");
            if (tipLaunched == 0) {
                Intent tipIntent = new Intent(this, TipTabActivity.class);
                tipIntent.putExtra("tip_key", 2);
                startActivity(tipIntent);
            }
        }
    }

    /**
     * Restores the back arrow, but only when the action bar has a title.
     */
    public void setDefIconToBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.getTitle() != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("map_trigger", mapTrigger);
        if (getDirectionFragment.isAdded()){
            outState.putBoolean("is_direction_added", true);
            closeDirectionFragment();
        }

        outState.putSerializable("endDirection", endDirection);
        outState.putSerializable("startDirection", startDirection);

        super.onSaveInstanceState(outState);
    }

    /**
     * statusBarBg exists only if onCreate created it (toolbar present, KitKat or later, not
     * Foursquare). Otherwise this does nothing.
     */
    protected void setStatusBarBgVisibility(int visibility){
        if (statusBarBg!=null) statusBarBg.setVisibility(visibility);
    }
}
