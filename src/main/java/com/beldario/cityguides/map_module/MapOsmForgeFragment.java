/*
 * Shows an offline vector map from a downloaded Mapsforge file and draws the host activity's data
 * points, a selection highlight, the user's position and GraphHopper foot or vehicle routes on top
 * of it. onAttach binds the host's optional callback interfaces, onCreateView sizes the map and
 * builds the tile layer, onResume restores layers, center, routes and markers, onPause saves the
 * position and removes every non-tile layer, and onDestroyView tears the map down. Each map move
 * schedules a debounced marker refresh on a worker thread, a delayed check for a neighbouring map
 * to offer, and a short toolbar hide. Routing loads a graph into tmpHopp on a worker, computes
 * each route in an AsyncTask, and closes the graph once the pendingRoutes count of its users falls
 * to zero.
 */
package com.beldario.cityguides.map_module;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.util.PointList;
import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.AttractionsActivity;
import com.beldario.cityguides.helper.AdmobUtil;
import com.beldario.cityguides.helper.FlurryUtil;
import com.beldario.cityguides.helper.GeoPoint;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.LogUtils;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.ProgressManager;
import com.beldario.cityguides.helper.TipRightCornerActivity;
import com.beldario.cityguides.interfaces.OnDirectionsForge;
import com.beldario.cityguides.interfaces.OnEventSend;
import com.beldario.cityguides.interfaces.OnLongClickHelper;
import com.beldario.cityguides.interfaces.OnSuperMap;
import com.beldario.cityguides.interfaces.OnSuperMapToolbar;
import com.beldario.cityguides.map_module.helper.MarkerIconHelper;
import com.beldario.cityguides.map_module.route.FavoriteRouteMapActivity;
import com.beldario.cityguides.map_module.route.RouteMapActivity;
import com.beldario.cityguides.menu.DownloadButton;
import com.beldario.cityguides.views.BigCircleView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.ReadBuffer;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;

/**
 * Fields here are touched from the main thread, AsyncTasks and plain threads; markersLayer is
 * guarded by the fragment's own monitor in addMarkers, the tile layer's onTap and onPause.
 */
@SuppressWarnings("UnusedParameters")
public class MapOsmForgeFragment extends Fragment implements OpenStreetMapConstants {

    private static final String LOG_TAG = "MapOsmForgeFragment";
    /**
     * Holds the MyMarker layers currently on the map for data items, so a refresh can keep, remove
     * or add them by server_id instead of redrawing everything.
     */
    private Collection<Layer> markersLayer;
    private TextView percentText;
    private ProgressManager progressManager;
    private int titleColor;
    protected MapView mapView;
    /**
     * The one overlay reused to highlight the tapped marker; it is hidden until a tap and gets a
     * new bitmap and offset on each selection.
     */
    private Marker selectedMarker;
    private FrameLayout relationContainer;
    private MarkerIconHelper markerIconHelper;
    public DownloadButton myDownloadButton;
    private ProgressBar progressBar;
    /**
     * True while loadGraphStorage is loading a graph; isReady reports false during that time, even
     * when an older tmpHopp still exists.
     */
    private boolean prepareInProgress;
    /**
     * The loaded routing graph; loadGraphStorage replaces it and cleanHopper closes it and sets it
     * to null.
     */
    private GraphHopper tmpHopp;
    /**
     * Counts route calculations and waiting guide threads that still need tmpHopp; releaseHopper
     * closes the graph when the count reaches zero.
     */
    private final AtomicInteger pendingRoutes = new AtomicInteger();
    private OnSuperMapToolbar onSuperMapToolbar;
    private OnDirectionsForge onDirectionsForge;
    /**
     * Successful route responses in calculation order; restoreDirections redraws them after
     * onPause has removed the polylines.
     */
    public ArrayList<GHResponse> myResponseList = new ArrayList<>();
    private OnEventSend onEventSend;
    private String mapUrl;
    private SuperMapActivity.DataType dataType;
    /**
     * Size of the map download in bytes, read from preferences and shown in megabytes.
     */
    private float mapDataSize = 0;
    private OnLongClickHelper onLongClickHelper;
    /**
     * Sum in kilometres of the routes drawn so far; deleteRoute and onPause set it back to 0.
     */
    private double totalDistance = 0;
    /**
     * Endpoints of the last calcPath after off-map points are replaced by the map center;
     * showRoute centers on the destination and showWholeRouteOnMap frames both.
     */
    private double fromLat;
    private double fromLon;
    private double toLat;
    private double toLon;
    /**
     * Polylines added by drawRoute, kept so deleteRoute can take them off the map.
     */
    private ArrayList<Polyline> routeLayerList = new ArrayList<>();
    private OnSuperMap onSuperMap;
    private SuperMapActivity superMapActivity;
    private MyLocationOverlay myLocationOverlay;
    protected boolean isRequestToPaidMapsNeed = false;
    /**
     * One-shot target from the arguments; chooseMapCenter centers on it once and then sets both to
     * 0, and 0 in either means no target.
     */
    private double goToLatitude;
    private double goToLongitude;
    private TileCache tileCache;
    private TileRendererLayer tileRendererLayer;
    /**
     * Markers that were in the visible bounds at the last refresh, compared with the new set to
     * find markers that left or arrived.
     */
    private SparseArray<HashMap<String, String>> previousFilteredData;
    private MyPreferencesManager myPreferencesManager;
    private View fragmentView;
    private String appId = "";

    /**
     * dataType starts as MARKERS and is replaced in onCreateView when the arguments carry one.
     */
    public MapOsmForgeFragment() {
        dataType = SuperMapActivity.DataType.MARKERS;
    }

    /**
     * Packs the options into the arguments bundle, which the system restores with the fragment,
     * and onCreateView reads them back by these keys: offsetToolbar as "margin", offsetBanner as
     * "adsMargin", siteId as "appId" and admobId as "admobBannerId".
     */
    public static MapOsmForgeFragment newInstance(SuperMapActivity.DataType dataType, int titleColorValue,
                                                  int offsetToolbar, boolean singleMap,
                                                  String admobId, double goToLat, double goToLong,
                                                  int offsetBanner, String siteId) {
        MapOsmForgeFragment fragment = new MapOsmForgeFragment();
        Bundle args = new Bundle();
        args.putSerializable("dataType", dataType);
        args.putInt("titleColor", titleColorValue);
        args.putInt("margin", offsetToolbar);
        args.putString("appId", siteId);
        args.putInt("adsMargin", offsetBanner);
        args.putBoolean("isSingle", singleMap);
        args.putString("admobBannerId", admobId);
        args.putDouble("goToLatitude", goToLat);
        args.putDouble("goToLongitude", goToLong);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a SuperMapActivity: this cast has no catch, so any other host throws
        // here; each interface below is optional and becomes null when the host doesn't implement
        // it.
        superMapActivity = (SuperMapActivity) context;
        markerIconHelper = new MarkerIconHelper(context);
        myPreferencesManager = new MyPreferencesManager(context);
        try {
            onSuperMapToolbar = (OnSuperMapToolbar) context;
        } catch (ClassCastException e) {
            onSuperMapToolbar = null;
        }
        try {
            onDirectionsForge = (OnDirectionsForge) context;
        } catch (ClassCastException e) {
            onDirectionsForge = null;
        }
        try {
            onLongClickHelper = (OnLongClickHelper) context;
        } catch (ClassCastException e) {
            onLongClickHelper = null;
        }
        try {
            // loadAds, createLayers, showDownloadOtherMapButtonAsync and stopMyPositionListener
            // call onSuperMap without a null check, so those paths need a host that implements
            // OnSuperMap.
            onSuperMap = (OnSuperMap) context;
        } catch (ClassCastException e) {
            onSuperMap = null;
        }
        try {
            onEventSend = (OnEventSend) context;
        } catch (ClassCastException e) {
            onEventSend = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        // Without this call onCreateOptionsMenu is not invoked and the route menu item never
        // appears.
        setHasOptionsMenu(true);
        // A view from an earlier creation may still sit in its old parent; it is detached first,
        // and the field is then replaced by a fresh inflation.
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null)
                parent.removeView(fragmentView);
        }
        // Without arguments the margins stay 0, isSingle false, the banner id empty and dataType
        // keeps the constructor default.
        Bundle b = getArguments();
        int adsMargin = 0, margin = 0;
        boolean isSingle = false;
        String admobBannerId = "";
        if (b != null) {
            titleColor = b.getInt("titleColor");
            dataType = (SuperMapActivity.DataType) b.getSerializable("dataType");
            margin = b.getInt("margin");
            adsMargin = b.getInt("adsMargin");
            isSingle = b.getBoolean("isSingle");
            admobBannerId = b.getString("admobBannerId");
            appId = b.getString("appId");
            goToLatitude = b.getDouble("goToLatitude");
            goToLongitude = b.getDouble("goToLongitude");
        }

