/*
 * Turns an array of MarkersSorted results into list rows that show an address and an optional
 * distance, with a touch highlight built in code. Each row reads its text from the entry's item
 * map under the keys "address", "latitude" and "longitude", and from its distance field. Tapping a
 * row opens OfflineMapActivity with that entry's coordinates and the "offline_map" trigger.
 */
package com.beldario.cityguides.map_module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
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

public class SearchAddressOfflineAdapter extends BaseAdapter {
	Context context;

	TextView textView;
	TextView coordinates;
	/**
	 * Row data. Its length is the row count, so it must be set for getCount to work.
	 */
	MarkersSorted[] array;
	LinearLayout layout;
	ShapeDrawable normalSd;
	StateListDrawable states;
	ShapeDrawable pressedSd;
	ShapeDrawable focusedSd;
	MyPreferencesManager myPreferencesManager;

	public SearchAddressOfflineAdapter(Context context, MarkersSorted[] array) {
		this.context = context;
		this.array = array;
		myPreferencesManager = new MyPreferencesManager(context);

	}

	@Override
	public int getCount() {
		return array.length;
	}

	/**
	 * Each row handles its own clicks, so no item object or id is needed: getItem returns null and
	 * every id is 0.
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
		// A recycled row is reused as it is. Everything below overwrites its background, texts and
		// listener, so no values from an earlier position remain.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.search_by_address_adapter, parent, false);
		}

		// A new state list is built for every row. States are matched in the order they are added,
		// so the empty state set, which matches any state, must come last or it would hide the
		// lavender pressed and focused colours.
		states = new StateListDrawable();
		pressedSd = new ShapeDrawable(new RectShape());
		pressedSd.getPaint().setColor(
				context.getResources().getColor(R.color.Lavender));
		states.addState(new int[] { android.R.attr.state_pressed }, pressedSd);
		focusedSd = new ShapeDrawable(new RectShape());
		focusedSd.getPaint().setColor(
				context.getResources().getColor(R.color.Lavender));
		states.addState(new int[] { android.R.attr.state_focused }, focusedSd);
		normalSd = new ShapeDrawable(new RectShape());
		normalSd.getPaint().setColor(Color.WHITE);
		states.addState(new int[] {}, normalSd);
		convertView.setBackgroundDrawable(states);

		textView = (TextView) convertView
				.findViewById(R.id.search_by_address_adapter_title);
		coordinates = (TextView) convertView
				.findViewById(R.id.search_by_address_adapter_coordinate);
		// Captured as a final local so the click listener uses this row's entry. The textView,
		// coordinates and layout fields are overwritten on each getView call and point only at the
		// current row.
		final HashMap item = array[position].item;

		Object address = item.get("address");
		if (address != null)
			textView.setText(address.toString());
		else
			textView.setText("");

		// A distance of exactly 0 shows nothing. Otherwise kilometres are shown, or miles for US
		// and UK: 5.0 / 1.609344 = 3.1069, shown as "3.11". The number format follows the default
		// locale.
		if (array[position].distance != 0f) {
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
		} else
			coordinates.setText("");

		layout = (LinearLayout) convertView
				.findViewById(R.id.search_by_address_adapter_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A coordinate that does not parse as a number stays 0.0, so the map still opens,
				// at that value.
				double lat = 0.0, lng = 0.0;
				try {
					lat = Double.valueOf((String) item.get("latitude"));
				} catch (NumberFormatException e) {
				}
				try {
					lng = Double.valueOf((String) item.get("longitude"));
				} catch (NumberFormatException e) {
				}
				Intent intent = new Intent(context, OfflineMapActivity.class);
				intent.putExtra("latitude", lat);
				intent.putExtra("longitude", lng);
				intent.putExtra("map_trigger", "offline_map");
				context.startActivity(intent);
			}
		});

		return convertView;
	}

}
