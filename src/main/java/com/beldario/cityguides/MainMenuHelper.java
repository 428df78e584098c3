/*
 * Fills the main screen's menu container with horizontal sections, in a fixed order, and forwards
 * their taps to the hosting activity as OnMainListener. buildMenu clears the container and adds
 * each section through addSection, keeping the adapters and views that the update methods and
 * closeAd later touch, so buildMenu must run before any of them. The attractions, attrMenus and
 * favorites lists are shared by reference with their adapters: callers fill the first two through
 * the getters and then call updateAttractions, and favorites are replaced in place by
 * updateFavorites.
 */
package com.beldario.cityguides;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.beldario.cityguides.activities.AttractionsActivity;
import com.beldario.cityguides.activities.SearchInOneActivity;
import com.beldario.cityguides.adapters.MenuAttractionsAdapter;
import com.beldario.cityguides.adapters.MenuFavoritesAdapter;
import com.beldario.cityguides.adapters.MenuGuideAdapter;
import com.beldario.cityguides.adapters.MenuHotelAdapter;
import com.beldario.cityguides.adapters.MenuMapAdapter;
import com.beldario.cityguides.adapters.MenuRestaurantsAdapter;
import com.beldario.cityguides.adapters.NewMenuAttrAdapter;
import com.beldario.cityguides.adapters.WeatherAdapter;
import com.beldario.cityguides.ads.NativeAdsHelper;
import com.beldario.cityguides.database.HotelsTable;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.helpers.MarkersHelper;
import com.beldario.cityguides.interfaces.OnMainListener;
import com.beldario.cityguides.interfaces.OnMainPresenter;
import com.beldario.cityguides.listeners.RecyclerItemClickListener;
import com.beldario.cityguides.map_module.OfflineMapActivity;
import com.beldario.cityguides.objects.AttrMenu;
import com.beldario.cityguides.objects.Attraction;
import com.beldario.cityguides.objects.Favorite;
import com.beldario.cityguides.objects.Restaurant;
import com.evrotro.hotels.Hotel;
import com.mobotex.zim.objects.ZimMenu;
import com.beldario.cityguides.weather.WeatherHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds the main menu: the guide, attractions (plain and by category), map, restaurants,
 * hotels, favourites and weather sections with their adapters, plus a native ad, and hands
 * their taps to OnMainListener.
 */
public class MainMenuHelper {
    /**
     * Also passed to Settings.getDbFileName as the caller tag when the hotel table is opened.
     */
    private static final String TAG = "MainMenuHelper";
    private final Activity activity;
    private final MyPreferencesManager myPreferencesManager;
    private final String appId;
    private final MainViewHolder viewHolder;
    private final OnMainListener onMainListener;
    private OnMainPresenter onMainPresenter;
    /**
     * The same instance goes to the attractions adapter and is returned by getAttractions, so it
     * must be filled in place, not reassigned.
     */
    final ArrayList<Attraction> attractions = new ArrayList<>();
    final ArrayList<AttrMenu> attrMenus = new ArrayList<>();
    /**
     * Held by the favourites adapter; updateFavorites copies new entries into it instead of
     * swapping the reference.
     */
    private final ArrayList<Favorite> favorites = new ArrayList<>();
    private MenuAttractionsAdapter attractionsAdapter;
    private NewMenuAttrAdapter attrMenuAdapter;
    private MenuFavoritesAdapter favoritesAdapter;
    private WeatherAdapter weatherAdapter;
    /**
     * Kept so updateGuideView can later hide the guide section or give it a new adapter.
     */
    private MainViewHolder.MenuSectionView guideView;
    private FrameLayout adContainer;

    public MainMenuHelper(Activity activity, MyPreferencesManager myPreferencesManager, String appId,
                          MainViewHolder viewHolder) {
        this.activity = activity;
        this.myPreferencesManager = myPreferencesManager;
        this.appId = appId;
        this.viewHolder = viewHolder;
        this.onMainListener = (OnMainListener) activity;
    }

    public void setOnMainPresenter(OnMainPresenter onMainPresenter) {
        this.onMainPresenter = onMainPresenter;
    }

