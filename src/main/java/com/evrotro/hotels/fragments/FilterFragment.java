/*
 * Narrows the host's hotel data by a price window and by rooms with breakfast or wifi, and hands
 * the result back through the host's OnDbListener. The host may call addRangeBar and
 * setEnabledBreakfastAndWifi before the view exists. The values wait in fields until onCreateView
 * builds the bars and switches. Both bars count from minPrice, so a progress p means the price
 * minPrice + p.
 */
package com.evrotro.hotels.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrotro.hotels.Hotel;
import com.evrotro.hotels.R;
import com.evrotro.hotels.Room;
import com.evrotro.hotels.activities.DbActivity;

import java.util.ArrayList;

/**
 * Filters the hotel results by price range and by rooms with breakfast or free wifi. While a
 * filter is applied the screens show the filtered list (isFilterApplied); reset shows all again.
 */
public class FilterFragment extends Fragment {

    private static final String TAG = "FilterFragment";
    /**
     * Static, so every instance shares it and it outlives this fragment.
     */
    public static boolean isFilterApplied = false;
    private DbActivity.OnDbListener onDbListener;
    private int minPrice;
    private int maxPrice;
    private SeekBar fromBar;
    private SeekBar toBar;
    private TextView pricesTv;
    private CompoundButton breakfast;
    private CompoundButton wifi;
    private boolean breakfastAndWifiEnabled;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement DbActivity.OnDbListener, or this cast throws
        // ClassCastException on attach.
        onDbListener = (DbActivity.OnDbListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hotel_filter, container, false);
        pricesTv = (TextView) view.findViewById(R.id.hotel_filter_prices);
        fromBar = (SeekBar) view.findViewById(R.id.hotel_filter_from);
        toBar = (SeekBar) view.findViewById(R.id.hotel_filter_to);
        breakfast = (CompoundButton) view.findViewById(R.id.hotel_filter_breakfast);
        wifi = (CompoundButton) view.findViewById(R.id.hotel_filter_wifi);
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every progress change, including those that addRangeBar and resetPrices
                // set in code, not only on user drags.
                showPrices();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        fromBar.setOnSeekBarChangeListener(listener);
        toBar.setOnSeekBarChangeListener(listener);
        ((Button) view.findViewById(R.id.hotel_filter_apply)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilter();
            }
        });
        ((Button) view.findViewById(R.id.hotel_filter_reset)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the switches and the flag, moves the bars back to the full range, then
                // hands the host its complete data as the filtered list.
                resetFilter();
                resetPrices();
                onDbListener.setFilteredData(onDbListener.getData());
            }
        });
        addRangeBar(minPrice, maxPrice);
        setEnabledBreakfastAndWifi(breakfastAndWifiEnabled);
        return view;
    }

    /** The price range of the results: both bars span it, from its lowest to its highest price. */
    public void addRangeBar(int min, int max) {
        minPrice = min;
        maxPrice = max;
        // Before onCreateView the bars are null, and onCreateView applies the stored range later.
        // Example: min 40 and max 250 give both bars a max of 210, with from at 0 and to at 210,
        // so the label reads 40 to 250.
        if (fromBar == null) return;
        fromBar.setMax(max - min);
        toBar.setMax(max - min);
        fromBar.setProgress(0);
        toBar.setProgress(max - min);
        showPrices();
    }

    private void showPrices() {
        // Turns progress back into prices by adding minPrice: progress 30 and 150 with minPrice 40
        // show 70 and 190.
        pricesTv.setText(getString(R.string.hotel_filter_prices, minPrice + fromBar.getProgress(),
                minPrice + toBar.getProgress()));
    }

    public void setEnabledBreakfastAndWifi(boolean enabled) {
        breakfastAndWifiEnabled = enabled;
        if (breakfast == null) return;
        breakfast.setEnabled(enabled);
        wifi.setEnabled(enabled);
    }

    public void resetFilter() {
        Log.d(TAG, "resetFilter");
        isFilterApplied = false;
        if (breakfast != null) {
            breakfast.setChecked(false);
            wifi.setChecked(false);
        }
    }

    /**
     * Unlike addRangeBar, this keeps the bars' current max and only moves the thumbs to its ends.
     * It does nothing before the view exists.
     */
    public void resetPrices() {
        if (fromBar != null) {
            fromBar.setProgress(0);
            toBar.setProgress(toBar.getMax());
        }
    }

    /**
     * Keeps the hotels of all results whose price lies in the range and that have a room with
     * breakfast or wifi where these are asked for.
     */
    private void applyFilter() {
        isFilterApplied = false;
        // Uses the same mapping as showPrices, and both ends are inclusive, so a hotel priced
        // exactly at from or to is kept.
        int from = minPrice + fromBar.getProgress();
        int to = minPrice + toBar.getProgress();
        ArrayList<Hotel> filtered = new ArrayList<>();
        for (Hotel hotel : onDbListener.getData()) {
            if (hotel.getPrice() < from || hotel.getPrice() > to) continue;
            // The breakfast and wifi checks are separate, so with both on, a hotel passes when one
            // room has breakfast and another has wifi.
            if (breakfast.isChecked() && !hasRoom(hotel, true)) continue;
            if (wifi.isChecked() && !hasRoom(hotel, false)) continue;
            filtered.add(hotel);
        }
        Log.d(TAG, "filtered " + filtered.size());
        isFilterApplied = true;
        onDbListener.setFilteredData(filtered);
    }

    /**
     * Stops at the first room with the wanted feature; a hotel with no rooms gives false.
     */
    private static boolean hasRoom(Hotel hotel, boolean withBreakfast) {
        for (Room room : hotel.getRooms()) {
            if (withBreakfast ? room.isBreakfast() : room.isWifi()) return true;
        }
        return false;
    }
}
