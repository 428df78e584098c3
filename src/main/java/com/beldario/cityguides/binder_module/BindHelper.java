package com.beldario.cityguides.binder_module;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.interfaces.OnEventSend;
import com.beldario.cityguides.start.StartActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Switches the app to another city guide and tells whether a point lies on the current offline
 * map; off the map it offers the guides whose borders (BinderService relations) hold the point.
 */
public class BindHelper {
    private static final String TAG = "BindHelper";

    /** Where the switch was asked for, sent with the analytics event. */
    public enum BindType { Drawer, Map, Region }

    /**
     * Saves APP_ID and the guide's name, then restarts the download chain for the new guide.
     */
    public void startApp(Activity activity, OnEventSend onEventSend, MyPreferencesManager manager,
                         String id, String name, BindType bindType) {
        Log.d(TAG, "startApp " + id);
        manager.saveStringPreferences("APP_ID", id);
        manager.saveStringPreferences("region_bind_activity_name_" + id, name);
        if (onEventSend != null) {
            onEventSend.sendEvent("bind", bindType.name(), id);
        }
        Intent intent = new Intent(activity, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** True when the point lies strictly inside the map_border_* box of the current guide. */
    public boolean isPointOnMap(double lat, double lng, MyPreferencesManager manager) {
        return inside(lat, lng, parse(manager.loadStringPreferences("map_border_left")),
                parse(manager.loadStringPreferences("map_border_bottom")),
                parse(manager.loadStringPreferences("map_border_right")),
                parse(manager.loadStringPreferences("map_border_top")));
    }

    /**
     * Fills the container (on the UI thread) with a button for each other guide whose map holds
     * the point; a tap switches to that guide.
     */
    public void addMapToContainer(final OnEventSend onEventSend, final Activity activity,
                                  final FrameLayout container, final double lat, final double lng,
                                  final MyPreferencesManager manager) {
        final JsonArray relations = readRelations(manager);
        final String appId = manager.loadStringPreferences("APP_ID");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container.removeAllViews();
                LinearLayout column = new LinearLayout(activity);
                column.setOrientation(LinearLayout.VERTICAL);
                for (JsonElement element : relations) {
                    final JsonObject jo = element.getAsJsonObject();
                    final String id = jo.get("id").getAsString();
                    if (id.equals(appId) || !inside(lat, lng, jo.get("map_border_left").getAsDouble(),
                            jo.get("map_border_bottom").getAsDouble(), jo.get("map_border_right").getAsDouble(),
                            jo.get("map_border_top").getAsDouble())) {
                        continue;
                    }
                    Button button = new Button(activity);
                    button.setText(jo.get("name").getAsString());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startApp(activity, onEventSend, manager, id, jo.get("name").getAsString(), BindType.Map);
                        }
                    });
                    column.addView(button);
                }
                if (column.getChildCount() > 0) {
                    container.addView(column);
                }
            }
        });
    }

    static JsonArray readRelations(MyPreferencesManager manager) {
        String json = manager.loadStringPreferences(BinderService.RELATIONS_PREF);
        try {
            JsonElement element = new JsonParser().parse(json);
            if (element.isJsonArray()) {
                return element.getAsJsonArray();
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "bad relations: " + e);
        }
        return new JsonArray();
    }

    private static boolean inside(double lat, double lng, double left, double bottom, double right, double top) {
        return left < lng && lng < right && bottom < lat && lat < top;
    }

    private static double parse(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
