/*
 * Backs a list of places, turning each MarkersSorted entry's string map into a row with name,
 * icon, distance, category and a favorite star. The constructor reads the route table and the
 * favorite count once to set up the two circle badges, and later calls to refreshListView swap in
 * a new array. Category names come from the map list database by map id and are cached in
 * itemTypes for the adapter's lifetime. Taps on the star toggle membership in serverIdSet, while
 * taps on a row either return the place to a picking activity or go to the subclass's openItem.
 */
package com.beldario.cityguides.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.ads.NativeAdsHelper;
import com.beldario.cityguides.database.MapList;
import com.beldario.cityguides.database.RouteTable;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.interfaces.OnNoSignIn;
import com.beldario.cityguides.map_module.route.FavoriteRouteMapActivity;
import com.beldario.cityguides.objects.Marker;
import com.beldario.cityguides.utils.ColorsManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Subclasses supply openItem, the action for a row tap outside the two favorite-picking screens.
 */
public abstract class MarkersAdapter extends BaseAdapter {
    static final String TAG = "MarkersAdapter";
    Context context;
    /**
     * Entries in display order; getView indexes it directly by position, so getCount returns its
     * length.
     */
    MarkersSorted[] array;
    CircleView circleView;
    CircleSmallView circleSmallView;
    /**
     * True only when the route table exists and holds at least one row; while true the small
     * circle badge stays hidden.
     */
    private boolean isUserHaveRoutes = false;
    private SparseArray<HashMap<String, String>> routes;
    /**
     * Cache from map id to localized category name, filled lazily by getTypeByMapId and never
     * cleared.
     */
    private HashMap<String, String> itemTypes = new HashMap<>();
    private FavoriteHelper favoriteHelper;
    private NativeAdsHelper nativeAdsHelper;
    private String userId = "";
    private OnNoSignIn onNoSignIn;
    /**
     * Server ids of favorite places. Until setServerIdSet is called every star shows as empty and
     * star taps change nothing.
     */
    private HashSet<String> serverIdSet = null;
    private String lang = "en";
    private String appId = "";
    /**
     * Title color from the user's preferences, applied to the distance text.
     */
    int mainColor;

    public MarkersAdapter(Context context, MarkersSorted[] sortedMarkers,
                          CircleView circleView, CircleSmallView circleSmallView,
                          String userId, String lang, String appId) {
        this.context = context;
        try {
            // The host context gets the sign-in prompt only if it implements OnNoSignIn; otherwise
            // the cast fails and the prompt is skipped.
            onNoSignIn = (OnNoSignIn) this.context;
        } catch (ClassCastException e) {
            onNoSignIn = null;
        }
        array = sortedMarkers;
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
        ColorsManager colorsManager = new ColorsManager(context);
        mainColor = colorsManager.getTitleColor(myPreferencesManager);
        this.circleView = circleView;
        this.circleSmallView = circleSmallView;
        this.userId = userId;
        this.lang = lang;
        this.appId = appId;

        RouteTable routeTable = new RouteTable(context);
        if (routeTable.isTableExists()) {
            // Only the id and name columns, ordered by id ascending.
            routes = routeTable.select(new String[]{"id", "name"}, "id ASC");
            if (routes.size() > 0) {
                isUserHaveRoutes = true;
            }
        }
        // Closed whether or not the table existed.
        routeTable.closeDatabase();

        favoriteHelper = new FavoriteHelper(context, R.drawable.ic_star_black_36dp, R.drawable.ic_star_border_black_36dp);
        int count = favoriteHelper.getFavoriteCount();
        if (circleView != null) {
            circleView.setCircleText(count + "");
            // With zero favorites the big badge shows 0 and starts vibrating.
            if (count == 0) circleView.startVibration();
        }
        if (circleSmallView != null) {
            // The small badge appears only when there is at least one favorite and no stored
            // route.
            if (count > 0 && !isUserHaveRoutes) circleSmallView.showCircleWithAnimate();
        }
        nativeAdsHelper = new NativeAdsHelper(context, false, true);
        Log.d(TAG, "array.length 1 = " + array.length);
    }

    public void setServerIdSet(HashSet<String> ids) {
        // Stored by reference, so star taps add to and remove from the caller's own set.
        serverIdSet = ids;
    }

