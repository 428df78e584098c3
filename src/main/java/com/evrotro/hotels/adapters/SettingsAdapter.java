/*
 * Feeds the currency picker from an array of Currency objects, binding code, description and
 * chosen state into each row; setArray can replace the array whole.
 */
package com.evrotro.hotels.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.evrotro.hotels.Currency;
import com.evrotro.hotels.R;

/**
 * Rows of the currency picker: code and name, with a check mark on the chosen one.
 */
public class SettingsAdapter extends BaseAdapter {

    private static final String TAG = "SettingsAdapter";
    private final Context context;
    private Currency[] currencies;

    public SettingsAdapter(Context context, Currency[] currencies) {
        this.context = context;
        this.currencies = currencies;
    }

    /**
     * Does not notify the list view, so the caller must call notifyDataSetChanged for the new
     * array to show.
     */
    public void setArray(Currency[] currencies) {
        this.currencies = currencies;
    }

    @Override
    public int getCount() {
        return currencies.length;
    }

    @Override
    public Currency getItem(int position) {
        return currencies[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.hotel_currency_row, parent, false);
        Currency currency = currencies[position];
        CheckedTextView code = (CheckedTextView) view.findViewById(R.id.hotel_currency_code);
        code.setText(currency.getCode());
        // The check mark is read from the currency on every bind, so a recycled row never keeps
        // another currency's mark. Changing the choice means changing isChecked and redrawing the
        // list.
        code.setChecked(currency.isChecked());
        ((TextView) view.findViewById(R.id.hotel_currency_description)).setText(currency.getDescription());
        return view;
    }
}
