/*
 * Feeds the city picker from a list of City objects, binding name, country and hotel count into
 * each row; setNewData can swap the list whole.
 */
package com.evrotro.hotels.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrotro.hotels.City;
import com.evrotro.hotels.R;

import java.util.ArrayList;

/**
 * Rows of the city picker: name, country and number of hotels.
 */
public class SearchAdapter extends BaseAdapter {

    private static final String TAG = "SearchAdapter";
    private final Context context;
    private ArrayList<City> cities;

    /**
     * Keeps the given list itself, not a copy.
     */
    public SearchAdapter(Context context, ArrayList<City> cities) {
        this.context = context;
        this.cities = cities;
    }

    /**
     * Does not notify the list view, so the caller must call notifyDataSetChanged before the new
     * cities appear.
     */
    public void setNewData(ArrayList<City> cities) {
        this.cities = cities;
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public City getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound in full, including the count.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.hotel_city_row, parent, false);
        // A count of 0 shows an empty count field rather than 0.
        City city = cities.get(position);
        ((TextView) view.findViewById(R.id.hotel_city_name)).setText(city.getName());
        ((TextView) view.findViewById(R.id.hotel_city_country)).setText(city.getCountry());
        ((TextView) view.findViewById(R.id.hotel_city_count)).setText(
                city.getCount() == 0 ? "" : String.valueOf(city.getCount()));
        return view;
    }
}
