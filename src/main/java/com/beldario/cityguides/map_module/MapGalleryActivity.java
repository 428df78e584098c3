/*
 * Fetches the guide's photo list from the server for the current app id, turns each JSON entry
 * into a Pic and hands the array to GalleryActivity. The activity only loads: the request started
 * in onCreate answers in loadMyView, which ends this screen either way, after opening the gallery
 * or after a short no-connection message.
 */
package com.beldario.cityguides.map_module;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.beldario.cityguides.R;
import com.beldario.cityguides.activities.GalleryActivity;
import com.beldario.cityguides.helper.MyTaskGet;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.objects.Pic;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * The guide's photo gallery: loads the city's photo list (url, user, description, commons) and
 * shows it in GalleryActivity.
 */
public class MapGalleryActivity extends AppCompatActivity {
    private static final String TAG = "MapGalleryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_gallery);
        String appId = new Settings().getAppId(this);
        // The request runs asynchronously, so onCreate only shows the map_gallery layout until the
        // answer arrives.
        new MyTaskGet(this, TAG).execute(Settings.MAIN_URL2 + "/api.php?action=getGallery&appId=" + appId);
    }

    /** Called by MyTaskGet with the parsed answer (null on failure). */
    public void loadMyView(Object result) {
        ArrayList<Pic> pics = new ArrayList<>();
        try {
            // String.valueOf turns a null result into the text "null", which parses to a JSON
            // null; getAsJsonArray then throws, so a failed download lands in the catch below.
            JsonArray array = new JsonParser().parse(String.valueOf(result)).getAsJsonArray();
            for (JsonElement element : array) {
                JsonObject jo = element.getAsJsonObject();
                // A missing field makes jo.get return null and getAsString throw, so one bad entry
                // discards the whole list rather than just that photo.
                pics.add(new Pic(jo.get("url").getAsString(), jo.get("user").getAsString(),
                        jo.get("description").getAsString(), jo.get("commons").getAsString()));
            }
        } catch (RuntimeException e) {
            // No partial gallery is shown: any parse error ends the screen with the no-connection
            // message.
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("pics", pics.toArray(new Pic[pics.size()]));
        startActivity(intent);
        // Finishing after starting the gallery means Back from the gallery skips this loading
        // screen.
        finish();
    }
}
