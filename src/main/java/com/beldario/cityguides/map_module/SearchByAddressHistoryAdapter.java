/*
 * Binds a list of saved address searches to rows, each showing the place's name and its
 * straight-line distance from the device position. Rows come from a SparseArray of string maps
 * keyed by position, and getView reads their "latitude", "longitude" and "name" entries. The
 * position is taken from MyLocationManager once, in the constructor; when it is null no distance
 * is computed. Tapping a row either opens OfflineMapActivity at the place or, when the hosting
 * SearchActivity was started for a result, returns the coordinates and name to its caller and
 * finishes.
 */
package com.beldario.cityguides.map_module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides.R;

import java.util.HashMap;
import java.util.Locale;

public class SearchByAddressHistoryAdapter extends BaseAdapter {


    /**
     * getView looks rows up with array.get(position), which searches by key, so keys must run from
     * 0 to size-1; a gap yields a null map and a NullPointerException.
     */
    SparseArray<HashMap<String, String>> array;
    Context context;
    /**
     * Set only in the constructor from location.getLocation() and may be null, in which case
     * getView skips the distance step.
     */
    Location myLocation;
    Location location;
    /**
     * Kilometres, shared by all rows; getView overwrites it only when myLocation is non-null.
     */
    float distance;
    TextView textView;
    TextView coordinateTextView;
    LinearLayout layout;

    public SearchByAddressHistoryAdapter(Context context, SparseArray<HashMap<String, String>> array, MyLocationManager location) {
        this.array = array;
        this.context = context;
        this.myLocation = location.getLocation();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_by_address_adapter, parent, false);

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

        final HashMap<String, String> map = array.get(position);
        // Double.valueOf throws NumberFormatException for malformed text and NullPointerException
        // when the key is missing.
        final double latitude = Double.valueOf(map.get("latitude"));
        final double longitude = Double.valueOf(map.get("longitude"));

        coordinateTextView = (TextView) convertView.findViewById(R.id.search_by_address_adapter_coordinate);
        location = new Location("location");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if( myLocation != null){
            // distanceTo gives metres, so dividing by 1000 yields kilometres: 2500 m becomes 2.5.
            distance = location.distanceTo(myLocation);
            distance = distance/1000;
        }

        // A distance of exactly zero clears the coordinate text.
        if(distance != 0){

            // Only US and GB locales get miles: 5 km divided by 1.609344 is 3.1069, shown as
            // "3.11". String.format uses the default locale, so the decimal mark may be a comma.
            if(Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                float distanceMiles = (float) (distance / 1.609344);
                coordinateTextView.setText(String.format("%.2f", distanceMiles) + " " + context.getString(R.string.default_mills));          //distance in miles
            }
            else{
                coordinateTextView.setText(String.format("%.2f", distance) + " " + context.getString(R.string.default_kilometers));               //distance in km
            }
        } else {
            coordinateTextView.setText("");
        }

        textView = (TextView) convertView.findViewById(R.id.search_by_address_adapter_title);
        textView.setText(map.get("name"));
        layout = (LinearLayout) convertView.findViewById(R.id.search_by_address_adapter_layout);
        // The listener sits on the inner layout, and the anonymous class keeps this row's
        // latitude, longitude and map for the click.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast throws ClassCastException unless the adapter was built with a
                // SearchActivity context.
                SearchActivity searchActivity = ((SearchActivity) context);
                // getCallingActivity is null when the search was opened with startActivity, so a
                // fresh map is opened; otherwise the caller expects a result.
                if(searchActivity.getCallingActivity() == null) {
                    Intent intent = new Intent(context, OfflineMapActivity.class);
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);
                    intent.putExtra("name", map.get("name"));
                    intent.putExtra("map_trigger", "offline_map");
                    context.startActivity(intent);
                } else{
                    Intent intent = new Intent();
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);
                    intent.putExtra("name", map.get("name"));
                    searchActivity.setResult(SearchActivity.RESULT_OK, intent);
                    searchActivity.finish();
                }
            }
        });

        return convertView;
    }
}
