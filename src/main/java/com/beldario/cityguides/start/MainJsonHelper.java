package com.beldario.cityguides.start;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.beldario.cityguides.helper.Helper;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Prefs;
import com.beldario.cityguides.utils.ColorsManager;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Keeps the guide's main JSON: saves the last one to main_json_&lt;appId&gt; in the app's files,
 * reads it back (or the bundled asset of that name) when the server gives none, and writes the
 * preferences the app reads from it. Keys of the JSON are the preference keys; arrays and
 * objects are kept as JSON text; "title_color" (#RRGGBB) is kept as a colour int; "zims" and
 * "offline_map_date" go through Prefs.
 */
public class MainJsonHelper {
    private static final String TAG = "MainJsonHelper";
    private static final String[] STRING_KEYS = {"mainPics", "guide_page_id", "admob_id_guide",
            "offline_map_url", "offline_map_name", "offline_map_file_size_v3", "map_border_top",
            "map_border_bottom", "map_border_left", "map_border_right", "latitude_center",
            "longitude_center", "telephone", "start_default_language", "start_default_languages",
            "other_cities_guide", "hotel_cities_array", "admob_number_banner_guide",
            "admob_number_banner", "admob_number_native_offline"};
    private final Context activity;
    private final MyPreferencesManager myPreferencesManager;
    private final String appId;

    public MainJsonHelper(Context activity, MyPreferencesManager myPreferencesManager, String appId) {
        this.activity = activity;
        this.myPreferencesManager = myPreferencesManager;
        this.appId = appId;
    }

    private File getFile() {
        return new File(new Helper(activity).getMobotexFolder() + "main_json_" + appId);
    }

    /** The saved main JSON, else the bundled asset "main_json_&lt;appId&gt;", parsed; null if none. */
    public Object getMainJsonFromFile() {
        try {
            String text;
            File file = getFile();
            if (file.exists()) {
                text = FileUtils.readFileToString(file, Charset.forName("UTF-8"));
            } else {
                InputStream in = activity.getAssets().open(file.getName());
                text = org.apache.commons.io.IOUtils.toString(in, Charset.forName("UTF-8"));
                in.close();
            }
            return new JSONParser().parse(text);
        } catch (Exception e) {
            Log.d(TAG, "no saved main json: " + e);
            return null;
        }
    }

    /** Saves the JSON to its file and its values to the preferences. */
    public void parseMainJson(JSONObject json) {
        try {
            FileUtils.writeStringToFile(getFile(), json.toJSONString(), Charset.forName("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "main json not saved: " + e);
        }
        for (String key : STRING_KEYS) {
            Object value = json.get(key);
            if (value != null) {
                myPreferencesManager.saveStringPreferences(key, value.toString());
            }
        }
        Object titleColor = json.get(ColorsManager.TITLE_COLOR_PREF);
        if (titleColor != null) {
            myPreferencesManager.saveIntPreferences(ColorsManager.TITLE_COLOR_PREF,
                    Color.parseColor(titleColor.toString()));
        }
        Object dbSize = json.get("db_size_server");
        if (dbSize instanceof Number) {
            myPreferencesManager.saveFloatPreferences("db_size_server", ((Number) dbSize).floatValue());
        }
        Object zims = json.get("zims");
        if (zims != null) {
            Prefs.setZimsMd5ToCheck(zims.toString(), appId);
        }
        Object mapDate = json.get("offline_map_date");
        if (mapDate != null) {
            Prefs.setMapDateFromServer(appId, mapDate.toString());
        }
    }
}
