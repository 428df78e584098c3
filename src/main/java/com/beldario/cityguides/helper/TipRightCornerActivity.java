/*
 * Shows one of three route-screen tips chosen by the "tip_key" intent extra. Pressing the button
 * stores 1 under the preference that belongs to that key and closes the screen. Unknown keys,
 * including the -1 default, show empty text and save nothing.
 */
package com.beldario.cityguides.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.cityguides.R;

public class TipRightCornerActivity extends Activity {

	/**
	 * These values serve both as tip_key extras and as switch cases, so they must stay distinct.
	 */
	public static final int GENERATE_NEW_ROUTE = 0;
	public static final int ADD_POINT_FROM_FAVORITE = 1;
	public static final int SHOW_LINES_BTW_POINTS = 2;
	
	MyPreferencesManager myPreferencesManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tip_right_coner);
		
		final int key = getIntent().getIntExtra("tip_key", -1);
		
		TextView textView = (TextView) findViewById(R.id.tip_right_coner_text);
		textView.setText(getTipText(key));
		
		myPreferencesManager = new MyPreferencesManager(this);
		
		Button button = (Button) findViewById(R.id.tip_right_coner_button);
		button.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The constants differ, so at most one of these three conditions matches and only
				// that tip's flag is written.
				if(key == GENERATE_NEW_ROUTE)	myPreferencesManager.saveIntPreferences("tip_routes_key_generate", 1);
				if(key == ADD_POINT_FROM_FAVORITE)	myPreferencesManager.saveIntPreferences("tip_routes_key_add_point", 1);
				if(key == SHOW_LINES_BTW_POINTS)	myPreferencesManager.saveIntPreferences("tip_routes_draw_offline", 1);
				
				finish();
			}
		});
		
	}
	
	private String getTipText(int key){
		String res = "";	
		switch (key) {
			case GENERATE_NEW_ROUTE:
				res = getString(R.string.generate_new_route);
				break;
			case ADD_POINT_FROM_FAVORITE:
				res = getString(R.string.add_point_from_favorite);
				break;
			case SHOW_LINES_BTW_POINTS:
				res = getString(R.string.show_route_between_points);
				break;
			default:
				res = "";
				break;
		}
		
		return res;
	}
	
}
