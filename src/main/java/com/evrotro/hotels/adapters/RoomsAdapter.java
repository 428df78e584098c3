/*
 * Turns a hotel's offers into rows and, when isReserve is set, adds one extra row after the last
 * offer. Position alone tells the two kinds apart: any position at or past the offer count is the
 * extra row. Both kinds share one layout, so each bind sets every text and the button listener
 * anew for recycled views.
 */
package com.evrotro.hotels.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.evrotro.hotels.R;
import com.evrotro.hotels.Room;
import com.evrotro.hotels.interfaces.OnDetailHotelListener;

import java.util.ArrayList;

/**
 * Rows of a hotel's offers: agency, room, price, breakfast and wifi, and a button that opens the
 * booking page. A hotel without offers (isReserve) gets a last row that starts a search of prices.
 */
public class RoomsAdapter extends BaseAdapter {

    private static final String TAG = "RoomsAdapter";
    private final Context context;
    private final ArrayList<Room> rooms;
    private final int mainColor;
    private final String currencyCode;
    private final boolean isReserve;
    private final OnDetailHotelListener onDetailHotelListener;

    public RoomsAdapter(Context context, ArrayList<Room> rooms, int mainColor, String currencyCode,
                        boolean isReserve, OnDetailHotelListener onDetailHotelListener) {
        this.context = context;
        this.rooms = rooms;
        this.mainColor = mainColor;
        this.currencyCode = currencyCode;
        this.isReserve = isReserve;
        this.onDetailHotelListener = onDetailHotelListener;
    }

    @Override
    public int getCount() {
        // With 2 offers and isReserve the list has 3 rows; with no offers and isReserve only the
        // search row shows.
        return rooms.size() + (isReserve ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // The extra row has no Room, so it gives null.
        return position < rooms.size() ? rooms.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.hotel_room_row, parent, false);
        TextView agency = (TextView) view.findViewById(R.id.hotel_room_agency);
        TextView description = (TextView) view.findViewById(R.id.hotel_room_description);
        TextView price = (TextView) view.findViewById(R.id.hotel_room_price);
        TextView options = (TextView) view.findViewById(R.id.hotel_room_options);
        Button action = (Button) view.findViewById(R.id.hotel_room_book);
        action.setTextColor(mainColor);
        // Every text is cleared because a recycled view may still show an offer.
        if (position >= rooms.size()) {
            agency.setText("");
            description.setText(R.string.hotel_search_prices_text);
            price.setText("");
            options.setText("");
            action.setText(R.string.hotel_search_prices);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the new search to the detail listener; this adapter starts nothing
                    // itself.
                    onDetailHotelListener.startNewSearch();
                }
            });
            return view;
        }
        final Room room = rooms.get(position);
        agency.setText(room.getAgentName());
        description.setText(room.getDescription());
        // A price of 0 leaves the price blank rather than showing 0.
        price.setText(room.getPrice() == 0 ? "" : room.getPrice() + " " + currencyCode);
        String opts = "";
        // With both flags the text is breakfast, a space, then wifi. Breakfast alone leaves a
        // trailing space that trim removes, and neither flag gives an empty text.
        if (room.isBreakfast()) opts += context.getString(R.string.hotel_breakfast) + " ";
        if (room.isWifi()) opts += context.getString(R.string.hotel_wifi);
        options.setText(opts.trim());
        action.setText(R.string.hotel_book);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "book " + room.getFullBookingUrl());
                // A view intent on the parsed link lets the system pick an app to open the booking
                // page.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(room.getFullBookingUrl())));
            }
        });
        return view;
    }
}
