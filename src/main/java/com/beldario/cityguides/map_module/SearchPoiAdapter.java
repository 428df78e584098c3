/*
 * Fills the search results list, where each row is either a map category or a single point of
 * interest. Rows come from a SparseArray of string maps keyed by position; a "map_name" entry
 * marks a category, otherwise the row is a point with "name", "map_id", "distance", "favorite",
 * "latitude" and "longitude". For a point, getView opens the database file chosen in the
 * constructor and reads the category label from the MapList table, or from the MainMenu table when
 * MapList has no table. Clicking a point opens OfflineMapActivity or returns the place to the
 * calling activity; clicking a category hands it to IntentChooser. refreshListView swaps the data
 * and redraws.
 */
package com.beldario.cityguides.map_module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.database.DbManager;
import com.beldario.cityguides.database.MainMenu;
import com.beldario.cityguides.database.MapList;
import com.beldario.cityguides.helper.IntentChooser;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.helper.Settings;
import com.beldario.cityguides.utils.ColorsManager;

import java.util.HashMap;
import java.util.Locale;

public class SearchPoiAdapter extends BaseAdapter{

    final String LOG_TAG = "SearchPoiAdapter";

    SparseArray<HashMap<String, String>> array;
    Context context;
    Location location;
   /**
    * Resolved once in the constructor from the app id; every database opened in getView uses this
    * file.
    */
   String mainDbFileName = "";

    TextView cite;
    TextView title;
    TextView typeText;
    ImageView favoriteBookmark;
    /**
     * Reassigned for each point row in getView rather than kept open between rows.
     */
    DbManager mapList;
    DbManager mainMenuDb;

    public SearchPoiAdapter(Context context, SparseArray<HashMap<String, String>> array) {
        this.context = context;
        this.array = array;
        String appId = new Settings().getAppId(context);
        mainDbFileName = new Settings().getDbFileName(context, appId, "SearchPoiAdapter");
    }

