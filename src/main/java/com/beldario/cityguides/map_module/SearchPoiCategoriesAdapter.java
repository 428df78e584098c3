/*
 * Lists POI categories from a SparseArray of string maps keyed by position, showing each row's
 * "map_name". Tapping a row logs an analytics event when the context is a SearchActivity, then
 * opens MapActivity with the row's "map_id" as "url" and its name as "title".
 */
package com.beldario.cityguides.map_module;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.cityguides.R;

import java.util.HashMap;

public class SearchPoiCategoriesAdapter extends BaseAdapter{

    final String LOG_TAG = "SearchPoiCategories";
        boolean isPrimaryCategory;

    SparseArray<HashMap<String, String>> array;
    Context context;
    Location location;

    TextView title;

    public SearchPoiCategoriesAdapter(Context context, SparseArray<HashMap<String, String>> array, boolean isPrimaryCategory) {
        this.context = context;
        this.array = array;
        this.isPrimaryCategory = isPrimaryCategory;
    }

    @Override
    public int getCount() {
        // Counts entries, while getView fetches by key, so keys must run from 0 to size-1.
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            // Inflating against the parent without attaching keeps the layout parameters of the
            // item's root.
            convertView = inflater.inflate(R.layout.search_poi_categories_item, parent, false);

        }

        title = (TextView) convertView.findViewById(R.id.search_poi_categories_item_title);
        // A key missing from the array gives null here, and map.get then throws
        // NullPointerException.
        final HashMap<String, String> map = array.get(position);
        final Object name = map.get("map_name");
        if(name != null) {
            title.setText(name.toString());
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time from the map captured for this row.
                String mapId = map.get("map_id");
                // The analytics event is sent only for a SearchActivity context, and the click
                // goes on either way.
                if(context instanceof SearchActivity) {
                  SearchActivity searchActivity = ((SearchActivity) context);
                    searchActivity.sendEvent("search_category", "button_press", map.get("map_name"));
                }
                // Rows without a name log the event but open nothing.
                if(name != null) {
                    Intent intent = new Intent(context, MapActivity.class);
                	intent.putExtra("url",mapId);
                	intent.putExtra("title",name.toString());
                context.startActivity(intent);}
            }
        });

        return convertView;
    }
}
