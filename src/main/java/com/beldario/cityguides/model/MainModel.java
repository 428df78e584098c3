/*
 * Fills the attraction and menu lists that MainMenuHelper supplied, in place, and then asks the
 * helper to redraw. Favourites come from ModelHelper's observable. On success they are handed to
 * the helper on the UI thread and the refresh spinner stops; on error the failure is logged and
 * the spinner stops. installFunnelRequest sends one HTTP GET on a new thread and ignores the
 * answer.
 */
package com.beldario.cityguides.model;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.beldario.cityguides.MainMenuHelper;
import com.beldario.cityguides.MainViewHolder;
import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.ModelHelper;
import com.beldario.cityguides.helper.Prefs;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.helpers.MarkersHelper;
import com.beldario.cityguides.objects.AttrCat;
import com.beldario.cityguides.objects.AttrMenu;
import com.beldario.cityguides.objects.Attraction;
import com.beldario.cityguides.objects.Favorite;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Main-screen model: loads the attractions and their categories for the menu (each list led by
 * the two fixed entries "all" and "gallery"), the user's favourites, and reports the install.
 */
public class MainModel {
    private static final String TAG = "MainModel";
    private final Context context;
    private final MainMenuHelper mainMenuHelper;
    private final MainViewHolder viewHolder;
    /**
     * These are the instances MainMenuHelper returned; they are only cleared and refilled, never
     * reassigned, so getCurrentAttractions and getCurrentAttrMenus hand out the same objects.
     */
    private final ArrayList<Attraction> attractions;
    private final ArrayList<AttrMenu> attrMenus;

    public MainModel(Context context, MainMenuHelper mainMenuHelper, MainViewHolder viewHolder) {
        this.context = context;
        this.mainMenuHelper = mainMenuHelper;
        this.viewHolder = viewHolder;
        this.attractions = mainMenuHelper.getAttractions();
        this.attrMenus = mainMenuHelper.getAttrMenus();
    }

    public void updateAttractions(String appId, String lang) {
        MarkersHelper markersHelper = new MarkersHelper(context);
        attractions.clear();
        // Two fixed entries lead, so real attractions start at index 2; the fixed ones carry only
        // a name.
        attractions.add(fixedAttraction(R.string.all_attractions));
        attractions.add(fixedAttraction(R.string.gallery));
        attractions.addAll(markersHelper.getAttractions(lang, appId, null));
        attrMenus.clear();
        attrMenus.add(fixedMenu(R.string.all_attractions));
        attrMenus.add(fixedMenu(R.string.gallery));
        // Menus follow the same layout: entries 0 and 1 are fixed with empty serverIds, then one
        // entry per category.
        for (AttrCat cat : markersHelper.getAttrCats(appId, lang)) {
            AttrMenu menu = new AttrMenu();
            menu.title = cat.getName();
            menu.serverIds = markersHelper.getCatServerIds(cat.getCatId(), lang, appId);
            // The first server id of a category stands for its icon; an empty category gets "", as
            // the fixed entries do.
            menu.iconServerId = menu.serverIds.length > 0 ? menu.serverIds[0] : "";
            menu.iconUrl = "";
            attrMenus.add(menu);
        }
        // The helper is told only after both lists are complete, so it never sees a half-filled
        // menu.
        mainMenuHelper.updateAttractions();
    }

    private Attraction fixedAttraction(int titleRes) {
        Attraction attraction = new Attraction();
        attraction.setName(context.getString(titleRes));
        return attraction;
    }

    private AttrMenu fixedMenu(int titleRes) {
        AttrMenu menu = new AttrMenu();
        menu.title = context.getString(titleRes);
        menu.serverIds = new String[0];
        menu.iconServerId = "";
        menu.iconUrl = "";
        return menu;
    }

    public List<Attraction> getCurrentAttractions() {
        return attractions;
    }

    public List<AttrMenu> getCurrentAttrMenus() {
        return attrMenus;
    }

    /** Tells the server once that this guide was installed (uuid and app id). */
    public void installFunnelRequest(final String appId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only sending the request matters: the response is closed without being read,
                    // and any failure, network errors included, is logged and dropped.
                    new OkHttpClient().newCall(new Request.Builder().url(Settings.MAIN_URL2
                            + "/api.php?action=install&appId=" + appId + "&uuid=" + Prefs.getUUID())
                            .build()).execute().close();
                } catch (Exception e) {
                    Log.d(TAG, "install not reported: " + e);
                }
            }
        }).start();
    }

    public void updateFavoritesMenu(String appId) {
        // Same reload as a pull-to-refresh, without the toast; it also stops the spinner even when
        // none is showing.
        refresh(appId, false);
    }

    /** Reloads the favourites, stops the refresh spinner and, when asked, tells the user. */
    public void refresh(String appId, final boolean notice) {
        new ModelHelper(context).getFavorites(appId).subscribe(new Consumer<ArrayList<Favorite>>() {
            @Override
            public void accept(final ArrayList<Favorite> favorites) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainMenuHelper.updateFavorites(favorites);
                        viewHolder.refreshLayout.setRefreshing(false);
                        if (notice) {
                            Toast.makeText(context, R.string.favorites_updated, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Log.d(TAG, "favorites not loaded: " + throwable);
                viewHolder.refreshLayout.setRefreshing(false);
            }
        });
    }
}
