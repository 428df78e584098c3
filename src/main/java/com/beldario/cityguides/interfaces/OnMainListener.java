/*
 * Callbacks from the main screen's parts into its activity. They open lists and detail pages for
 * attractions, restaurants, hotels and guide chapters, build and refresh the guide menu, and
 * update weather and favourites. They also supply the ad unit id.
 */
package com.beldario.cityguides.interfaces;

import com.beldario.cityguides.objects.Attraction;
import com.beldario.cityguides.objects.Restaurant;
import com.evrotro.hotels.Hotel;
import com.mobotex.zim.objects.ZimMenu;

/**
 * The main screen's actions, called from its menu strips, its presenter and the guide helper.
 */
public interface OnMainListener {
    void getFavorites();

    void openRestaurants();

    void openWeather();

    void openDetailAttraction(Attraction attraction);

    void openDetailRestaurant(Restaurant restaurant);

    void openDetailHotelFragment(Hotel hotel);

    void openGallery();

    void openHotelSearch();

    void setGuideLang(String lang);

    void openGuideDetail(ZimMenu zimMenu);

    void openFavorites();

    void createGuideArray(boolean loadFromWeb);

    ZimMenu[] getGuideMenus();

    void updateGuideJsonArray();

    void setIsF(boolean isF);

    void updateWeather();

    String getAdUnitId();
}
