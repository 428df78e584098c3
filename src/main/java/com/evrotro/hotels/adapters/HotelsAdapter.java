/*
 * Binds each hotel of its current list to a recycled or new row and sends a row tap to the
 * activity's listener. At construction it keeps the caller's own list; refreshListView swaps in a
 * copy and asks the list view to redraw. The map's info window also uses the static stars and
 * price helpers, so both views format hotels the same way.
 */
package com.evrotro.hotels.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrotro.hotels.Hotel;
import com.evrotro.hotels.R;
import com.evrotro.hotels.activities.FragmentHelperActivity;
import com.evrotro.hotels.views.HotelListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Rows of the hotel results: photo, name, stars, guest score, distance and the cheapest price with
 * its agency. A tap keeps the row's photo in the list for the detail header and opens the detail.
 */
public class HotelsAdapter extends BaseAdapter {

    private static final String TAG = "HotelsAdapter";
    private final Context context;
    private ArrayList<Hotel> hotels;
    private final int titleColor;
    private final FragmentHelperActivity.OnActionListener onActionListener;
    private final HotelListView listView;
    private String currency = "";

    /**
     * titleColor paints the price text of every row, and listView receives the photo of a tapped
     * row.
     */
    public HotelsAdapter(Context context, ArrayList<Hotel> hotels, int titleColor,
                         FragmentHelperActivity.OnActionListener onActionListener, HotelListView listView) {
        this.context = context;
        this.hotels = hotels;
        this.titleColor = titleColor;
        this.onActionListener = onActionListener;
        this.listView = listView;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void refreshListView(ArrayList<Hotel> hotels) {
        // A copy, so later changes to the caller's list do not reach the rows until the next
        // refresh; the hotels inside are the same objects.
        this.hotels = new ArrayList<>(hotels);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return hotels.size();
    }

    @Override
    public Hotel getItem(int position) {
        return hotels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound in full below, so no text, photo or listener of an earlier
        // hotel remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.hotel_row, parent, false);
        final Hotel hotel = hotels.get(position);
        final ImageView photo = (ImageView) view.findViewById(R.id.hotel_row_photo);
        Picasso.with(context).load(hotel.getIconUrl()).into(photo);
        ((TextView) view.findViewById(R.id.hotel_row_name)).setText(hotel.getName());
        ((TextView) view.findViewById(R.id.hotel_row_stars)).setText(stars(hotel.getStars()));
        ((TextView) view.findViewById(R.id.hotel_row_score)).setText(
                context.getString(R.string.hotel_score_distance, hotel.getScore(), hotel.getDistance()));
        TextView price = (TextView) view.findViewById(R.id.hotel_row_price);
        price.setTextColor(titleColor);
        price.setText(price(context, hotel.getPrice(), currency));
        ((TextView) view.findViewById(R.id.hotel_row_agency)).setText(hotel.getAgentName());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "hotel " + hotel.getHotelLookId());
                // The photo may not be loaded yet or may not be a bitmap; in that case null is
                // passed instead of a wrong cast.
                Drawable drawable = photo.getDrawable();
                listView.setBitmapDrawable(drawable instanceof BitmapDrawable ? (BitmapDrawable) drawable : null);
                onActionListener.onHotelClick(hotel, false);
            }
        });
        return view;
    }

    /**
     * Adds one star per count, so 3 gives three stars and 0 or less gives an empty string.
     */
    static String stars(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append('\u2605');
        return sb.toString();
    }

    /** "120 EUR", or the "no price" text for a price of 0. */
    static String price(Context context, int price, String currency) {
        // 0 means the hotel has no price, which matches the price sort that puts such hotels last.
        return price == 0 ? context.getString(R.string.hotel_no_price) : price + " " + currency;
    }
}
