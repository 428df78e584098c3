/*
 * Builds address rows from MarkersSorted entries, taking the label from "msa_address" and showing
 * the distance in kilometres or miles. A tap either opens OfflineMapActivity with the point and
 * name, or, when the hosting SearchActivity was started for a result, returns latitude, longitude
 * and name to the caller and closes.
 */
package com.beldario.cityguides.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Locale;

public class SearchAddressOwnTableAdapter extends BaseAdapter {
	final String LOG_TAG = "SearchAddressOwnTableAdapter";

	Context context;
	TextView textView, coordinates;
	MarkersSorted[] array;
	LinearLayout layout;
	MyPreferencesManager myPreferencesManager;

	/**
	 * The context must be a SearchActivity, because the click listener casts it to one to check
	 * for a caller and to set the result.
	 */
	public SearchAddressOwnTableAdapter(Context context, MarkersSorted[] array) {
		this.context = context;
		this.array = array;
		myPreferencesManager = new MyPreferencesManager(context);
	}

	@Override
	public int getCount() {
		return array.length;
	}

	/**
	 * Clicks are handled by each row's own listener, so getItem returns null and every id is 0.
	 */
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
		// Recycled rows are reused. Their title, distance and listener are all overwritten below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_by_address_adapter,
					parent, false);
		}

		textView = (TextView) convertView
				.findViewById(R.id.search_by_address_adapter_title);
		coordinates = (TextView) convertView
				.findViewById(R.id.search_by_address_adapter_coordinate);

		final HashMap item = array[position].item;

		// Kept final so the listener can add it as the "name" extra. A missing key leaves the
		// title empty and the extra out.
		final Object name = item.get("msa_address");
		if (name != null) {
			textView.setText(name.toString());
		} else {
			textView.setText("");
		}
		// A zero distance shows nothing. For US or UK, kilometres become miles, for example 8.0 /
		// 1.609344 = 4.971, shown as "4.97".
		if (array[position].distance != 0.0f) {
			// for U.S. or UK = mills
			if (Locale.getDefault().getCountry().equals("US")
					|| Locale.getDefault().getCountry().equals("GB")) {				
				float dis =(float) (array[position].distance / 1.609344);
				coordinates.setText(String.format("%.2f", dis) + " "
						+ context.getString(R.string.default_mills));
			} else
				coordinates.setText(String.format("%.2f",
						array[position].distance) + " "
						+ context.getString(R.string.default_kilometers));
		} else {
			coordinates.setText("");
		}

		layout = (LinearLayout) convertView
				.findViewById(R.id.search_by_address_adapter_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Coordinates that do not parse stay 0.0.
				double lat = 0.0, lng = 0.0;
				try {
					lat = Double.valueOf((String) item.get("latitude"));
				} catch (NumberFormatException e) {
				}
				try {
					lng = Double.valueOf((String) item.get("longitude"));
				} catch (NumberFormatException e) {
				}

				// started for a result: hand the point back instead of opening the map
				SearchActivity context1 = (SearchActivity) context;
				// getCallingActivity is null when the screen was started with plain startActivity.
				// In that case the map is opened and the search screen stays open.
				if (context1.getCallingActivity() == null) {
					Intent intent = new Intent(context,
							OfflineMapActivity.class);
					intent.putExtra("latitude", lat);
					intent.putExtra("longitude", lng);
					if (name != null) {
						intent.putExtra("name", name.toString());
					}
					intent.putExtra("map_trigger", "offline_map");
					context.startActivity(intent);

				} else {
					Intent intent = new Intent();
					intent.putExtra("latitude", lat);
					intent.putExtra("longitude", lng);
					if (name != null) {
						intent.putExtra("name", name.toString());
					}
					context1.setResult(Activity.RESULT_OK, intent);
					// Finishing right after setResult hands the point to the caller's
					// onActivityResult.
					context1.finish();

				}
			}
		});

		return convertView;
	}
}
