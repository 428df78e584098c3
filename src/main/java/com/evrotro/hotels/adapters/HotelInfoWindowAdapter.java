/*
 * Builds the inside of a marker's info window from the hotel mapped to that marker, within the
 * default frame the map draws. The map shows the window as a still image of the returned view. A
 * photo that arrives later therefore stays hidden until showInfoWindow draws the window again.
 */
package com.evrotro.hotels.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrotro.hotels.Hotel;
import com.evrotro.hotels.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * The info window of a hotel marker: photo, name, stars and price. The photo loads after the
 * window is drawn, so the first load shows the window once more (isPicassoWorked).
 */
public class HotelInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private static final String TAG = "HotelInfoWindowAdapter";
    /**
     * Static, so it is shared by every adapter and window. Once it is true, later loads no longer
     * redraw any window, and nothing here sets it back.
     */
    public static boolean isPicassoWorked;
    private final Context context;
    private final HashMap<Marker, Hotel> itemsMap;
    private String currency = "";

    public HotelInfoWindowAdapter(Context context, HashMap<Marker, Hotel> itemsMap) {
        this.context = context;
        this.itemsMap = itemsMap;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null here makes the map use its default frame and ask getInfoContents for the
        // inside.
        return null;
    }

    @Override
    public View getInfoContents(final Marker marker) {
        Hotel hotel = itemsMap.get(marker);
        // Null contents make the map fall back to its default window for a marker without a hotel.
        if (hotel == null) return null;
        View view = LayoutInflater.from(context).inflate(R.layout.hotel_info_window, null);
        ((TextView) view.findViewById(R.id.hotel_info_name)).setText(hotel.getName());
        ((TextView) view.findViewById(R.id.hotel_info_stars)).setText(HotelsAdapter.stars(hotel.getStars()));
        ((TextView) view.findViewById(R.id.hotel_info_price)).setText(
                HotelsAdapter.price(context, hotel.getPrice(), currency));
        ImageView photo = (ImageView) view.findViewById(R.id.hotel_info_photo);
        Picasso.with(context).load(hotel.getIconUrl()).into(photo, new Callback() {
            @Override
            public void onSuccess() {
                // A redraw calls getInfoContents again and starts another load, so the flag stops
                // an endless redraw loop.
                if (!isPicassoWorked) {
                    isPicassoWorked = true;
                    marker.showInfoWindow();
                }
            }

            @Override
            public void onError() {
            }
        });
        return view;
    }
}
