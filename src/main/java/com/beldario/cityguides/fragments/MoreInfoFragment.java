/*
 * Builds the detail panel for one restaurant passed in the fragment arguments, showing phone,
 * address, site and menu rows only when the restaurant has a non-empty value for each, and
 * offering buttons to dial, show the place on a map or get directions. openMap picks an online or
 * offline map screen from network state, whether a stored offline map file exists and an access
 * counter kept in preferences, and getMapFile builds that file path from a saved map name. Header
 * taps and list scroll events are handed to an OnMyScrollListener that the host sets through
 * setOnMyScrollListener.
 */
package com.beldario.cityguides.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrotro.hotels.views.OnMyScrollListener;
import com.beldario.cityguides.R;
import com.beldario.cityguides.billing.AccessHelper;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.map_module.OfflineMapActivity;
import com.beldario.cityguides.map_module.contact_page.SimpleOfflineMapActivity;
import com.beldario.cityguides.map_module.contact_page.SimpleOnlineMapActivity;
import com.beldario.cityguides.objects.Direction;
import com.beldario.cityguides.objects.Restaurant;

import java.io.File;

public class MoreInfoFragment extends Fragment implements AbsListView.OnScrollListener {

    private static String TAG = "MoreInfoFragment";
    /**
     * Set only through setOnMyScrollListener; the background click handler calls it without a null
     * check, so it must be set before the panel can be tapped, while onScroll checks for null.
     */
    private OnMyScrollListener onMyScrollListener;
    /**
     * Comes from the "restaurant" argument and stays null when there are no arguments; every
     * section and both open methods check for null before using it.
     */
    private Restaurant restaurant;
    private int titleColor;
    private MyPreferencesManager myPreferencesManager;

    public MoreInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Arguments are read on every view creation, so titleColor and restaurant are refreshed
        // each time the view is rebuilt.
        Bundle arguments = getArguments();
        if (arguments != null) {
            titleColor = arguments.getInt("titleColor");
            restaurant = (Restaurant) arguments.getSerializable("restaurant");
        }
        // Built before any click can happen, because openMap and getMapFile read preferences
        // through it.
        myPreferencesManager = new MyPreferencesManager(getContext());
        View view = inflater.inflate(R.layout.more_info, container, false);

