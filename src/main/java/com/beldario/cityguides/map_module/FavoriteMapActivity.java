package com.beldario.cityguides.map_module;

import android.util.SparseArray;

import com.beldario.cityguides.database.UserTable;

import java.util.HashMap;

/**
 * The user's own places (favourite or user points of the user database) as list, online and
 * offline map.
 */
public class FavoriteMapActivity extends MapActivity {
    private static final String TAG = "FavoriteMapActivity";

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        UserTable userTable = new UserTable(this);
        data = userTable.select(UserTable.allUserColumns, "favorite=? OR user_point=?", new String[]{"1", "1"});
        userTable.closeDatabase();
        return data;
    }
}