        fragmentView = inflater.inflate(R.layout.map_osm_fragment_vector, container, false);

        // Route screens show the drawing tip before the rest of the view is set up.
        if (superMapActivity instanceof RouteMapActivity) {
            showTip();
        }

        RelativeLayout first = (RelativeLayout) fragmentView.findViewById(R.id.map_osm_fragment_vector_first);
        if (onSuperMapToolbar != null) {
            first.setPadding(0, 0, 0, 0);
        }
        // A map sharing the screen with a toolbar is pushed down by the toolbar height passed in
        // as "margin".
        if (!isSingle) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) first.getLayoutParams();
            layoutParams.setMargins(0, margin, 0, 0);
            first.setLayoutParams(layoutParams);
        }

        superMapActivity.setUpBuyLayout();

        FrameLayout mapLayout = (FrameLayout) fragmentView.findViewById(R.id.map_osm_fragment_vector_maplayout);
        // loadAds must run before the height is computed, since the banner decides how much is
        // subtracted; initMap must run before createLayers, which needs mapView and tileCache.
        boolean isAdsLoad = loadAds(admobBannerId, first, mapLayout);
        int mapHeight = getMapViewHeight(isAdsLoad, adsMargin, margin, isSingle);
        Log.d(LOG_TAG, "mapHeight: " + mapHeight);
        initMap(mapLayout, mapHeight);
        createLayers();

        mapUrl = myPreferencesManager.loadStringPreferences("offline_map_url");
        // The stored URL is rewritten to its "-v3" archive, so "city.zip" becomes "city-v3.zip".
        mapUrl = mapUrl.replace(".zip", "-v3.zip");

        // Example: "5242880" bytes divided by 1048576 gives 5.0, shown as "5.00 Mb"; a non-numeric
        // value shows a toast and then "0.00 Mb". The separator follows the default locale.
        String size = myPreferencesManager.loadStringPreferences("offline_map_file_size_v3");
        if (!size.isEmpty()) {
            try {
                mapDataSize = Float.parseFloat(size);
            } catch (NumberFormatException e) {
                mapDataSize = 0;
                Toast.makeText(superMapActivity, "Map size error", Toast.LENGTH_SHORT).show();
            }
            TextView sizeTextView = (TextView) fragmentView.findViewById(R.id.map_osm_fragment_vector_size);
            String sizeText = String.format("%.2f",
                    (mapDataSize / 1048576F));
            sizeText = String.format("%s Mb", sizeText);
            sizeTextView.setText(sizeText);
        }

        LinearLayout containerLicence = (LinearLayout) fragmentView.findViewById(R.id.license_container);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) containerLicence.getLayoutParams();
        if (isAdsLoad) {
            // 50 dp is converted to pixels with the display density, so at density 3 the license
            // text is lifted 150 px above the banner.
            int marginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                    getContext().getResources().getDisplayMetrics());
            layoutParams.setMargins(0, 0, 0, marginPixels);
        } else {
            layoutParams.setMargins(0, 0, 0, 0);
        }
        containerLicence.setLayoutParams(layoutParams);
        TextView licence = (TextView) fragmentView.findViewById(R.id.license_text);
        licence.setMovementMethod(LinkMovementMethod.getInstance());

        TextView licenceTV = (TextView) fragmentView.findViewById(R.id.elevate_license_text);
        licenceTV.setMovementMethod(LinkMovementMethod.getInstance());
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.map_osm_fragment_vector_progressbar);
        percentText = (TextView) fragmentView.findViewById(R.id.map_osm_fragment_vector_progress_value);
        myDownloadButton = (DownloadButton) fragmentView.findViewById(R.id.map_osm_fragment_vector_download);
        relationContainer = (FrameLayout) fragmentView.findViewById(R.id.map_osm_fragment_vector_relation_container);
        myDownloadButton.setBackGround(titleColor);
        showCircles();
        // progressManager exists only after this point, and onPause and onResume use it without a
        // check.
        progressManager = new ProgressManager(superMapActivity, myPreferencesManager);
        LinearLayout zoom = (LinearLayout) fragmentView.findViewById(R.id.offline_map_zoom_container);
        // A single map has no toolbar offset, so the zoom buttons are centered vertically with no
        // margins.
        if (isSingle) {
            RelativeLayout.LayoutParams layoutParamsZoom = (RelativeLayout.LayoutParams) zoom.getLayoutParams();
            layoutParamsZoom.setMargins(0, 0, 0, 0);
            layoutParamsZoom.addRule(RelativeLayout.CENTER_VERTICAL);
            zoom.setLayoutParams(layoutParamsZoom);
        }
        setPlusCircle();
        setMinusCircle();

        return fragmentView;
    }

    /**
     * The marker has no position yet and stays hidden until showSelectedMarker; it is added after
     * the tile layer and so drawn above it. A vertical offset of minus half the height places the
     * bitmap's bottom edge on the point.
     */
    private void addSelectedLayer() {
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(
                getContext().getResources().getDrawable(R.drawable.circle_selected));
        selectedMarker =
                new Marker(null, bitmap, 0, -bitmap.getHeight() / 2);
        selectedMarker.setVisible(false);
        mapView.addLayer(selectedMarker);
    }

    /**
     * Does nothing when addSelectedLayer has not run; the second argument to setVisible asks the
     * map to redraw.
     */
    private void showSelectedMarker(@NonNull LatLong latLong, Bitmap bitmap, int verticalOffset) {
        Log.d(LOG_TAG, "showSelectedMarker");
        if (selectedMarker != null) {
            selectedMarker.setLatLong(latLong);
            selectedMarker.setVisible(true, true);
            selectedMarker.setVerticalOffset(verticalOffset);
            selectedMarker.setBitmap(bitmap);
        }
    }

    private void hideSelectedMarker() {
        Log.d(LOG_TAG, "hideSelectedMarker");
        if (selectedMarker != null) {
            selectedMarker.setVisible(false);
        }
    }

    /**
     * Starts from the full screen height in pixels and subtracts the toolbar margin for shared
     * maps and the banner height when a banner loads; below KitKat half the banner margin is also
     * subtracted, banner or not. Example: 1920 px, margin 168, banner 150, shared map, KitKat or
     * later gives 1920 − 168 − 150 = 1602, residue 2, so 10 − 2 + 1602 = 1610.
     */
    private int getMapViewHeight(boolean isAdsLoad, int adsMargin, int margin, boolean isSingle) {
        int mapHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        /* Экран с рекламой и тулбаром */
        if (isAdsLoad) {
            if (isSingle) {
                mapHeight -= adsMargin;
            } else {
                mapHeight -= margin;
                mapHeight -= adsMargin;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                mapHeight -= adsMargin / 2;
            }
        } else {
            if (!isSingle) {
                mapHeight -= margin;
            }
            /* Экран без рекламы */
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                mapHeight -= adsMargin / 2;
            }
        }
        // round up to the next multiple of 10
        int pattern = 10;
        int residue = mapHeight % 10;
        mapHeight = pattern - residue + mapHeight;

        return mapHeight;
    }

    private void setPlusCircle() {
        BigCircleView plus = (BigCircleView) fragmentView.findViewById(R.id.offline_map_plus);
        if (plus != null) {
            // Below KitKat the white icon with the title color as pressed background is used,
            // otherwise the black icon on white; setMinusCircle follows the same rule.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                plus.setPressedBackground(titleColor);
                plus.setImageResource(R.drawable.ic_add_white_24dp);
            } else {
                plus.setPressedBackground(Color.WHITE);
                plus.setImageResource(R.drawable.ic_add_black_24dp);
            }
            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mapView != null) {
                        int zoom = mapView.getModel().mapViewPosition.getZoomLevel();
                        // 19 is the same ceiling that initMap sets with setZoomLevelMax.
                        if (zoom < 19) {
                            mapView.getModel().mapViewPosition.setZoomLevel((byte) (zoom + 1));
                        }
                    }
                }
            });
        }
    }

    /**
     * A banner is added only when an ad unit id is given, the "offline_map_access" preference is 0
     * and the internet is available; otherwise the map layout's margins are cleared so the map
     * fills the space. The result means a request was sent, not that an ad arrived.
     */
    @SuppressWarnings("ConstantConditions")
    private boolean loadAds(String admobId, RelativeLayout relativeLayout, FrameLayout mapLayout) {
        int mapAccess = myPreferencesManager.loadIntPreferences("offline_map_access");

        if (admobId != null && !admobId.isEmpty() && mapAccess == 0 && onSuperMap.isInternetAvailable()) {
            AdView adView = new AdView(getContext());
            adView.setAdUnitId(admobId);
            adView.setAdSize(AdSize.BANNER);
            adView.loadAd(AdmobUtil.getRequest());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relativeLayout.addView(adView, lp);
            return true;
        } else {
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) mapLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            mapLayout.setLayoutParams(layoutParams);
        }
        return false;
    }

    private void setMinusCircle() {
        BigCircleView minus = (BigCircleView) fragmentView.findViewById(R.id.offline_map_minus);
        if (minus != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                minus.setPressedBackground(titleColor);
                minus.setImageResource(R.drawable.ic_remove_white_24dp);
            } else {
                minus.setPressedBackground(Color.WHITE);
                minus.setImageResource(R.drawable.ic_remove_black_24dp);
            }
            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {   //zoom 2-19
                    if (mapView != null) {
                        int zoom = mapView.getModel().mapViewPosition.getZoomLevel();
                        // 2 is the floor initMap sets with setZoomLevelMin.
                        if (zoom > 2) {
                            mapView.getModel().mapViewPosition.setZoomLevel((byte) (zoom - 1));
                        }
                    }
                }
            });
        }
    }

    /**
     * "city.zip" becomes "city"; the same base names the map file and the "city-gh" graph folder.
     */
    private String getFileName() {
        String fileName = myPreferencesManager.loadStringPreferences("offline_map_name");
        fileName = fileName.replace(".zip", "");
        return fileName;
    }

    /**
     * Without GPS permission it only asks for it; with permission it centers on the overlay's last
     * fix, or shows a toast when there is no overlay or no fix yet.
     */
    public void findMyLocation() {
        Log.d(LOG_TAG, "findMyLocation");
        if (onSuperMap != null && !onSuperMap.checkGpsPermission()) {
            onSuperMap.requestGpsPermission();
            return;
        }
        if (mapView != null && myLocationOverlay != null && myLocationOverlay.getLastLocation() != null) {
            mapView.getModel().mapViewPosition.setCenter(new LatLong(myLocationOverlay.getLastLocation().getLatitude(), myLocationOverlay.getLastLocation().getLongitude()));
        } else {
            Toast.makeText(superMapActivity, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The map circles come back only when onSuperMap exists, since the info window belongs to it.
     */
    private void hideInfoWindow() {
        if (onSuperMap != null) {
            onSuperMap.hideInfoWindow();
            showCircles();
        }
    }

    private void showCircles() {
        superMapActivity.hideCircles();
        superMapActivity.showSecondSmallCircle(View.VISIBLE);
        if (onDirectionsForge != null)
            onDirectionsForge.showBigCircle(View.VISIBLE);
    }

    /**
     * Only route screens have this view; it is made visible even when the host returns no
     * distance, and then keeps its old text.
     */
    public void showRoteDistance() {
        if (superMapActivity instanceof RouteMapActivity) {
            TextView routeDistance = (TextView) fragmentView.findViewById(R.id.map_osm_fragment_vector_route_distance);
            routeDistance.setVisibility(View.VISIBLE);
            String distance = ((RouteMapActivity) superMapActivity).getAllDistance();
            if (distance != null) {
                routeDistance.setText(distance + " km.");
            }
        }
    }

    /**
     * Rebuilds the tile layer and selection marker, optionally adds the position overlay, then
     * moves to the default center and zoom.
     */
    public void refreshMap(boolean withPositionListener) {
        Log.d(LOG_TAG, "onResume");
        createLayers();
        if (withPositionListener) {
            addPositionListener();
        }
        setDefaultCenter();
    }

    private void initMap(FrameLayout mapLayout, int mapHeight) {
        // The graphic factory must exist before MapView is created and before any drawable is
        // converted to a Mapsforge bitmap.
        AndroidGraphicFactory.createInstance(superMapActivity.getApplication());
        mapView = new MapView(superMapActivity);
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(false);
        mapView.setZoomLevelMax((byte) 19);
        mapView.setZoomLevelMin((byte) 2);
        mapView.setBuiltInZoomControls(false);
        // These limits belong to the built-in zoom controls, which are switched off above; the
        // on-screen plus and minus buttons enforce 2 to 19 themselves.
        mapView.getMapZoomControls().setZoomLevelMin((byte) 7);
        mapView.getMapZoomControls().setZoomLevelMax((byte) 20);
        Log.d(LOG_TAG, "mapLayout.getHeight(): " + mapLayout.getHeight());
        FrameLayout.LayoutParams mapLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                mapHeight);
        mapLayout.addView(mapView, mapLayoutParams);
        // The tile cache is named "mapcache" and sized from the tile size with a screen ratio of 1
        // and the frame buffer's overdraw factor; onDestroyView destroys it.
        tileCache = AndroidUtil.createTileCache(superMapActivity, "mapcache",
                mapView.getModel().displayModel.getTileSize(), 1f,
                mapView.getModel().frameBufferModel.getOverdrawFactor());
        // The observer is registered once per MapView, so a new view after onDestroyView gets its
        // own.
        addMapPositionChangeListener();
    }

    /**
     * Checked by the retry in loadGraphStorage. Each load increments it on the worker thread, and
     * onPostExecute sets it back to 0 once the graph loads or the third try fails.
     */
    int x = 0;

    /**
     * On a worker thread it closes any earlier graph, builds a mobile GraphHopper and loads
     * "<folder>/<name>-gh"; routes must wait for this, which isReady and the guide threads check.
     * onPostExecute runs on the main thread and retries on error as the x field describes.
     */
    public void loadGraphStorage(final String routingType) {
        new GHAsyncTask<Void, Void, Path>() {
            protected Path saveDoInBackground(Void... v) throws Exception {
                x++;
                // Set before tmpHopp is replaced, so isReady stays false while the new graph is
                // not yet loaded.
                prepareInProgress = true;
                if (tmpHopp != null) {
                    tmpHopp.close();
                }
                tmpHopp = new GraphHopper().forMobile();
                Helper helper = new Helper(getContext());
                String mobotexFolder = helper.getMobotexFolder();
                File folder = new File(mobotexFolder);
                // The listing is only logged, to show which files the folder holds.
                File[] files = folder.listFiles();
                for (File file : files) {
                    LogUtils.debug(LOG_TAG, "Path: " + file.getAbsolutePath());
                }
                String fileName = getFileName();
                tmpHopp.load(new File(folder, fileName + "-gh").getAbsolutePath());
                return null;
            }

            protected void onPostExecute(Path path) {
                if (hasError()) {
                    Log.d(LOG_TAG, "An error happend while creating graph:" + getErrorMessage());
                    if (x < 3) {
                        loadGraphStorage(routingType);
                        return;
                    }
                } else {
                    Log.d(LOG_TAG, "Finished loading graph.");
                }
                x = 0;
                // Cleared on success and after the last failed try, so a failed load leaves
                // isReady depending on whether tmpHopp is set.
                prepareInProgress = false;
            }
        }.execute();
    }

    public Location getLastLocation() {
        Location currentLocation = null;
        if (myLocationOverlay != null) {
            currentLocation = myLocationOverlay.getLastLocation();
        }
        return currentLocation;
    }

    /**
     * Closing releases the graph's storage, and System.gc asks the runtime to reclaim its memory
     * soon.
     */
    private void cleanHopper() {
        Log.d(LOG_TAG, "Clear hopper");
        if (tmpHopp != null)
            tmpHopp.close();
        tmpHopp = null;
        System.gc();
    }

    /**
     * Example with one guide segment: timerRequest raises the count to 1, startCalculate to 2, the
     * timer thread's release brings it to 1 and onPostExecute to 0, which closes the graph.
     */
    private void releaseHopper() {
        if (pendingRoutes.decrementAndGet() == 0) {
            cleanHopper();
        }
    }

    /**
     * True when a map move may hide the toolbar; false during the 2 s before it is shown again.
     */
    private boolean waiter3 = true;

    /**
     * True when no marker refresh is pending; addMarkers sets it back to true when it finishes or
     * returns early, so map moves in between start no extra refresh.
     */
    private boolean waiter = true;

    /**
     * Runs on every map move; the refresh is posted through runOnUiThread so the Handler binds to
     * the main looper, and fires 500 ms later to let a burst of moves settle before the worker
     * thread filters markers.
     */
    private void startAsyncUpdateMarkers() {
        if (superMapActivity.data == null || superMapActivity.data.size() == 0) {
            return;
        }

        if (waiter) {
            waiter = false;
            superMapActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshAllMarkersAsync(true);
                        }
                    }, 500);
                }
            });
        }
    }

    private void addMapPositionChangeListener() {
        if (mapView == null) {
            return;
        }
        // onChange fires for each change of center or zoom, so all three actions must stay cheap
        // or debounce themselves.
        Observer observer = new Observer() {
            @Override
            public void onChange() {
                startAsyncUpdateMarkers();
                showDownloadOtherMapButtonAsync();
                showToolbar();
            }
        };

        if (mapView != null) {
            mapView.getModel().mapViewPosition.addObserver(observer);
        }
    }

    /**
     * The first move hides the toolbar and it returns 2000 ms later; moves in between are ignored,
     * so the toolbar reappears 2 s after the first move, not the last.
     */
    private void showToolbar() {
        if (onSuperMapToolbar == null) {
            return;
        }

        if (!waiter3) {
            return;
        }
        waiter3 = false;

        superMapActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onSuperMapToolbar.hideToolbar();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        waiter3 = true;
                        onSuperMapToolbar.showToolbar();
                    }
                }, 2000);
            }
        });
    }

    /**
     * True when no neighbouring-map check is running; showDownloadOtherMapButton sets it back to
     * true.
     */
    private boolean waiter2 = true;

    /**
     * The check runs on its own thread with a private Looper so a Handler can delay it by 1500 ms
     * there; quitting the looper after the check ends the thread. Nothing runs without internet.
     */
    private void showDownloadOtherMapButtonAsync() {
        if (waiter2 && onSuperMap.isInternetAvailable()) {
            waiter2 = false;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            showDownloadOtherMapButton();
                            Looper.myLooper().quit();
                        }
                    }, 1500);
                    Looper.loop();
                }
            });
            t.start();
        }
    }

    /**
     * Runs on that background thread: when the center of the visible box lies in the downloaded
     * map the offer is hidden; otherwise bindHelper fills relationContainer and the container is
     * shown only if it received children.
     */
    private void showDownloadOtherMapButton() {
        Log.d(LOG_TAG, "showDownloadOtherMapButton");
        if (mapView == null) {
            return;
        }
        BoundingBox zoom = mapView.getBoundingBox();
        LatLong centerPoint = zoom.getCenterPoint();
        final double lat = centerPoint.getLatitude();
        final double lng = centerPoint.getLongitude();

        if (superMapActivity.bindHelper.isPointOnMap(lat, lng, myPreferencesManager)) {
            waiter2 = true;
            superMapActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    relationContainer.setVisibility(View.GONE);
                }
            });
            return;
        }

        superMapActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

        superMapActivity.bindHelper.addMapToContainer(onEventSend, superMapActivity, relationContainer,
                lat, lng, myPreferencesManager);
        superMapActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (relationContainer.getChildCount() > 0) {
                    relationContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        waiter2 = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * SparseArray.get takes a key, not an index, so this loop relies on getMarkersInBounds keying
     * entries 0 to size − 1.
     */
    private boolean checkServerIdInPreviousLayer(String name) {
        for (int i = 0; i < previousFilteredData.size(); i++) {
            if (name.equals(previousFilteredData.get(i).get("server_id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on a worker thread under the fragment's lock. Example: previous {A, B}, now {B, C}: B
     * is kept, deleteOtherMarkers removes A and only C is added. On the first run, or after
     * onPause clears the previous set, every marker in bounds is added.
     */
    private synchronized void addMarkers() {

        Log.d(LOG_TAG, "addMarkers");

        if (mapView == null || superMapActivity == null) {
            waiter = true;
            return;
        }

        if (superMapActivity.data != null) {

            Set<String> currentLayerServerIds = new HashSet<>();
            // Attractions screens are passed to the bounds filter as their own case.
            boolean isAttractions = dataType.equals(SuperMapActivity.DataType.ATTRACTIONS);

            SparseArray<HashMap<String, String>> filteredData = superMapActivity.mapHelper.getMarkersInBounds(
                    superMapActivity.data, mapView.getBoundingBox(), null, isAttractions);

            if (previousFilteredData != null) {

                for (int i = 0; i < filteredData.size(); i++) {
                    String serverId = filteredData.get(i).get("server_id");
                    boolean check = checkServerIdInPreviousLayer(serverId);
                    if (check) {
                        currentLayerServerIds.add(serverId);
                    }
                }

                deleteOtherMarkers(filteredData);
            }

            // Stored before the new markers are added, so the next refresh compares against this
            // set.
            previousFilteredData = filteredData;
            if (markersLayer == null) {
                markersLayer = new ArrayList<>();
            }

            for (int i = 0; i < filteredData.size(); i++) {
                HashMap<String, String> marker = filteredData.get(i);

                String serverId = marker.get("server_id");

                // Markers that stayed in bounds keep their existing layer and are not added twice.
                if (!currentLayerServerIds.contains(serverId)) {
                    addSingleMarker(marker);
                }
            }

            Log.d(LOG_TAG, "markersLayer.size() = " + markersLayer.size());
        }
        waiter = true;
    }

    /**
     * For each previous server_id, the inner loop runs one step past the current entries; reaching
     * it without a match removes the marker, also when filteredData is empty. Any exception during
     * removal is logged and the scan goes on.
     */
    private void deleteOtherMarkers(SparseArray<HashMap<String, String>> filteredData) {
        for (int i = 0; i < previousFilteredData.size(); i++) {

            String previousServerId = previousFilteredData.get(i).get("server_id");

            for (int j = 0; j <= filteredData.size(); j++) {
                String currentServerId = j < filteredData.size() ? filteredData.get(j).get("server_id") : null;
                if (previousServerId.equals(currentServerId)) {
                    break;
                }
                if (j == filteredData.size()) {
                    try {
                        // Continuing here ends the inner loop, since this is its last step, and
                        // the scan goes on with the next previous id.
                        if (markersLayer == null || mapView == null) {
                            continue;
                        }
                        for (Iterator<Layer> it = markersLayer.iterator(); it.hasNext(); ) {
                            Layer object = it.next();
                            // Only addSingleMarker fills markersLayer, and it adds MyMarker
                            // objects, so the cast holds.
                            MyMarker marker = (MyMarker) object;
                            if (marker.getServerId().equals(previousServerId)) {

                                if (mapView == null) {
                                    waiter = true;
                                    return;
                                }
                                LayerManager layerManager = mapView.getLayerManager();
                                if (layerManager == null) {
                                    waiter = true;
                                    return;
                                }
                                Layers layers = layerManager.getLayers();
                                if (layers == null) {
                                    waiter = true;
                                    return;
                                }
                                // Removing from both the list and the map keeps onTap, which reads
                                // the list, from matching a marker no longer drawn.
                                it.remove();
                                layers.remove(object);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Exception", e);

                    }
                }
            }
        }
    }


    /**
     * Items whose latitude or longitude is not a number are skipped. On attractions screens an
     * icon_url selects a downloaded icon, else the category icon, both centered on the point;
     * elsewhere favorites use the favorite icon centered and other items the category icon lifted
     * by half its height so its bottom sits on the point.
     */
    private void addSingleMarker(HashMap<String, String> item) {
        Bitmap bitmap = null;
        double latitude;

        String latitudeString = item.get("latitude");
        try {
            latitude = Double.valueOf(latitudeString);
        } catch (NumberFormatException e) {
            return;
        }
        double longitude;
        String longitudeString = item.get("longitude");
        try {
            longitude = Double.valueOf(longitudeString);
        } catch (NumberFormatException e) {
            return;
        }
        LatLong latLong = new LatLong(latitude, longitude);

        int verticalOffset = 0;

        if (superMapActivity instanceof AttractionsActivity) {
            String icon = item.get("icon_url");
            Drawable drawable;
            if (icon != null && !icon.isEmpty()) {
                drawable = markerIconHelper.getDrawableIconForAttractions(item, onSuperMap.isInternetAvailable(),
                        appId, icon);
            } else {
                drawable = markerIconHelper.getDrawableIcon(item);
            }

            if (drawable != null) {
                bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
            }
        } else {
            String favorite = item.get("favorite");
            if (favorite != null && favorite.equals("1")) {
                Drawable drawable = markerIconHelper.getFavIcon();
                if (drawable != null) {
                    bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
                }
            } else {
                Drawable drawable = markerIconHelper.getDrawableIcon(item);
                if (drawable != null) {
                    bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
                    verticalOffset = -bitmap.getHeight() / 2;
                }
            }
        }

        // Without an icon the item gets no marker.
        if (bitmap == null) {
            return;
        }

        MyMarker marker = createTappableMarker(superMapActivity, bitmap, latLong, item, verticalOffset);
        // The marker joins markersLayer before the map checks below.
        markersLayer.add(marker);
        if (mapView == null) {
            waiter = true;
            return;
        }
        LayerManager layerManager = mapView.getLayerManager();
        if (layerManager == null) {
            waiter = true;
            return;
        }
        Layers layers = layerManager.getLayers();
        if (layers == null) {
            waiter = true;
            return;
        }
        // The second argument redraws the map so the new marker appears at once.
        layers.add(marker, true);
    }

    public void addPositionListener() {
        // Without GPS permission nothing happens and no prompt is shown; findMyLocation is the
        // path that asks.
        if ((onSuperMap != null && !onSuperMap.checkGpsPermission())) {
            return;
        }
        if (mapView == null) {
            Toast.makeText(getContext(), "Map is not ready", Toast.LENGTH_SHORT).show();
            return;
        } else {
            Log.d(LOG_TAG, "Have gps permission");
        }

        if (isAdded()) {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_current_position);
            if (drawable != null) {
                try {
                    Bitmap userPin = AndroidGraphicFactory.convertToBitmap(drawable);
                    // Mapsforge bitmaps are reference-counted, and this adds a reference for the
                    // overlay that holds the pin.
                    userPin.incrementRefCount();
                    // The overlay is built once per view with snapping off and reused; it is added
                    // again on each call because destroyLayers takes it off in onPause.
                    if (myLocationOverlay == null) {
                        myLocationOverlay = new MyLocationOverlay(superMapActivity,
                                mapView.getModel().mapViewPosition, userPin);
                        myLocationOverlay.setSnapToLocationEnabled(false);
                    }
                    mapView.getLayerManager().getLayers().add(myLocationOverlay);
                    if (myLocationOverlay != null) {
                        myLocationOverlay.enableMyLocation(false);
                    }
                } catch (IllegalArgumentException e) {
                    Toast.makeText(superMapActivity, "Find position error", Toast.LENGTH_SHORT).show();
                } catch (NullPointerException npe) {
                    FlurryUtil.onError("addPositionListener", "MapsForge", npe);
                }
            }
        }
    }

    /**
     * When the named map file exists it shows the map, hides the download bar and builds the tile
     * layer over it; with no file or a failed open it returns before theming, leaving
     * tileRendererLayer as it was.
     */
    private void createLayers() {
        LinearLayout downloadToolbar =
                (LinearLayout) fragmentView.findViewById(R.id.map_osm_fragment_vector_download_toolbar);
        String fileName = getFileName();
        File file = onSuperMap.getMapFile(fileName);

        if (!fileName.equals("") && file.exists()) {
            Log.d(LOG_TAG, "Файл создан");
            mapView.setVisibility(View.VISIBLE);
            downloadToolbar.setVisibility(View.GONE);
            String lang = Locale.getDefault().getLanguage();

            String mapLanguage = myPreferencesManager.loadStringPreferences("start_default_language");
            MapDataStore mapDataStore;
            // Lets the reader handle map blocks of up to 6500000 bytes.
            ReadBuffer.setMaximumBufferSize(6500000);
            try {
                // The custom reader is used when no default language is stored or it differs from
                // the device language; otherwise names come from the plain MapFile.
                if (mapLanguage.isEmpty() || !(mapLanguage.equals(lang))) {
                    // falls back to English when no name exists in the device language
                    mapDataStore = new MapFile(onSuperMap.getMapFile(fileName), lang) {
                        @Override
                        protected String extractLocalized(String rawString) {
                            String value = MapDataStore.extract(rawString, null);
                            String localValue = MapDataStore.extract(rawString, lang);

                            if (localValue.equals(value) && !lang.equals("en")) {
                                String englishValue = MapDataStore.extract(rawString, "en");
                                if (!englishValue.equals(value)) {
                                    return englishValue;
                                }
                                return value;
                            }
                            return localValue;
                        }
                    };
                } else {
                    mapDataStore = new MapFile(onSuperMap.getMapFile(fileName));
                }

                Log.d(LOG_TAG, "Create tileRendererLayer");
                tileRendererLayer = new TileRendererLayer(tileCache, mapDataStore,
                        mapView.getModel().mapViewPosition, false, true, true,
                        AndroidGraphicFactory.INSTANCE) {
                    @Override
                    public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
                        if (superMapActivity instanceof OfflineMapActivity) {
                            Log.d(LOG_TAG, "onLongPress");
                            if (onLongClickHelper != null) {
                                onLongClickHelper.createMarkerByLongClick(tapLatLong);
                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean onTap(LatLong latLong, Point thisXY, Point tapXY) {
                        Log.d(LOG_TAG, "onTap3");
                        List<Layer> markersCopy;
                        synchronized (MapOsmForgeFragment.this) {
                            // A copy taken under the lock lets the loop run while the worker
                            // thread changes markersLayer.
                            markersCopy = markersLayer == null ? null : new ArrayList<>(markersLayer);
                        }
                        if (markersCopy != null) {
                            for (Layer layer : markersCopy) {
                                MyMarker marker = (MyMarker) layer;

                                if (marker.contains(mapView.getMapViewProjection().toPixels(marker.getLatLong()),
                                        tapXY)) {
                                    // Any marker tap while a selection is shown only clears it, so
                                    // a second tap is needed to select another marker.
                                    if (selectedMarker.isVisible()) {
                                        hideInfoWindow();
                                        hideSelectedMarker();
                                        return true;
                                    }
                                    HashMap<String, String> item = marker.getItem();
                                    if (item != null) {
                                        selectMarker(getContext(), marker, item);
                                    }
                                    return true;
                                }
                            }
                        }
                        // A tap on empty map closes the info window and removes the highlight.
                        hideInfoWindow();
                        hideSelectedMarker();
                        return false;
                    }
                };
            } catch (MapFileException e) {
                if (superMapActivity != null) {
                    FlurryUtil.onError("offline map", "MapFileException", e);
                }
            } catch (RuntimeException e) {
                FlurryUtil.onError("offline map", "RuntimeException", e);
            }
        }

        if (tileRendererLayer == null) {
            return;
        }

        XmlRenderTheme renderTheme;
        try {
            // The Elevate.xml asset theme is used, falling back to the library's default theme
            // when the asset cannot be read.
            renderTheme = new AssetsRenderTheme(getContext(), "", "Elevate.xml");
        } catch (IOException e) {
            renderTheme = InternalRenderTheme.DEFAULT;
        }
        tileRendererLayer.setXmlRenderTheme(renderTheme);
        mapView.getLayerManager().getLayers().add(tileRendererLayer);

        // Added after the tile layer so the highlight draws above the tiles.
        addSelectedLayer();
    }

    /**
     * An endpoint outside the downloaded map is replaced by the stored map center and flagged, so
     * onPostExecute warns. The final coordinates are kept in fields for showRoute and
     * showWholeRouteOnMap.
     */
    public void calcPath(double fromLat, double fromLon, double toLat, double toLon, String routingType) {
        boolean isCoordinatesInvalid = false;
        if (!superMapActivity.bindHelper.isPointOnMap(fromLat, fromLon, myPreferencesManager)) {
            double latitudeFrom = getLatitudeCenter();
            double longitudeFrom = getLongitudeCenter();
            fromLat = latitudeFrom;
            fromLon = longitudeFrom;
            isCoordinatesInvalid = true;
        }

        if (!superMapActivity.bindHelper.isPointOnMap(toLat, toLon, myPreferencesManager)) {
            double latitudeTo = getLatitudeCenter();
            double longitudeTo = getLongitudeCenter();

            toLat = latitudeTo;
            toLon = longitudeTo;
            isCoordinatesInvalid = true;
        }

        this.fromLat = fromLat;
        this.fromLon = fromLon;
        this.toLat = toLat;
        this.toLon = toLon;

        startCalculate(fromLat, fromLon, toLat, toLon, isCoordinatesInvalid, routingType);
    }

    /**
     * Each call counts as a user of the graph until onPostExecute releases it. On Honeycomb and
     * later the task runs on the thread pool, so several guide segments can compute at the same
     * time instead of one after another.
     */
    private void startCalculate(final double fromLat, final double fromLon, final double toLat,
                                final double toLon, final boolean coordinatesInvalid, final String routingType) {
        Log.d(LOG_TAG, "calculating path ..." + fromLat + ", " + fromLon + "," + toLat + "," + toLon +
                ", type = " + routingType);
        superMapActivity.sendEvent("map", "vector", "start calc route");
        pendingRoutes.incrementAndGet();
        AsyncTask<Void, Void, GHResponse> asyncTask = new AsyncTask<Void, Void, GHResponse>() {
            int errorCode = 0; // 1: hopper in wrong state (map needs update), 2: route can't be calculated

            @Override
            protected GHResponse doInBackground(Void... v) {
                GHResponse resp;
                // A 0 latitude or longitude at the start returns null with errorCode 0, which
                // shows the "Check coordinates" toast.
                if (fromLat == 0 || fromLon == 0) {
                    return null;
                }
                try {
                    GHRequest req = new GHRequest(fromLat, fromLon,
                            toLat,
                            toLon)
                            .setVehicle(routingType)
                            .setAlgorithm("dijkstrabi");
                    req.getHints().put("instructions", "false"); //Убираем информацию о дороге
                    resp = tmpHopp.route(req);
                    return resp;
                } catch (IllegalStateException e) {
                    // An IllegalStateException from routing leads to the "update your map"
                    // message; any other runtime failure leads to "route not found".
                    errorCode = 1;
                    return null;
                } catch (NullPointerException e) {
                    errorCode = 2;
                    return null;
                } catch (RuntimeException e) {
                    errorCode = 2;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(GHResponse resp) {
                if (coordinatesInvalid) {
                    Toast.makeText(superMapActivity, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
                }
                // The graph is closed once no other calculation still uses it, whether this one
                // succeeds or not, so each new route needs a fresh loadGraphStorage first. Without
                // it tmpHopp is null, route() throws NullPointerException, and errorCode becomes 2.
                releaseHopper();
                Log.d("Test", "resp = " + resp);
                if (resp != null && !resp.hasErrors()) {
                    Log.d("Test", "resp OK");
                    showRoute(resp);
                } else {
                    superMapActivity.sendEvent("map", "vector", "end calc route with error");
                    if (errorCode == 1) {
                        Toast.makeText(superMapActivity, getString(R.string.update_your_map), Toast.LENGTH_SHORT).show();
                        deleteRoute();
                    } else if (errorCode == 2) {
                        Toast.makeText(superMapActivity, getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
                        deleteRoute();
                    } else {
                        deleteRoute();
                        Toast.makeText(superMapActivity, "Error. Check coordinates.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
        else
            asyncTask.execute();
    }


    /**
     * Centers on the destination, stores the response for later redraws, refreshes markers and
     * then draws the line and adds its distance.
     */
    private void showRoute(GHResponse resp) {
        Log.d(LOG_TAG, "calc success");
        superMapActivity.sendEvent("activation", "get directions", "load");
        superMapActivity.sendEvent("map", "vector", "end calc route success");
        if (mapView != null) {
            mapView.getModel().mapViewPosition.setCenter(new LatLong(toLat, toLon));
        }
        myResponseList.add(myResponseList.size(), resp);
        if (onDirectionsForge != null) {
            onDirectionsForge.showRouteInfo();
        }
        startAsyncUpdateMarkers();

        createRoute(resp);
    }

    /**
     * The route info is hidden, always on the main thread; then it returns early when nothing is
     * drawn, leaving myResponseList and totalDistance as they are.
     */
    protected void deleteRoute() {
        superMapActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (onDirectionsForge != null) {
                    onDirectionsForge.hideRouteInfo();
                }
            }
        });
        if (routeLayerList.size() == 0)
            return;
        totalDistance = 0;
        for (int i = 0; i < routeLayerList.size(); i++) {
            Polyline polyline = routeLayerList.get(i);
            if (polyline == null || mapView == null) {
                continue;
            }
            mapView.getLayerManager().getLayers().remove(polyline);
        }
        myResponseList.clear();
    }

    private void drawRoute(GHResponse resp) {
        Log.d(LOG_TAG, "draw calc");
        Polyline polyline = createPolyline(resp);
        // Each new polyline is added last and so drawn above earlier routes.
        routeLayerList.add(routeLayerList.size(), polyline);
        mapView.getLayerManager().getLayers().add(polyline);
    }

    private void createRoute(GHResponse resp) {
        if (!resp.hasErrors()) {

            drawRoute(resp);
            // The distance is in metres, so 2345 m gives 23.45 / 10 = 2.345 km; with 1.2 km
            // already drawn the total reads "3.55 km" in the default locale.
            double currentDistance = (resp.getBest().getDistance() / 100) / 10f;
            totalDistance += currentDistance;
            double res = totalDistance;
            if (onDirectionsForge != null) {
                onDirectionsForge.setRouteDistance(String.format("%.2f", res) + " km");
            }
        } else {
            Log.d(LOG_TAG, "calc error:" + resp.getErrors());
        }
    }


    /**
     * Draws a blue line at alpha 200 and 8 px width through every point of the best path.
     */
    private Polyline createPolyline(GHResponse response) {
        Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
        paintStroke.setStyle(Style.STROKE);
        paintStroke.setColor(Color.argb(200, 0, 0, 255));
        paintStroke.setStrokeWidth(8);

        Polyline line = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);

        List<LatLong> geoPoints = line.getLatLongs();
        PointList tmp = response.getBest().getPoints();
        for (int i = 0; i < response.getBest().getPoints().getSize(); i++) {
            geoPoints.add(new LatLong(tmp.getLatitude(i), tmp.getLongitude(i)));
        }
        return line;
    }

    /**
     * Ready only when a graph exists and no load is running; the guide threads poll this.
     */
    public boolean isReady() {
        if (tmpHopp != null && !prepareInProgress) {
            return true;
        }

        Log.d(LOG_TAG, "Prepare finished but hopper not ready. This happens when there was an error while loading the files");
        return false;
    }

    /**
     * Removes and destroys every layer except the tile renderer: markers, selection highlight,
     * position overlay and route polylines. Keeping the tile layer keeps the rendered map when the
     * fragment comes back.
     */
    protected void destroyLayers() {
        if (mapView != null) {
            try {
                for (Layer layer : mapView.getLayerManager().getLayers()) {

                    if (!(layer instanceof TileRendererLayer)) {
                        mapView.getLayerManager().getLayers().remove(layer);
                    } else {
                        continue;
                    }
                    // onDestroy runs only for layers removed above; the continue keeps the tile
                    // layer alive.
                    layer.onDestroy();
                }
            } catch (IllegalStateException e) {
                if (superMapActivity != null) {
                    superMapActivity.sendEvent("errors", "destroy layers", "id: " + appId);
                }
            }
        }
    }

    private void stopMyPositionListener() {
        // Without permission no overlay was started, so there is nothing to stop.
        if (!onSuperMap.checkGpsPermission()) {
            return;
        }
        if (myLocationOverlay != null) {
            myLocationOverlay.disableMyLocation();
        }
    }

    private void destroyTileCaches() {
        if (tileCache != null) {
            tileCache.destroy();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(LOG_TAG, "onDestroyView");

        try {
            // Routes go first while mapView still exists; each step is wrapped so one failure
            // doesn't stop the rest of the teardown.
            deleteRoute();
        } catch (NullPointerException npe) {
            FlurryUtil.onError("mapsforge", "deleteRoute", npe);
        }

        try {
            destroyTileCaches();
        } catch (NullPointerException npe) {
            FlurryUtil.onError("mapsforge", "destroyTileCaches", npe);
        }

        try {
            mapView.destroyAll();
        } catch (RuntimeException e) {
            if (e instanceof NullPointerException) {
                FlurryUtil.onError("mapsforge", "destroyAll", e);
            } else {
                FlurryUtil.onError("mapsforge RuntimeException", "destroyAll", e);
            }
        }

        // Nulling these makes onResume rebuild the tile layer and makes map-dependent calls return
        // early until a new view exists.
        tileRendererLayer = null;
        mapView = null;
        myLocationOverlay = null;
        // Cleared so a new view does not redraw routes from the old one.
        myResponseList.clear();
    }

    /**
     * Rebuilds what onPause destroyed: a new highlight layer, the center, stored routes and
     * markers, in that order.
     */
    protected void restoreLayers() {
        addSelectedLayer();
        chooseMapCenter();
        restoreDirections();
        startAsyncUpdateMarkers();
    }

    /**
     * Starts the progress display only when the fragment is visible, and turns the download button
     * into a cancel button.
     */
    public void registerFragmentProgressThread() {
        if (isVisible()) {
            progressManager.startProgress(progressBar, percentText, myDownloadButton, 0);
            myDownloadButton.setType("cancel", 0);
        }
    }

    /**
     * Each stored response is drawn again and its distance added; onPause has set totalDistance to
     * 0, so the total starts fresh.
     */
    private void restoreDirections() {
        for (int i = 0; i < myResponseList.size(); i++) {
            if (onDirectionsForge != null) {
                onDirectionsForge.showRouteInfo();
            }
            GHResponse resp = myResponseList.get(i);
            createRoute(resp);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause");
        // Saved before destroyLayers and before the view can go, so chooseMapCenter can return to
        // this spot.
        saveLastCoordinate();
        stopMyPositionListener();
        // Clearing both sets makes the next addMarkers treat every marker in bounds as new, which
        // matches destroyLayers having removed them.
        if (previousFilteredData != null) {
            previousFilteredData.clear();
        }
        synchronized (this) {
            if (markersLayer != null) {
                markersLayer.clear();
            }
        }
        destroyLayers();
        hideInfoWindow();
        totalDistance = 0;
        progressManager.stopProgress();
    }

    protected void saveLastCoordinate() {
        if (mapView != null) {
            // Stored as floats, so coordinates keep about seven significant digits.
            myPreferencesManager.saveFloatPreferences("last_latitude", (float) mapView.getModel().mapViewPosition.getCenter().latitude);
            myPreferencesManager.saveFloatPreferences("last_longitude", (float) mapView.getModel().mapViewPosition.getCenter().longitude);
            myPreferencesManager.saveIntPreferences("last_zoom", mapView.getModel().mapViewPosition.getZoomLevel());
        }
    }

    /**
     * Clears any route on screen, shows the loader on the main thread, then starts the
     * calculation.
     */
    public void readyToRoute(double fromLat, double fromLon, double toLat, double toLon, String routingType) {
        deleteRoute();
        superMapActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (onDirectionsForge != null) {
                    onDirectionsForge.showRouteLoader();
                }
            }
        });
        calcPath(fromLat, fromLon, toLat, toLon, routingType);
    }

    /**
     * n data points give n - 1 foot segments. The graph is loaded once and each segment waits for
     * it before calculating.
     */
    private void drawDistanceIfGuide() {
        if (superMapActivity instanceof RouteMapActivity && superMapActivity.data != null) {
            deleteRoute();
            prepareViewForGuideRoute();
            // With fewer than two points no segment exists, so the graph is not loaded.
            if (superMapActivity.data.size() > 1)
                loadGraphStorage("foot");
            for (int i = 0; i < superMapActivity.data.size(); i++) {

                HashMap<String, String> from = superMapActivity.data.get(i);
                HashMap<String, String> to = null;
                if (i + 1 < superMapActivity.data.size())
                    to = superMapActivity.data.get(i + 1);
                else
                    continue;

                if (from == null || to == null)
                    continue;
                timerRequest(from, to);
            }
        }
    }

    private void prepareViewForGuideRoute() {
        if (onDirectionsForge != null) {
            onDirectionsForge.showRouteLoader();
        }
    }


    /**
     * The count is raised before the thread starts, so another segment that finishes early can't
     * close the graph while this one waits. The thread polls isReady once a second for up to 7
     * tries, about 7 s.
     */
    private void timerRequest(final HashMap<String, String> from, final HashMap<String, String> to) {
        pendingRoutes.incrementAndGet();
        Thread timerThread = new Thread() {
            public void run() {
                int x = 0;
                while (!isReady() && x < 7) {
                    try {
                        sleep(1000);
                        x++;
                    } catch (InterruptedException e) {
                        releaseHopper();
                        return;
                    }
                }
                calcPathForGuide(from, to);
                // Released after calcPath has started its task, which holds its own count by then.
                releaseHopper();
            }
        };
        timerThread.start();
    }


    /**
     * When the graph is still not ready after the wait, this segment is skipped without a message.
     */
    private void calcPathForGuide(final HashMap<String, String> from, final HashMap<String, String> to) {
        if (isReady()) {
            Log.d(LOG_TAG, "calc start");
            calcPath(MapHelper.getLat(from), MapHelper.getLng(from), MapHelper.getLat(to), MapHelper.getLng(to), "foot");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");

        // When the map must be downloaded the download bar is shown; otherwise a missing tile
        // layer, as after onDestroyView, is rebuilt.
        if (superMapActivity.isNeedDownloadOfflineMap()) {
            Log.d(LOG_TAG, "Stage 1");
            LinearLayout downloadToolbar = (LinearLayout) fragmentView.findViewById(R.id.map_osm_fragment_vector_download_toolbar);
            downloadToolbar.setVisibility(View.VISIBLE);
        } else {
            Log.d(LOG_TAG, "Stage 2");
            if (tileRendererLayer == null && !superMapActivity.isNeedDownloadOfflineMap()) {
                refreshMap(false);
            }
        }
        superMapActivity.checkDownloadButton();
        addPositionListener();
        restoreLayers();
        progressManager.startProgress(progressBar, percentText, myDownloadButton, 0);
        if (isRequestToPaidMapsNeed) {
            superMapActivity.setUpBuyLayout();
        }
        superMapActivity.startUnzip();
    }

    public void readyToDownload() {
        Log.d("Test", "readyToDownload");
        myDownloadButton.setType("startDownload", 0);
        progressBar.setProgress(0);
        percentText.setText("0%");
        String fileName = getFileName();
        Helper helper = new Helper(getContext());
        String mobotexFolder = helper.getMobotexFolder();
        // The path is joined as a string, so the folder value needs a trailing separator.
        File downloadsFile = new File(mobotexFolder + fileName + "-gh/");
        myDownloadButton.setMyOnClickListener(superMapActivity, this, downloadsFile);

        if (mapView != null) {
            // The map is hidden so the download bar and progress take its place.
            mapView.setVisibility(View.GONE);
        } else {
            Log.d(LOG_TAG, "readyToDownload, mapView == null");
        }
    }

    /**
     * Order of choice: a goTo target at zoom 17, once; on favorite-route screens the saved
     * position; when the host asks for it and has data, a view fitting the data, once; the saved
     * position; a view fitting the data; the default center. A saved value of 0 in latitude,
     * longitude or zoom counts as unsaved.
     */
    protected void chooseMapCenter() {
        Log.d(LOG_TAG, "chooseMapCenter");
        if (goToLongitude != 0 && goToLatitude != 0) {
            Log.d(LOG_TAG, "Stage A");
            setMapCenter(goToLatitude, goToLongitude, 17);
            goToLatitude = 0;
            goToLongitude = 0;
            return;
        }
        double latitude = myPreferencesManager.loadFloatPreferences("last_latitude");
        double longitude = myPreferencesManager.loadFloatPreferences("last_longitude");
        int zoom = myPreferencesManager.loadIntPreferences("last_zoom");
        if (superMapActivity instanceof FavoriteRouteMapActivity) {
            Log.d(LOG_TAG, "Set map center = " + latitude + ", " + longitude);
            if (latitude != 0 && longitude != 0 && zoom != 0) {
                Log.d(LOG_TAG, "Stage B");
                setMapCenter(latitude, longitude, zoom);
                return;
            }
        }
        if (superMapActivity.isNeedMapCenter) {
            if (superMapActivity.data != null && superMapActivity.data.size() > 0) {
                superMapActivity.isNeedMapCenter = false;
                setMapCenterBetweenPoints();
                return;
            }
        }

        if (latitude == 0 || longitude == 0 || zoom == 0) {
            if (superMapActivity.data != null && superMapActivity.data.size() > 0) {
                setMapCenterBetweenPoints();
            } else {
                setDefaultCenter();
            }
        } else {
            Log.d(LOG_TAG, "Stage C");
            setMapCenter(latitude, longitude, zoom);
        }

    }



    /**
     * The zoom is cast to a byte and passed on unchecked, and nothing happens without a map view.
     */
    public void setMapCenter(double latitude, double longitude, int zoom) {
        if (mapView != null) {
            mapView.getModel().mapViewPosition.setCenter(new LatLong(latitude, longitude));
            mapView.getModel().mapViewPosition.setZoomLevel((byte) zoom);
        }
    }

    /**
     * The host returns the midpoint of the two endpoints with the zoom level stored as its
     * altitude.
     */
    public void showWholeRouteOnMap() {
        GeoPoint center = superMapActivity.calcCenterBtw2Point(fromLat, fromLon, toLat, toLon);
        double latitude = center.getLatitude();
        double longitude = center.getLongitude();
        mapView.getModel().mapViewPosition.setCenter(new LatLong(latitude, longitude));
        mapView.getModel().mapViewPosition.setZoomLevel((byte) center.getAltitude());
    }

    /**
     * The center is computed before the check, and with no data or no map view the default center
     * is used.
     */
    public void setMapCenterBetweenPoints() {
        GeoPoint center = superMapActivity.calculateMapCenter();
        if (superMapActivity.data != null && superMapActivity.data.size() > 0 && mapView != null) {
            double latitude = center.getLatitude();
            double longitude = center.getLongitude();
            mapView.getModel().mapViewPosition.setCenter(new LatLong(latitude, longitude));
            mapView.getModel().mapViewPosition.setZoomLevel((byte) center.getAltitude());
        } else {
            setDefaultCenter();
        }
    }

    /**
     * Zooms two levels closer than the host's suggested level, then centers on the stored map
     * center.
     */
    private void setDefaultCenter() {
        Log.d(LOG_TAG, "setDefaultCenter");
        int zoom = superMapActivity.getAltitudeForMapCenter() + 2;
        mapView.getModel().mapViewPosition.setZoomLevel((byte) zoom);
        mapView.getModel().mapViewPosition.setCenter(new LatLong(getLatitudeCenter(), getLongitudeCenter()));
    }

    /**
     * An empty preference gives 0; a non-numeric value throws NumberFormatException.
     * getLongitudeCenter follows the same rule.
     */
    private double getLatitudeCenter() {
        double latitude = 0;
        String l = myPreferencesManager.loadStringPreferences("latitude_center");
        Log.d(LOG_TAG, "centerLatitudeString= " + l);
        if (!l.equals("")) {
            latitude = Double.valueOf(l);
        }
        return latitude;
    }

    private double getLongitudeCenter() {
        double longitude = 0;
        String l = myPreferencesManager.loadStringPreferences("longitude_center");
        Log.d(LOG_TAG, "centerLongitudeString= " + l);
        if (!l.equals("")) {
            longitude = Double.valueOf(l);
        }
        return longitude;
    }

    private MyMarker createTappableMarker(Context context, Bitmap bitmap, LatLong latLong,
                                          HashMap<String, String> item, int verticalOffset) {
        // Returning false from the marker's onTap passes the tap on to the tile layer's onTap.
        return new MyMarker(latLong, bitmap, 0, verticalOffset, item) {
            @Override
            public boolean onTap(LatLong geoPoint, Point thisXY, Point tapXY) {
                return false;
            }
        };
    }

    public void returnMarkerBitmap() {
        Log.d(LOG_TAG, "returnMarkerBitmap");
        hideSelectedMarker();
    }


    /**
     * The info window is updated before the isAdded check. Attractions with an icon get the big
     * circle centered on the point; for other screens favorites get a centered circle and other
     * items one lifted by half its height, the same offsets their markers use.
     */
    private void selectMarker(Context context, MyMarker marker, HashMap<String, String> item) {
        addInfoWindow(context, item); //Обновляем инфо окно

        int verticalOffset = 0;
        Bitmap bitmap;
        String icon = item.get("icon_url");

        String favorite = item.get("favorite");

        if (!isAdded()) {
            return;
        }

        if (superMapActivity instanceof AttractionsActivity) {
            if (icon != null && !icon.isEmpty()) {
                bitmap = AndroidGraphicFactory.convertToBitmap(
                        context.getResources().getDrawable(R.drawable.circle_selected_big));
            } else {
                if (favorite != null && favorite.equals("1")) {
                    bitmap = AndroidGraphicFactory.convertToBitmap(
                            context.getResources().getDrawable(R.drawable.circle_selected));
                } else {
                    bitmap = AndroidGraphicFactory.convertToBitmap(
                            context.getResources().getDrawable(R.drawable.circle_selected));
                    verticalOffset = -bitmap.getHeight() / 2;
                }
            }
        } else {
            if (favorite != null && favorite.equals("1")) {
                bitmap = AndroidGraphicFactory.convertToBitmap(
                        context.getResources().getDrawable(R.drawable.circle_selected));
            } else {
                bitmap = AndroidGraphicFactory.convertToBitmap(
                        context.getResources().getDrawable(R.drawable.circle_selected));
                verticalOffset = -bitmap.getHeight() / 2;
            }
        }
        showSelectedMarker(marker.getLatLong(), bitmap, verticalOffset);
        Log.d(LOG_TAG, "start end marker");
    }

    private void addInfoWindow(Context context, final HashMap<String, String> item) {
        ((SuperMapActivity) context).showInfoWindow(item, mapView, null);
    }

    /**
     * With withHideInfo true the info window closes before the markers are refreshed on a worker
     * thread.
     */
    public void refreshAllMarkersAsync(boolean withHideInfo) {
        if (withHideInfo) {
            Log.d("Test", "hideInfoWindow forge refresh");
            hideInfoWindow();
        }
        deleteAndAddMarkersInSeparateThread();
    }

    private void deleteAndAddMarkersInSeparateThread() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // An IllegalStateException while changing layers is reported as an event and
                    // the refresh is dropped.
                    addMarkers();
                } catch (IllegalStateException e) {
                    if (superMapActivity != null) {
                        superMapActivity.sendEvent("errors", "add markers", "id: " + appId);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only route screens get the item that draws a guide route.
        if (superMapActivity instanceof RouteMapActivity) {
            inflater.inflate(R.menu.map_guide_calc_route, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Draws foot routes between consecutive data points.
            case R.id.map_guide_calc_route:
                drawDistanceIfGuide();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showTip() {
        // The tip activity opens only while the "tip_routes_draw_offline" preference is 0, and
        // "tip_key" 2 selects which tip it shows.
        superMapActivity.isRoutongShow = true;
        if (myPreferencesManager.loadIntPreferences("tip_routes_draw_offline") == 0) {
            Intent intent = new Intent(superMapActivity, TipRightCornerActivity.class);
            intent.putExtra("tip_key", 2);
            startActivity(intent);
        }
    }

}
