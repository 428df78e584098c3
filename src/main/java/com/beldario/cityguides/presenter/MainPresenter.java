/*
 * Coordinates the main screen. It wires the pull-to-refresh layout and the two menu lists in the
 * view holder to actions, starts loading attractions for the current language, and reloads
 * favorites on resume and on refresh. onCreate must run first, because it stores the activity that
 * openAttractions later uses to open the database. onCreate registers click handling only on the
 * menu views that exist. Title clicks and row clicks both lead to openAttractions, which looks up
 * a root map id and passes it, with the title and optional server ids, to the menu helper. On
 * first run it also sends an install funnel request and stores a generated UUID.
 */
package com.beldario.cityguides.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.View;

import com.beldario.cityguides.MainMenuHelper;
import com.beldario.cityguides.MainViewHolder;
import com.beldario.cityguides.R;
import com.beldario.cityguides.database.MapList;
import com.beldario.cityguides.fragments.SinglePopUpFragment;
import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.Prefs;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.interfaces.OnMainListener;
import com.beldario.cityguides.interfaces.OnMainPresenter;
import com.beldario.cityguides.listeners.RecyclerItemClickListener;
import com.beldario.cityguides.model.MainModel;
import com.beldario.cityguides.objects.AttrMenu;

import java.util.HashMap;
import java.util.UUID;

public class MainPresenter implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, OnMainPresenter {
    private static final String TAG = "MainPresenter";
    private MainViewHolder viewHolder;
    private MainModel model;
    private SinglePopUpFragment popUpFragment;
    private MainMenuHelper mainMenuHelper;
    private Activity activity;
    private Helper helper;
    private OnMainListener onMainListener;
    private String appId;
    private static boolean isPopupShowed;


    public MainPresenter(MainViewHolder viewHolder, MainModel model, MainMenuHelper mainMenuHelper, String appId, OnMainListener listener) {
        this.viewHolder = viewHolder;
        this.model = model;
        this.mainMenuHelper = mainMenuHelper;
        this.appId = appId;
        this.onMainListener = listener;
    }

    /**
     * The order matters: the menu is built and this presenter is attached to the helper before the
     * listeners are added. The Helper is created before the language is read from it and passed
     * with appId to start loading attractions.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        viewHolder.refreshLayout.setOnRefreshListener(this);
        mainMenuHelper.buildMenu();
        mainMenuHelper.setOnMainPresenter(this);

        addNewMenuAttrClickListener(activity);
        addAttractionsMenuClickListener(activity);

        helper = new Helper(activity);
        String lang = helper.getLangWithoutZZ();
        model.updateAttractions(appId, lang);
        createUUID();
    }

    /**
     * The install request is sent at most once per stored UUID. When Prefs holds an empty UUID, a
     * random one is generated and the funnel request is sent, and only after that is the UUID
     * saved. If appId is empty, the exception is thrown before saving, so the UUID stays empty and
     * the next launch tries again.
     */
    private void createUUID() {
        String uuid = Prefs.getUUID();
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            if (appId.isEmpty()) {
                throw new RuntimeException("Can't create UUID. AppId is empty.");
            }
            model.installFunnelRequest(appId);
            Prefs.setUUID(uuid);
        }
    }

    private void addAttractionsMenuClickListener(Context context) {
        if (viewHolder.menuAttractionsView != null) {
            viewHolder.menuAttractionsView.titleTv.setOnClickListener(this);
            // The tag lets the shared onClick tell this title apart from the other menu's title,
            // which has the same view id.
            viewHolder.menuAttractionsView.titleTv.setTag("with_cats");
            viewHolder.menuAttractionsView.recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, viewHolder.menuAttractionsView.recyclerView,
                    new RecyclerItemClickListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // Positions 0 and 1 are fixed entries. Any other position is used
                            // directly as an index into getCurrentAttractions(), so tapping row 3
                            // opens the detail for getCurrentAttractions().get(3).
                            if (position == 0) {
                                openAttractions(viewHolder.menuAttractionsView.title, null);
                            } else if (position == 1) {
                                onMainListener.openGallery();
                            } else {
                                onMainListener.openDetailAttraction(model.getCurrentAttractions().get(position));
                            }
                        }

                        @Override
                        public void onLongItemClick(View view, int position) {

                        }
                    }));
        }
    }

    private void addNewMenuAttrClickListener(Context context) {
        if (viewHolder.newMenuAttrView != null) {
            viewHolder.newMenuAttrView.titleTv.setOnClickListener(this);
            viewHolder.newMenuAttrView.titleTv.setTag("no_cats");
            viewHolder.newMenuAttrView.recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, viewHolder.newMenuAttrView.recyclerView,
                    new RecyclerItemClickListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // Positions 0 and 1 behave as in the attractions menu. From position 2
                            // on, the AttrMenu at the same index gives both the title and the
                            // serverIds, so the attractions screen opens filtered to those ids.
                            if (position == 0) {
                                openAttractions(viewHolder.newMenuAttrView.title, null);
                            } else if (position == 1) {
                                onMainListener.openGallery();
                            } else {
                                AttrMenu attrMenu = model.getCurrentAttrMenus().get(position);
                                openAttractions(attrMenu.title, attrMenu.serverIds);
                            }
                        }

                        @Override
                        public void onLongItemClick(View view, int position) {

                        }
                    }));
        }
    }

    @Override
    public void onClick(View v) {
        // Both menu titles share this id, so the tag set at registration picks the branch. Each
        // branch also rechecks that its menu view exists.
        if (v.getId() == R.id.menu_recycler_title) {
            if (v.getTag().equals("with_cats") && viewHolder.menuAttractionsView != null) {
                openAttractions(viewHolder.menuAttractionsView.title, null);
            }
            if (v.getTag().equals("no_cats") && viewHolder.newMenuAttrView != null) {
                openAttractions(viewHolder.newMenuAttrView.title, null);
            }
        }
    }

    /**
     * Opens the app database file named through Settings and selects map_id from the rows whose
     * type_id matches the given argument. The database is closed before the result is read. The
     * root id is the map_id stored under key 0 of the returned SparseArray, or an empty string
     * when no row matched.
     */
    private void openAttractions(String title, String[] serverIds) {
        Settings settings = new Settings();
        String dbName = settings.getDbFileName(activity, appId, TAG);
        MapList mapList = new MapList(activity, dbName);
        SparseArray<HashMap<String, String>> map = mapList.select(
                new String[]{"map_id"},
                "type_id=?",
                new String[]{"4"}
        );

        mapList.closeDatabase();
        String rootMapId = map.size() > 0 ? map.get(0).get("map_id") : "";

        mainMenuHelper.openAttractionsActivity(title, serverIds, rootMapId);
    }

    public void updateFavorites() {
        model.updateFavoritesMenu(appId);
    }

    /**
     * Each time the screen returns to the foreground, the favorites menu is rebuilt from the
     * model.
     */
    public void onResume() {
        updateFavorites();
    }

    /**
     * Part of OnMainPresenter, which the menu helper receives in onCreate. The notice flag is
     * passed unchanged to model.refresh.
     */
    @Override
    public void refreshFavorites(boolean notice) {
        model.refresh(appId, notice);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always refreshes with notice set to false.
        refreshFavorites(false);
    }

}