    /**
     * Replaces the backing data and calls notifyDataSetChanged so the list asks for getCount and
     * getView again.
     */
    public void refreshListView(SparseArray<HashMap<String, String>> array){
        this.array = array;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    StateListDrawable states;
    ShapeDrawable pressedSd,focusedSd,normalSd;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_poi_item, null);

        }

        // Lavender highlight when pressed or focused, white otherwise
        states = new StateListDrawable();
        pressedSd = new ShapeDrawable(new RectShape());
        pressedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[] {android.R.attr.state_pressed},pressedSd);

        focusedSd = new ShapeDrawable(new RectShape());
        focusedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[] {android.R.attr.state_focused},focusedSd);

        normalSd = new ShapeDrawable(new RectShape());
        normalSd.getPaint().setColor(Color.WHITE);
        states.addState(new int[] {},normalSd);
        convertView.setBackgroundDrawable(states);

        title = (TextView) convertView.findViewById(R.id.search_poi_title);
        cite = (TextView) convertView.findViewById(R.id.search_poi_cite);
        typeText = (TextView) convertView.findViewById(R.id.search_poi_type);
        favoriteBookmark = (ImageView) convertView.findViewById(R.id.search_poi_favorite);
        final HashMap<String, String> map = array.get(position);
        // A key missing from the SparseArray gives null; the view is returned without binding.
        if(map == null){
            return convertView;
        }
        final String mapName = map.get("map_name");
        // Rows without a map name are points of interest, the others are categories
        if(mapName == null){
            // A database query runs for every point row drawn, including while scrolling.
            mapList = new MapList(context,mainDbFileName);
            ColorsManager colorsManager = new ColorsManager(context);
            if(mapList.isTableExists()) {
                String[] strings = {"map_name"};
                // Looks up the category name whose map_id matches this row's.
                SparseArray<HashMap<String, String>> array = mapList.select(strings, "map_id=?", new String[]{map.get("map_id")}, null, null, null, null);
                mapList.closeDatabase();
                // With no match the type label is hidden rather than left with a recycled row's
                // text.
                if (array != null && array.size() > 0) {
                    typeText.setText(array.get(0).get("map_name"));
                    typeText.setTextColor(colorsManager.getTitleColor(new MyPreferencesManager(context)));
                    typeText.setVisibility(View.VISIBLE);
                } else {
                    typeText.setVisibility(View.GONE);
                }
            } else {
                // When MapList has no table, the label comes from MainMenu, matching button_id
                // against the row's map_id and reading "title".
                mainMenuDb = new MainMenu(context,mainDbFileName);
                String[] strings = {"title"};
                SparseArray<HashMap<String, String>> array = mainMenuDb.select(strings, "button_id=?", new String[]{map.get("map_id")}, null, null, null, null);
                mainMenuDb.closeDatabase();
                if (array != null && array.size() > 0) {
                    typeText.setText(array.get(0).get("title"));
                    typeText.setTextColor(colorsManager.getTitleColor(new MyPreferencesManager(context)));
                    typeText.setVisibility(View.VISIBLE);
                } else {
                    typeText.setVisibility(View.GONE);
                }
            }
            final Object name = map.get("name");
            if(name != null) {
                title.setText(name.toString());
                // Both branches set size and typeface, because a recycled view may have held the
                // other kind of row: points use 16 bold, categories 20 normal.
                title.setTextSize(16);
                title.setTypeface(Typeface.DEFAULT_BOLD);
            }

            Object measure = map.get("distance");
            if (measure != null && !measure.toString().equals("")) {
                // The "distance" value is read as kilometres; Float.parseFloat throws
                // NumberFormatException on non-numeric text.
                final float distance = Float.parseFloat(measure.toString());
                // Made visible again because category rows hide it on views that may be reused.
                cite.setVisibility(View.VISIBLE);
               if(Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                   // Only US and GB locales get miles: "8.05" km divided by 1.609344 is 5.002,
                   // shown as "5.00".
                   float distance_m = (float) (distance / 1.609344);
                    cite.setText(String.format("%.2f", distance_m) + " " + context.getString(R.string.default_mills));          //distance in miles
               }
          else{
                    cite.setText(String.format("%.2f", distance) + " " + context.getString(R.string.default_kilometers));               //distance in km
               }
            }
            else{
                cite.setText("");
            }
            String favorite = map.get("favorite");
            // Only a value that parses to 1 shows the bookmark; "0" or empty hide it, and
            // non-numeric text throws NumberFormatException.
            if(favorite != null && !favorite.equals("") && Integer.valueOf(favorite) == 1) {
                favoriteBookmark.setVisibility(View.VISIBLE);
            } else {
                favoriteBookmark.setVisibility(View.GONE);
            }
            // Parsed before the listener is set, so a missing or malformed coordinate throws while
            // binding, not on click.
            final double latitude = Double.valueOf(map.get("latitude"));
            final double longitude = Double.valueOf(map.get("longitude"));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requires the adapter's context to be a SearchActivity; otherwise the cast
                    // throws ClassCastException.
                    SearchActivity searchActivity = ((SearchActivity) context);

                    // No calling activity means a new map is opened; otherwise the place goes back
                    // as RESULT_OK and the activity finishes.
                    if(searchActivity.getCallingActivity() == null) {
                        Intent intent = new Intent(context, OfflineMapActivity.class);
                        intent.putExtra("latitude", latitude);
                        intent.putExtra("longitude", longitude);
                        if(name != null)
                        intent.putExtra("name", name.toString());
                        intent.putExtra("map_trigger", "offline_map");
                        context.startActivity(intent);
                    }
                    else{
                        Intent intent = new Intent();
                        intent.putExtra("latitude", latitude);
                        intent.putExtra("longitude", longitude);
                        if(name != null)
                        intent.putExtra("name", name.toString());
                        searchActivity.setResult(SearchActivity.RESULT_OK, intent);
                        searchActivity.finish();
                    }
                }
            });
        }else{
            // Category rows hide distance, type and bookmark, which a recycled point row may have
            // shown.
            title.setText(mapName);
            title.setTextSize(20);
            title.setTypeface(Typeface.DEFAULT);
            cite.setVisibility(View.GONE);
            typeText.setVisibility(View.GONE);
            favoriteBookmark.setVisibility(View.GONE);


            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                 // The event is sent only when the context is a SearchActivity.
                 if(context instanceof SearchActivity) {
                     SearchActivity searchActivity = ((SearchActivity) context);
                     searchActivity.sendEvent("search", "poi search by name", "finish search category");

                 }
                    // The category's map_id and name go to IntentChooser under the "map" type; the
                    // instance is not kept.
                    new IntentChooser(context, "map", map.get("map_id"), mapName);
                }
            });
        }

        return convertView;
    }
}
