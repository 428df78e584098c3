/*
 * Supplies the detail pager with its rows. getAllMarkers first reads the schema version from the
 * version table, then loads markers by map_id, a user point by id, or a marker by server_id, and
 * closes each table it opened.
 */
package com.beldario.cityguides.activities;

import android.util.Log;
import android.util.SparseArray;

import com.beldario.cityguides.database.MarkersTable;
import com.beldario.cityguides.database.UserTable;
import com.beldario.cityguides.database.VersionTable;
import com.beldario.cityguides.helper.Settings;

import java.util.HashMap;

public class AttractionDetailActivity extends AttractionDetailSuperActivity {

    /**
     * Used both as the log tag and as the tag passed to getDbFileName when resolving the database
     * path.
     */
    final String LOG_TAG = "NormalContactPageAct";

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        Settings settings = new Settings();
        String appId = settings.getAppId(this);
        String path = settings.getDbFileName(this, appId, LOG_TAG);
        MarkersTable markersTable = new MarkersTable(this, path);
        UserTable userTable = new UserTable(this);
        VersionTable versionTable = new VersionTable(this, path);
        // When the version table is absent or has no rows, currentVersion keeps its earlier value
        // (0 at first), which selects the shorter column list.
        if (versionTable.isTableExists()) {
            SparseArray<HashMap<String, String>> data = versionTable.select(new String[]{"sqlite"});
            if (data != null && data.size() != 0)
                currentVersion = Integer.valueOf(data.get(0).get("sqlite"));
        }
        // The version table is closed before the markers or user query runs.
        versionTable.closeDatabase();
        // в базе версии выше 1 есть дополнительные колонки
        String[] strsNew = {"latitude", "longitude", "name",
                "icon_url", "server_id", "more_info_url",
                "favorite", "id",
                "map_id", "author", "gallery_author",
                "gallery", "user_point", "address",
                "description", "tel_ext", "website",
                "email", "opening_hours", "descriptionAuthor",
                "descriptionUrl", "ratingPlus", "ratingMinus"
        };

        String[] strsOld = {"latitude", "longitude", "name",
                "icon_url", "server_id", "more_info_url",
                "favorite", "id",
                "map_id", "author", "gallery_author",
                "gallery", "user_point", "address",
                "description",
        };

        // Example: a stored sqlite value of 2 gives the 23-column list, while 1 or a missing table
        // gives the 15 columns. Only the map_id query below uses this choice; the other two
        // branches read strsOld.
        String[] columns = currentVersion > 1 ? strsNew : strsOld;
        SparseArray<HashMap<String, String>> data;
        // A null or empty mapId falls through to the id or server_id lookup. itemId is -1 when the
        // intent carried no id extra.
        if (!(mapId == null || mapId.equals(""))) {
            data = markersTable
                    .select(columns, "map_id" + "=?", new String[]{mapId}, null, null,
                            "id", null);
        } else if (itemId != -1) {
            // An "id" extra picks the user's point; without one the server id picks the marker.
            data = userTable
                    .select(strsOld, "id" + "=?", new String[]{String.valueOf(itemId)}, null,
                            null, "id", null);
        } else {
            Log.d(LOG_TAG, "server id = " + serverId);
            data = markersTable
                    .select(strsOld, "server_id" + "=?", new String[]{serverId}, null, null,
                            "id", null);
        }
        // Both tables are closed whichever branch ran, since both were opened above.
        markersTable.closeDatabase();
        userTable.closeDatabase();
        return data;
    }

    @Override
    public void setTag() {
        // Replaces the inherited TAG with this class's tag.
        TAG = LOG_TAG;
    }


}