    public void refreshListView(MarkersSorted[] sortedMarkers) {
        // Replaces the whole array; notifyDataSetChanged makes the list call getCount and getView
        // again.
        array = sortedMarkers;
        Log.d(TAG, "array.length 2 = " + array.length);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return array.length;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    static class ViewHolder {
        TextView title, distanceTv, itemType, descriptionTv;
        ImageView icon;
        ImageView favoriteButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final HashMap<String, String> item = array[position].item;
        final ViewHolder holder = new ViewHolder();
        View view;

        // A recycled FrameLayout is never reused as a row; a fresh row layout is inflated instead.
        // Any other recycled view is taken as this row layout, since the lookups below expect its
        // ids.
        if (convertView == null || (convertView instanceof FrameLayout)) {
            view = inflater.inflate(R.layout.contacts_listview_item, parent, false);
        } else {
            view = convertView;
        }

        holder.title = (TextView) view.findViewById(R.id.contacts_listview_title);
        holder.icon = (ImageView) view.findViewById(R.id.contacts_listview_icon);
        holder.distanceTv = (TextView) view.findViewById(R.id.contacts_listview_cite);
        holder.itemType = (TextView) view.findViewById(R.id.contacts_listview_type);
        holder.descriptionTv = (TextView) view.findViewById(R.id.markers_adapter_description);
        holder.favoriteButton = (ImageView) view.findViewById(R.id.contacts_listview_favorite_button);

        // расстановка всех данных для итема из коллекции
        Object text = item.get("name");
        if (text != null) {
            holder.title.setText(text.toString()); // название
        }

        String iconUrl = item.get("icon_url");

        // A missing or empty URL hides the icon; otherwise Picasso loads it asynchronously and
        // shows the placeholder until it arrives.
        if (iconUrl != null && !iconUrl.equals("")) {
            holder.icon.setVisibility(View.VISIBLE);
            Picasso.with(context).load(iconUrl).placeholder(R.drawable.ic_noimage_small).into(holder.icon);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        // A distance of exactly 0 leaves the text empty. In US and GB locales the kilometre value is shown
        // in miles, for example 5 km / 1.609344 ≈ 3.11.
        if (array[position].distance != 0) {
            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                float mills = (float) (array[position].distance / 1.609344);
                // String.format uses the default locale, so the separator may be a comma, e.g.
                // 3,11.
                holder.distanceTv.setText(String.format("%.2f", mills) + " " + context.getString(R.string.default_mills));
            } else {
                holder.distanceTv.setText(String.format("%.2f", array[position].distance) + " " + context.getString(R.string.default_kilometers));
            }
            holder.distanceTv.setTextColor(mainColor);
        } else {
            holder.distanceTv.setText("");
        }

        String mapId = item.get("map_id");
        // Served from the cache when possible; a miss queries the database while the row is being
        // built.
        String markerType = getTypeByMapId(mapId);
        holder.itemType.setText(markerType);

        String descr = item.get("description");
        if (descr != null && !descr.equals("")) {
            holder.descriptionTv.setVisibility(View.VISIBLE);
            holder.descriptionTv.setText(descr);
        } else {
            holder.descriptionTv.setVisibility(View.GONE);
        }

        final Marker marker = new Marker(item);
        favoriteHelper.setFavBtn(holder.favoriteButton);
        // Star state comes only from serverIdSet, keyed by the item's server_id string.
        if (serverIdSet != null && serverIdSet.contains(item.get("server_id"))) {
            Picasso.with(context).load(R.drawable.ic_star_black_36dp).into(holder.favoriteButton);
        } else {
            Picasso.with(context).load(R.drawable.ic_star_border_black_36dp).into(holder.favoriteButton);
        }
        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "userId = " + userId);
                Log.d(TAG, "onNoSignIn = " + onNoSignIn);
                // A null or empty user id counts as signed out, but the prompt shows only when the
                // host can display it.
                if ((userId == null || userId.isEmpty()) && onNoSignIn != null) {
                    onNoSignIn.showNoEnterSnackBar();
                } else {
                    // Removes an existing favorite or adds a new one, passes the new status to
                    // favoriteHelper, then redraws all rows so each star follows serverIdSet.
                    if (serverIdSet != null) {
                        if (serverIdSet.contains(item.get("server_id"))) {
                            serverIdSet.remove(item.get("server_id"));
                            favoriteHelper.setPoiStatus(userId, marker, false);
                        } else {
                            serverIdSet.add(item.get("server_id"));
                            favoriteHelper.setPoiStatus(userId, marker, true);
                        }
                        notifyDataSetChanged();
                    }
                }
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside the two favorite-picking screens a tap hands the place back; everywhere
                // else the subclass decides.
                if (context instanceof FavoriteListActivity || context instanceof FavoriteRouteMapActivity) {
                    // A pick: the place goes back as the result.
                    open(item);
                } else {
                    openItem(marker);
                }
            }
        });

        return view;
    }

    public abstract void openItem(Marker marker);

    /**
     * Returns an empty string for a null or empty map id. On a cache miss it opens the map list
     * database, reads column map_name_ plus lang (lang "en" gives map_name_en) for the row with
     * that map_id, and caches the first result. An empty cached name counts as a miss, so it is
     * looked up again next time.
     */
    private String getTypeByMapId(String mapId) {
        String markerType = "";
        if (mapId != null && !mapId.equals("")) {
            markerType = itemTypes.get(mapId);
            if (markerType == null || markerType.equals("")) {

                MapList mapList = new MapList(context, new Settings().getDbFileName(context, appId, TAG));
                if (mapList.isTableExists()) {

                    SparseArray<HashMap<String, String>> maps = mapList.select(new String[]{"map_name_" + lang}, "map_id=?", new String[]{mapId}, null, null, null, null);
                    if (maps != null && maps.size() > 0) {
                        markerType = maps.get(0).get("map_name_" + lang);
                        itemTypes.put(mapId, markerType);
                    }
                }
                // Closed after every miss, whether or not the table existed.
                mapList.closeDatabase();
            }
        }
        return markerType;
    }

    private void open(HashMap<String, String> item) {
        // The row click handler calls this only from the two picking activities, so the context is
        // an Activity here.
        Activity activity = (Activity) context;
        if ((activity instanceof FavoriteListActivity) || activity instanceof FavoriteRouteMapActivity) {
            Intent intent = new Intent();
            // latitude and longitude must be present and numeric, or Double.valueOf throws.
            intent.putExtra("latitude", Double.valueOf(item.get("latitude")));
            intent.putExtra("longitude", Double.valueOf(item.get("longitude")));
            intent.putExtra("name", item.get("name"));
            intent.putExtra("search_server_id", item.get("server_id"));
            // The calling screen receives coordinates, name and server id under these keys with
            // RESULT_OK, and the picking screen closes.
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            ((SuperMapActivity) context).openContactPageActivity(item);
        }
    }
}
