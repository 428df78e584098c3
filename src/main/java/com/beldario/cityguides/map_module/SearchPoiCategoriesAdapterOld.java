/*
 * Older category list adapter that reads main-menu style rows: each string map in the SparseArray,
 * keyed by position, supplies a "title" to show and a "button_id" to open. Every row gets a
 * pressed-and-focused lavender background built afresh in getView. A tap logs an analytics event
 * when the context is a SearchActivity, then passes the id and title to IntentChooser under the
 * "map" type.
 */
package com.beldario.cityguides.map_module;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.IntentChooser;

import java.util.HashMap;

public class SearchPoiCategoriesAdapterOld extends BaseAdapter {

    final String LOG_TAG = "MarkersAdapter";

    SparseArray<HashMap<String, String>> array;
    Context context;
    Location location;

    TextView title;

    public SearchPoiCategoriesAdapterOld(Context context, SparseArray<HashMap<String, String>> array) {
        this.context = context;
        this.array = array;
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
        // Logs on every row bind, so scrolling writes one debug line per row.
        Log.d(LOG_TAG,"getView");
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_poi_categories_item, null);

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
        // The drawable set is rebuilt for every row, recycled or new, and replaces the view's
        // background.
        convertView.setBackgroundDrawable(states);



        title = (TextView) convertView.findViewById(R.id.search_poi_categories_item_title);
        // A key missing from the SparseArray gives null, and map.get then throws
        // NullPointerException.
        final HashMap<String, String> map = array.get(position);
        final Object name = map.get("title");
        if(name != null) {
            title.setText(name.toString());
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here the id comes from "button_id", not "map_id", matching the MainMenu column
                // used for the fallback in SearchPoiAdapter.
                String mapId = map.get("button_id");
                if(context instanceof SearchActivity) {
                  SearchActivity searchActivity = ((SearchActivity) context);
                    // The event label is the row's title, which may be null.
                    searchActivity.sendEvent("search_category", "button_press", map.get("title"));
                }
                // A row without a "title" passes an empty name.
                new IntentChooser(context, "map", mapId, name != null ? name.toString() : "");
            }
        });

        return convertView;
    }
}
