/*
 * Builds the user's favorites list as an RxJava Observable. For a signed-in user it reads the
 * user's points for one guide database from Firebase once, turns the snapshot into Attraction and
 * Marker items headed by a first-button entry, then fills attraction descriptions from the local
 * markers table, matching server id and the current system language. Without a user, the list
 * holds only the first-button entry.
 */
package com.beldario.cityguides.helper;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.FirebaseDatabase;
import com.beldario.cityguides.R;
import com.beldario.cityguides.database.MarkersTable;
import com.beldario.cityguides.objects.Attraction;
import com.beldario.cityguides.objects.Favorite;
import com.beldario.cityguides.objects.Marker;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Класс для инфлейшена моделей
 */
public class ModelHelper {
    private static final String TAG = "ModelHelper";

    /**
     * Used for the first button's string resource and to open the markers database.
     */
    private Context context;

    public ModelHelper(Context context) {
        this.context = context;
    }

    /**
     * Получаем избранное пользователя из Firebase.
     * Если пользователя нет - только список с первой кнопкой
     *
     * @return
     */
    public Observable<ArrayList<Favorite>> getFavorites(final String dbName) {
        Log.d("ThreadTest", "getFavorites: " + Thread.currentThread().getName());

        // A null user id means no signed-in user, so Firebase is not queried at all.
        String userId = FirebaseUtil.getUserId();
        if (userId != null) {
            // The two map steps run only after subscription, once for the snapshot that the
            // single-value read emits.
            return RxFirebaseDatabase.observeSingleValueEvent(FirebaseDatabase.getInstance().getReference()
                    .child("user-points").child(userId).child(dbName))
                    .map(this::dataSnapShotToArrayAndAddFirstButton)
                    .map(favorites -> inflateDescriptions(favorites, dbName));
        } else {
            // just(true).map defers building the list until subscription, so both branches return
            // the same Observable type.
            return Observable.just(true).map(aBoolean -> getFavoritesArrayWithFirstButton());
        }

    }

    /**
     * Добавляем описания достопримечательностям из таблицы маркеров
     *
     * @param favorites
     * @return
     */
    private ArrayList<Favorite> inflateDescriptions(final ArrayList<Favorite> favorites, final String dbName) {
        Log.d("ThreadTest", "inflateDescriptions: " + Thread.currentThread().getName());

        FirebaseUtil.getUserId();
        // В списке только первая кнопка - описывать нечего
        if (favorites.size() != 1) {
            Settings settings = new Settings();
            String fullDBName = settings.getDbFileName(context, dbName, TAG);

            MarkersTable dbm;
            dbm = new MarkersTable(context, fullDBName);
            Pair<String, String[]> selections = getSelectionsForFavorites(favorites);
            Log.d(TAG, "selections.first: " + selections.first);
            Log.d(TAG, "selections.second: " + Arrays.toString(selections.second));

            SparseArray<HashMap<String, String>> sparseArray;
            try {
                // Closed in finally, so a failed select still releases the database; the rows are
                // used after closing.
                sparseArray = dbm.select(new String[]{"description", "server_id", "lang"}, selections.first, selections.second);
            } finally {
                dbm.closeDatabase();
            }

            Log.d(TAG, "sparseArray size: " + sparseArray.size());

            for (Favorite item : favorites) {
                // Only type 0 items are cast to Attraction and get descriptions; other items are
                // skipped.
                if (item.getType() == 0) {
                    Attraction attraction = (Attraction) item;
                    String serverId = attraction.getServerId();
                    for (int i = 0; i < sparseArray.size(); i++) {
                        {
                            HashMap<String, String> sparseMap = sparseArray.get(i);
                            // A row applies only when its server_id matches and its lang equals
                            // the current system language; when several rows match, the last one's
                            // description wins.
                            if (sparseMap.get("server_id").equals(serverId) && sparseMap.get("lang").toString().equals(Locale.getDefault().getLanguage())) {
                                Log.d(TAG, "Description added");
                                Log.d(TAG, "lang: " + sparseMap.get("lang").toString());

                                attraction.setDescription(sparseMap.get("description").toString());
                            }
                        }

                    }
                }

            }
        }

        return favorites;
    }


    /**
     * Builds one "server_id=?" per favorite with a non-empty server id, joined by " OR ". The
     * separator is added before every term after the first. For example, [button, A, B] gives
     * "server_id=? OR server_id=?" with arguments [A, B].
     */
    private Pair<String, String[]> getSelectionsForFavorites(ArrayList<Favorite> favorites) {
        StringBuilder selection = new StringBuilder();

        ArrayList<String> arrayList = new ArrayList<String>();
        for (Favorite favorite : favorites) {
            // A favorite with an empty server id adds neither a term nor an argument, which keeps
            // the ? placeholders and the arguments aligned.
            if (!favorite.getServerId().isEmpty()) {
                arrayList.add(favorite.getServerId());
                if (selection.length() > 0) {
                    selection.append(" OR ");
                }
                selection.append("server_id" + "=?");
            }
        }
        String[] selectionArguments = arrayList.toArray(new String[arrayList.size()]);

        return new Pair<String, String[]>(selection.toString(), selectionArguments);
    }


    private ArrayList<Favorite> getFavoritesArrayWithFirstButton() {
        ArrayList<Favorite> favorites = new ArrayList<Favorite>();
        // Entry labelled with the default_favorite string; it always heads the returned list.
        Favorite first = new Favorite(context.getString(R.string.default_favorite), 1, "");
        favorites.add(first);
        return favorites;
    }


    /**
     * Переводим снимок Firebase в список избранного с первой кнопкой
     *
     * @param dataSnapshot
     * @return
     */
    private ArrayList<Favorite> dataSnapShotToArrayAndAddFirstButton(DataSnapshot dataSnapshot) {
        Log.d("ThreadTest", "dataSnapShotToArrayAndAddFirstButton: " + Thread.currentThread().getName());

        // Инициализация ArrayList - это избранное у нас
        ArrayList<Favorite> selectedItems = getFavoritesArrayWithFirstButton();
        // Children are groups keyed by kind; only the "attractions" and "poi" groups are read, and
        // items under any other key are ignored.
        Iterable<DataSnapshot> data = dataSnapshot.getChildren();            //все точки разных гидов
        for (DataSnapshot guide : data) {                //точки одного гида
            Iterable<DataSnapshot> guideData = guide.getChildren();
            for (DataSnapshot favorite : guideData) {
                if (guide.getKey().equals("attractions")) {
                    Attraction attraction = favorite.getValue(Attraction.class);
                    selectedItems.add(attraction);
                }
                if (guide.getKey().equals("poi")) {
                    try {
                        Marker marker = favorite.getValue(Marker.class);
                        selectedItems.add(marker);
                    } catch (DatabaseException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        }
        return selectedItems;
    }

}
