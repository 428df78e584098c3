/*
 * Lists AddressItem search results as rows that show the address and its distance from myLocation.
 * The distance is measured with android.location.Location and shown in kilometres, or in miles for
 * US and UK locales. A tap opens OfflineMapActivity, or, if SearchActivity was started for a
 * result, returns the point to the caller. For that reason the context must be a SearchActivity.
 */
package com.beldario.cityguides.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.map_module.search.AddressItem;

import java.util.ArrayList;
import java.util.Locale;

public class SearchByAddressAdapter extends BaseAdapter {
	
	Context context;
	TextView textView;

	TextView coordinates;

	ArrayList<AddressItem> addressItems;
	LinearLayout layout;
	
	String searchQuery;
	String masterType;
	
	/**
	 * location is rebuilt for each row from the item's coordinates. myLocation may be null, which
	 * hides every distance.
	 */
	Location location;
	Location myLocation;

	public SearchByAddressAdapter(Context context,
			ArrayList<AddressItem> addressItems, String searchQuery,
			String masterType, Location myLocation) {
		this.addressItems = addressItems;
		this.context = context;
		this.searchQuery = searchQuery;
		this.masterType = masterType;
		this.myLocation = myLocation;
	}

	@Override
	public int getCount() {
		return addressItems.size();
	}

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
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_by_address_adapter,
					parent, false);
		}

		// Final so the click listener uses this row's item rather than the shared fields that each
		// getView call overwrites.
		final AddressItem addressItem = addressItems.get(position);
		
		location = new Location("location");
		location.setLatitude(addressItem.getLatitude());
		location.setLongitude(addressItem.getLongitude());
		
		// distanceTo returns metres, and dividing by 1000 gives kilometres: 2500 m becomes 2.5 km,
		// shown as "2.50", or as "1.55" miles for US and UK. Without myLocation the value stays 0
		// and the distance text is blank. It is also blank when both points coincide.
		float distanceKm = 0.0f;
		if (myLocation!=null)
			distanceKm = (location.distanceTo(myLocation)/1000);

		textView = (TextView) convertView
				.findViewById(R.id.search_by_address_adapter_title);
		textView.setText(addressItem.getAddress());

		coordinates = (TextView) convertView
				.findViewById(R.id.search_by_address_adapter_coordinate);
		if (distanceKm != 0.0f) {
			// for U.S. or UK = mills
			if (Locale.getDefault().getCountry().equals("US")
					|| Locale.getDefault().getCountry().equals("GB")) {
				float dis =(float) (distanceKm / 1.609344);
				coordinates.setText(String.format("%.2f", dis) + " "
						+ context.getString(R.string.default_mills));
			} else
				coordinates.setText(String.format("%.2f",
						distanceKm) + " "
						+ context.getString(R.string.default_kilometers));
		} else {
			coordinates.setText("");
		}

		layout = (LinearLayout) convertView
				.findViewById(R.id.search_by_address_adapter_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// started for a result: hand the address back instead of opening the map
				SearchActivity context1 = (SearchActivity) context;
				// A plain start opens the map with the address as its name and the "offline_map"
				// trigger. A start for a result sends back the same coordinates and name, without
				// the trigger, and closes the search screen.
				if (context1.getCallingActivity()==null){
					Intent intent = new Intent(context,OfflineMapActivity.class);
					intent.putExtra("latitude", addressItem.getLatitude());
					intent.putExtra("longitude", addressItem.getLongitude());
					intent.putExtra("name", addressItem.getAddress());
					intent.putExtra("map_trigger","offline_map");
					context.startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.putExtra("latitude", addressItem.getLatitude());
					intent.putExtra("longitude", addressItem.getLongitude());
					intent.putExtra("name", addressItem.getAddress());
					context1.setResult(Activity.RESULT_OK,intent);
					context1.finish();
				}
			}
		});

		return convertView;
	}
}
