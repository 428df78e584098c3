/*
 * Shows a fixed list of 24 currency codes with localized descriptions and checks the one whose
 * code matches the stored preference. Tapping a row clears all checks, checks the tapped currency,
 * refreshes the adapter, stores its code under CURRENCY_PREF and asks the host to close the
 * screen. The host activity must implement OnActionListener.
 */
package com.evrotro.hotels.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrotro.hotels.Currency;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.evrotro.hotels.R;
import com.evrotro.hotels.activities.FragmentHelperActivity;
import com.evrotro.hotels.adapters.SettingsAdapter;

public class SettingsFragment extends Fragment {

    static final String TAG = "SettingsFragment";
    /**
     * The chosen code is stored under this key, so any code that reads the selection must use the
     * same key.
     */
    public static final String CURRENCY_PREF = "hotel_currency_code";
    Currency[] currencies;
    SettingsAdapter settingsAdapter;
    FragmentHelperActivity.OnActionListener onActionListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            onActionListener = (FragmentHelperActivity.OnActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onActionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        setHasOptionsMenu(true);
        // The array order is the row order, and because no header or footer is added, a click
        // position indexes this array directly. The array is rebuilt on each onCreateView, so the
        // checked state is always recomputed from the stored preference.
        currencies = new Currency[] {
            new Currency("AUD", getDescByCode("AUD")),
            new Currency("AZN", getDescByCode("AZN")),
            new Currency("BYR", getDescByCode("BYR")),
            new Currency("CAD", getDescByCode("CAD")),
            new Currency("CHF", getDescByCode("CHF")),
            new Currency("CNY", getDescByCode("CNY")),
            new Currency("EGP", getDescByCode("EGP")),
            new Currency("EUR", getDescByCode("EUR")),
            new Currency("GBP", getDescByCode("GBP")),
            new Currency("HKD", getDescByCode("HKD")),
            new Currency("IDR", getDescByCode("IDR")),
            new Currency("INR", getDescByCode("INR")),
            new Currency("KOK", getDescByCode("KOK")),
            new Currency("KZT", getDescByCode("KZT")),
            new Currency("LTL", getDescByCode("LTL")),
            new Currency("NZD", getDescByCode("NZD")),
            new Currency("PHP", getDescByCode("PHP")),
            new Currency("PKR", getDescByCode("PKR")),
            new Currency("RUB", getDescByCode("RUB")),
            new Currency("SGD", getDescByCode("SGD")),
            new Currency("THB", getDescByCode("THB")),
            new Currency("UAH", getDescByCode("UAH")),
            new Currency("USD", getDescByCode("USD")),
            new Currency("ZAR", getDescByCode("ZAR")),
        };

        // Must run after the array is built and before the adapter receives it.
        setSelectedCurrency();

        View view = inflater.inflate(R.layout.hotel_settings, container, false);
        ListView listView = (ListView) view.findViewById(R.id.hotel_settings_lv);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "position = " + position);
                // Clearing first keeps exactly one currency checked. The adapter is refreshed
                // before the code is saved and the screen closes.
                clearChecked();
                currencies[position].setChecked(true);
                refreshAdapter();
                saveCurrency(currencies[position].getCode());
                onActionListener.closeSettingsFragment();
            }
        });
        settingsAdapter = new SettingsAdapter(getActivity(), currencies);

        listView.setAdapter(settingsAdapter);
        return view;
    }

    /**
     * Checks every entry whose code equals the stored string. The codes are distinct, so at most
     * one entry is checked, and a stored code outside the list leaves none checked.
     */
    private void setSelectedCurrency() {
        MyPreferencesManager manager = new MyPreferencesManager(getActivity());
        String currencyCode = manager.loadStringPreferences(CURRENCY_PREF);
        for(Currency currency : currencies) {
            if(currencyCode.equals(currency.getCode()) ) {
                currency.setChecked(true);
            }
        }
    }

    private void saveCurrency(String currency) {
        MyPreferencesManager manager = new MyPreferencesManager(getActivity());
        manager.saveStringPreferences(CURRENCY_PREF, currency);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity.getSupportActionBar() != null) {
            menu.clear();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Only logs the call and leaves the menu unchanged.
        Log.d("Menu", "Calendar onPrepareOptionsMenu");
    }

    private void clearChecked() {
        if(currencies != null) {
            for(Currency currency : currencies) {
                currency.setChecked(false);
            }
        }
    }

    private void refreshAdapter() {
        if(settingsAdapter != null) {
            settingsAdapter.setArray(currencies);
            settingsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps a code to its string resource and returns "" for any code without a case. Every code in
     * the array has a matching case.
     */
    private String getDescByCode(String code) {
        String value = "";
        switch (code) {
            case "AUD":
                value = getString(R.string.AUD);
                break;
            case "AZN":
                value = getString(R.string.AZN);
                break;
            case "BYR":
                value = getString(R.string.BYR);
                break;
            case "CAD":
                value = getString(R.string.CAD);
                break;
            case "CHF":
                value = getString(R.string.CHF);
                break;
            case "CNY":
                value = getString(R.string.CNY);
                break;
            case "EGP":
                value = getString(R.string.EGP);
                break;
            case "EUR":
                value = getString(R.string.EUR);
                break;
            case "GBP":
                value = getString(R.string.GBP);
                break;
            case "HKD":
                value = getString(R.string.HKD);
                break;
            case "IDR":
                value = getString(R.string.IDR);
                break;
            case "INR":
                value = getString(R.string.INR);
                break;
            case "KOK":
                value = getString(R.string.KOK);
                break;
            case "KZT":
                value = getString(R.string.KZT);
                break;
            case "LTL":
                value = getString(R.string.LTL);
                break;
            case "NZD":
                value = getString(R.string.NZD);
                break;
            case "PHP":
                value = getString(R.string.PHP);
                break;
            case "PKR":
                value = getString(R.string.PKR);
                break;
            case "RUB":
                value = getString(R.string.RUB);
                break;
            case "SGD":
                value = getString(R.string.SGD);
                break;
            case "THB":
                value = getString(R.string.THB);
                break;
            case "UAH":
                value = getString(R.string.UAH);
                break;
            case "USD":
                value = getString(R.string.USD);
                break;
            case "ZAR":
                value = getString(R.string.ZAR);
                break;
        }
        return value;
    }
}
