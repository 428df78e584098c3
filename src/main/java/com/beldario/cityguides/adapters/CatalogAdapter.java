/*
 * List adapter that shows one category name per row, taken from each entry's map under the key for
 * the chosen language.
 */
package com.beldario.cityguides.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.cityguides.R;

import java.util.HashMap;

public class CatalogAdapter extends BaseAdapter
{

    /**
     * Rows are looked up by key with SparseArray.get(position), so the keys must be exactly
     * 0..size()-1; a missing key yields null and the row cannot be drawn.
     */
    private SparseArray<HashMap<String, String>> array;

    private Context context;

    /**
     * Scratch reference that is reassigned on every getView call.
     */
    private TextView title;

    private String lang = "en";

    private static final String LOG_TAG = "CatalogAdapter";

    public CatalogAdapter(Context context, SparseArray<HashMap<String, String>> array, String lang)
    {
        this.context = context;
        this.lang = lang;
        this.array = array;
    }

    @Override
    public int getCount() 
    {

        return array.size();
    }

    @Override
    public Object getItem(int i) 
    {
        return null;
    }

    @Override
    public long getItemId(int i) 
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) 
        {
            convertView = inflater.inflate(R.layout.search_poi_categories_item, parent, false);
        }

        title = (TextView) convertView.findViewById(R.id.search_poi_categories_item_title);

        // The key is built from lang, e.g. lang "de" reads map_name_de; without that key the text
        // is left unchanged.
        Object mapName = array.get(position).get("map_name_" + lang);
        if (mapName != null)
        {
            title.setText(mapName.toString());
        }

        return convertView;
    }
}