    /**
     * Inflates with attachToRoot false and appends the root itself at the end, so sections appear
     * in call order. A null listener leaves the list without item taps; title taps are wired
     * separately by the callers.
     */
    private MainViewHolder.MenuSectionView addSection(int titleRes, RecyclerView.Adapter adapter,
                                                      RecyclerItemClickListener.OnItemClickListener listener) {
        View root = LayoutInflater.from(activity).inflate(R.layout.menu_recycler, viewHolder.mainMenuContainer, false);
        MainViewHolder.MenuSectionView section = new MainViewHolder.MenuSectionView(root, activity.getString(titleRes));
        section.recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        section.recyclerView.setAdapter(adapter);
        if (listener != null) {
            section.recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(activity, section.recyclerView, listener));
        }
        viewHolder.mainMenuContainer.addView(root);
        return section;
    }

    /**
     * Base for the section tap handlers: it ignores long presses, so each section supplies only
     * onItemClick.
     */
    private abstract static class Click implements RecyclerItemClickListener.OnItemClickListener {
        @Override
        public void onLongItemClick(View view, int position) {
        }
    }

    /** Inflates every section into main_center_menu. */
    public void buildMenu() {
        // Clearing first keeps a repeated buildMenu from stacking duplicate sections.
        viewHolder.mainMenuContainer.removeAllViews();
        // Starts with an empty adapter that updateGuideView replaces. The tap reads
        // getGuideMenus() when it happens, so the position indexes the current menus.
        guideView = addSection(R.string.guide, new MenuGuideAdapter(new ZimMenu[0]), new Click() {
            @Override
            public void onItemClick(View view, int position) {
                onMainListener.openGuideDetail(onMainListener.getGuideMenus()[position]);
            }
        });
        // Must follow the assignment of guideView; it hides the section when there are no guide
        // menus.
        updateGuideView();
        attractionsAdapter = new MenuAttractionsAdapter(activity, attractions, appId);
        // Stored in the view holder so updateAttractions can toggle the section's visibility.
        viewHolder.menuAttractionsView = addSection(R.string.attractions, attractionsAdapter, null);
        attrMenuAdapter = new NewMenuAttrAdapter(activity, attrMenus, appId);
        viewHolder.newMenuAttrView = addSection(R.string.attractions_by_category, attrMenuAdapter, null);
        addSection(R.string.offline_map, new MenuMapAdapter(activity, false), new Click() {
            @Override
            public void onItemClick(View view, int position) {
                // Position 2 opens search. Every other position opens the offline map, and only
                // position 1 sets open_directions: position 0 gives false and position 1 gives
                // true.
                if (position == 2) {
                    activity.startActivity(new Intent(activity, SearchInOneActivity.class));
                    return;
                }
                Intent intent = new Intent(activity, OfflineMapActivity.class);
                intent.putExtra("map_trigger", "offline_map");
                intent.putExtra("open_directions", position == 1);
                activity.startActivity(intent);
            }
        });
        final ArrayList<Restaurant> restaurants = new MarkersHelper(activity).getRestaurants(appId);
        // The section is added only when the guide has restaurants. A header entry is then
        // inserted at index 0, so position 0 opens the full list and position n opens
        // restaurants.get(n), which is the helper's (n-1)th restaurant.
        if (!restaurants.isEmpty()) {
            restaurants.add(0, new Restaurant("", activity.getString(R.string.restaurants), 0, 0, 0, ""));
            MainViewHolder.MenuSectionView rest = addSection(R.string.restaurants,
                    new MenuRestaurantsAdapter(activity, restaurants, appId), new Click() {
                        @Override
                        public void onItemClick(View view, int position) {
                            if (position == 0) onMainListener.openRestaurants();
                            else onMainListener.openDetailRestaurant(restaurants.get(position));
                        }
                    });
            rest.titleTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMainListener.openRestaurants();
                }
            });
        }
        // Always added, since getHotels always puts the search tile at index 0; with no hotel rows
        // the section holds just that tile.
        final ArrayList<Hotel> hotelList = getHotels();
        MainViewHolder.MenuSectionView hotels = addSection(R.string.hotels,
                new MenuHotelAdapter(activity, hotelList), new Click() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (position == 0) onMainListener.openHotelSearch();
                        else onMainListener.openDetailHotelFragment(hotelList.get(position));
                    }
                });
        hotels.titleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMainListener.openHotelSearch();
            }
        });
        favoritesAdapter = new MenuFavoritesAdapter(activity, favorites);
        // Any item tap opens the favourites screen, whatever the position.
        addSection(R.string.default_favorite, favoritesAdapter, new Click() {
            @Override
            public void onItemClick(View view, int position) {
                onMainListener.openFavorites();
            }
        });
        weatherAdapter = new WeatherAdapter(activity, WeatherHelper.getWeathers(myPreferencesManager),
                0, myPreferencesManager.loadBooleanPreferences("is_f"));
        MainViewHolder.MenuSectionView weather = addSection(R.string.weather, weatherAdapter, null);
        weather.titleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMainListener.openWeather();
            }
        });
        // Runs after weatherAdapter exists, because updateWeatherView dereferences that adapter.
        onMainListener.updateWeather();
        // Added last so the ad sits below every section; the field lets closeAd empty and hide it.
        adContainer = new FrameLayout(activity);
        viewHolder.mainMenuContainer.addView(adContainer);
        new NativeAdsHelper(activity, Settings.isEasyMap, Settings.isUserCanChangeId)
                .addNativeAd(adContainer, NativeAdsHelper.NATIVE_AD_TYPE.MAIN_MENU);
    }

    /** The search tile, then the guide's hotels (table hotels; server_id is the Hotellook id). */
    private ArrayList<Hotel> getHotels() {
        ArrayList<Hotel> hotels = new ArrayList<>();
        // Index 0 is the search tile, with only its English name set; the hotel taps rely on it.
        hotels.add(new Hotel());
        hotels.get(0).setNameEn(activity.getString(R.string.hotels_search));
        HotelsTable table = new HotelsTable(activity, new Settings().getDbFileName(activity, appId, TAG));
        SparseArray<HashMap<String, String>> rows = table.select(new String[]{"name", "latitude", "longitude", "server_id", "address"});
        // Closed right after the select; the rows are already held in the returned map.
        table.closeDatabase();
        for (int i = 0; i < rows.size(); i++) {
            Hotel hotel = new Hotel();
            hotel.setNameEn(rows.get(i).get("name"));
            hotel.setAddressEn(rows.get(i).get("address"));
            // A missing or non-numeric latitude, longitude or server_id makes the parse throw, and
            // nothing in this method catches it.
            hotel.setLatitude(Double.parseDouble(rows.get(i).get("latitude")));
            hotel.setLongitude(Double.parseDouble(rows.get(i).get("longitude")));
            hotel.setHotelLookId(Long.parseLong(rows.get(i).get("server_id")));
            // The Hotellook id goes into the image path: id 12345 gives
            // ".../limit/h12345_1/600/390.auto".
            hotel.setIconUrl("https://photo.hotellook.com/image_v2/limit/h" + hotel.getHotelLookId() + "_1/600/390.auto");
            hotels.add(hotel);
        }
        return hotels;
    }

    public ArrayList<Attraction> getAttractions() {
        return attractions;
    }

    public ArrayList<AttrMenu> getAttrMenus() {
        return attrMenus;
    }

    /** Shows the new attraction lists; a section with only its two fixed entries is hidden. */
    public void updateAttractions() {
        attractionsAdapter.notifyDataSetChanged();
        attrMenuAdapter.setAttrMenus(attrMenus);
        // For example, a list of size 2 hides its section and size 3 shows it. Both views come
        // from buildMenu, so it must have run first.
        viewHolder.menuAttractionsView.root.setVisibility(attractions.size() > 2 ? View.VISIBLE : View.GONE);
        viewHolder.newMenuAttrView.root.setVisibility(attrMenus.size() > 2 ? View.VISIBLE : View.GONE);
    }

    public void updateFavorites(ArrayList<Favorite> newFavorites) {
        // Copies into the held list so the adapter's reference stays valid; a null argument throws
        // in addAll.
        favorites.clear();
        favorites.addAll(newFavorites);
        favoritesAdapter.setAttractions(favorites);
        favoritesAdapter.notifyDataSetChanged();
    }

    /** Opens the attraction list; serverIds filters it (null: all), rootMapId is its map. */
    public void openAttractionsActivity(String title, String[] serverIds, String rootMapId) {
        Log.d(TAG, "openAttractionsActivity " + title);
        Intent intent = new Intent(activity, AttractionsActivity.class);
        intent.putExtra("title", title);
        // A null serverIds travels as a null extra; rootMapId is sent under the key "url".
        intent.putExtra("catIds", serverIds);
        intent.putExtra("url", rootMapId);
        activity.startActivity(intent);
    }

    public void updateWeatherView() {
        // Re-reads the unit flag and the stored weathers from preferences on each call before
        // redrawing.
        weatherAdapter.setIsF(myPreferencesManager.loadBooleanPreferences("is_f"));
        weatherAdapter.setWeather(WeatherHelper.getWeathers(myPreferencesManager));
        weatherAdapter.notifyDataSetChanged();
    }

    public void updateGuideView() {
        ZimMenu[] menus = onMainListener.getGuideMenus();
        // Null and empty are treated alike. When hidden, the old adapter is left in place and only
        // visibility changes.
        boolean hasGuide = menus != null && menus.length > 0;
        guideView.root.setVisibility(hasGuide ? View.VISIBLE : View.GONE);
        if (hasGuide) {
            guideView.recyclerView.setAdapter(new MenuGuideAdapter(menus));
        }
    }

    public void closeAd() {
        // Removes the ad views and hides the container. adContainer is set only by buildMenu, so
        // calling this earlier throws.
        adContainer.removeAllViews();
        adContainer.setVisibility(View.GONE);
    }
}