        FrameLayout background = (FrameLayout) view.findViewById(R.id.more_info_fl);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyScrollListener.onHeaderClick();
            }
        });

        ScrollView container_sv = (ScrollView) view.findViewById(R.id.more_info_container);
        // The top offset is 40dp converted to pixels plus the dp200 dimension; for example at
        // density 2.0, 40dp gives 80px, and if dp200 resolves to 400px the scroll view starts
        // 480px down.
        int dp40 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getContext().getResources().getDisplayMetrics());
        int dp200 = (int) getContext().getResources().getDimension(R.dimen.dp200);
        int t = dp40 + dp200;

        // The cast needs the scroll view's parent in more_info to be a FrameLayout;
        // setLayoutParams is called again so the new margin takes effect.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container_sv.getLayoutParams();
        params.setMargins(0, t, 0, 0);
        container_sv.setLayoutParams(params);

        Button open_map = (Button) view.findViewById(R.id.more_info_open_map);
        open_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });
        open_map.setTextColor(titleColor);

        Button get_directions = (Button) view.findViewById(R.id.more_info_get_directions);
        get_directions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDirections();
            }
        });
        get_directions.setTextColor(titleColor);

        LinearLayout phone_container = (LinearLayout) view.findViewById(R.id.more_info_phone_container);
        TextView phone = (TextView) view.findViewById(R.id.more_info_phone);
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.more_info_fab);
        // The dial button takes the same title colour as the two text buttons below.
        fab.setBackgroundColor(titleColor);
        // The phone row and dial button appear together, only when a restaurant exists and its
        // phone string is non-empty; otherwise both are GONE and take no space.
        if (restaurant != null && !restaurant.getPhone().isEmpty()) {
            phone_container.setVisibility(View.VISIBLE);
            phone.setText(restaurant.getPhone());
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_DIAL only opens the dialer with the number filled in and places no
                    // call; Uri.fromParts encodes the number as a "tel" URI.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", restaurant.getPhone(), null));
                    startActivity(intent);
                }
            });
        } else {
            phone_container.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
        }

        LinearLayout address_container = (LinearLayout) view.findViewById(R.id.more_info_address_container);
        TextView address = (TextView) view.findViewById(R.id.more_info_address);
        // Address, site and menu follow the same rule as the phone row: shown with text only for a
        // non-empty value, otherwise GONE.
        if (restaurant != null && !restaurant.getAddress().isEmpty()) {
            address_container.setVisibility(View.VISIBLE);
            address.setText(restaurant.getAddress());
        } else {
            address_container.setVisibility(View.GONE);
        }

        LinearLayout site_container = (LinearLayout) view.findViewById(R.id.more_info_site_container);
        TextView site = (TextView) view.findViewById(R.id.more_info_site);
        if (restaurant != null && !restaurant.getSite().isEmpty()) {
            site_container.setVisibility(View.VISIBLE);
            site.setText(restaurant.getSite());
        } else {
            site_container.setVisibility(View.GONE);
        }

        LinearLayout menu_container = (LinearLayout) view.findViewById(R.id.more_info_menu_container);
        TextView menu = (TextView) view.findViewById(R.id.more_info_menu);
        if (restaurant != null && !restaurant.getMenu().isEmpty()) {
            menu_container.setVisibility(View.VISIBLE);
            menu.setText(restaurant.getMenu());
        } else {
            menu_container.setVisibility(View.GONE);
        }

        return view;
    }

    private void openDirections() {
        // With no restaurant there is no destination, so the tap does nothing.
        if (restaurant == null) {
            return;
        }
        Intent intent = new Intent(getContext(), OfflineMapActivity.class);

        // The restaurant's coordinates and name become the route's end point, sent as the
        // "endDirection" extra.
        Direction direction = new Direction();
        direction.setLatitude(restaurant.getLatitude());
        direction.setLongitude(restaurant.getLongitude());
        direction.setName(restaurant.getName());
        intent.putExtra("endDirection", direction);

        intent.putExtra("map_trigger", "offline_map");
        // Together with map_trigger "offline_map", this asks OfflineMapActivity to start in
        // directions mode instead of a plain map.
        intent.putExtra("open_directions", true);
        startActivity(intent);
    }

    private void openMap() {
        if (restaurant == null) {
            return;
        }
        Intent intent;
        AccessHelper accessHelper = new AccessHelper();

        Helper helper = new Helper(getContext());
        // Only the offline map screen can be opened without a network and with the map file
        // present; every other case, including no network with no map file, falls to the online
        // screen.
        boolean isInternetAvalible = helper.isInternetAvailable();
        if (!isInternetAvalible && getMapFile().exists()) {
            if (accessHelper.isNeedShowBuyAlert(myPreferencesManager)) {
                // Each offline open while isNeedShowBuyAlert is true raises a counter kept in
                // preferences and returns its new value.
                int count = accessHelper.addCounter(myPreferencesManager);
                boolean isMapDownloadedThroughApp = accessHelper.isAccessBlockThroughFile(getContext());
                // With a count of 3 and no file block, the toast shows "2" and the offline map
                // opens; once the count reaches 5, or the file check blocks access, the online map
                // screen is used.
                if (count < 5 && !isMapDownloadedThroughApp) {
                    Toast.makeText(getContext(), String.valueOf(5 - count), Toast.LENGTH_LONG).show();
                    intent = new Intent(getContext(), SimpleOfflineMapActivity.class);
                } else {
                    intent = new Intent(getContext(), SimpleOnlineMapActivity.class);
                }
            } else {
                intent = new Intent(getContext(), SimpleOfflineMapActivity.class);
            }
        } else {
            intent = new Intent(getContext(), SimpleOnlineMapActivity.class);
        }

        // Both map screens get the same extras, including the centring flag, whichever class was
        // chosen.
        intent.putExtra("server_id", restaurant.getServerId());
        intent.putExtra("latitude", restaurant.getLatitude());
        intent.putExtra("longitude", restaurant.getLongitude());
        intent.putExtra("name", restaurant.getName());
        intent.putExtra("is_need_map_center", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        startActivity(intent);
    }

    private File getMapFile() {
        // The stored name is expected to keep a ".zip" suffix, which the next step removes.
        String mapName = myPreferencesManager.loadStringPreferences("offline_map_name");
        // For a stored name "paris.zip" the result is "paris", and the file is
        // <folder>paris-gh/paris.map.
        mapName = mapName.replace(".zip", "");
        Helper helper = new Helper(getContext());
        String mobotexFolder = helper.getMobotexFolder();
        // The folder string is joined directly to the map name, so it must end with a path
        // separator for the path to be built correctly.
        File osmFile = new File(mobotexFolder + mapName + "-gh/", mapName + ".map");
        return osmFile;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
    }

    public void setOnMyScrollListener(OnMyScrollListener onMyScrollListener) {
        this.onMyScrollListener = onMyScrollListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scroll positions are passed on to the listener unchanged, with 0 as the extra last
        // argument.
        if (onMyScrollListener != null) {
            onMyScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, 0);
        }
    }

}
