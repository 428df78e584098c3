/*
 * Tip screen for the tab area. The "tip_key" extra picks either the search or the map text, and
 * the button stores 1 under tip_tab_key_search or tip_tab_key_map before finishing.
 */
package com.beldario.cityguides.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.cityguides.R;

public class TipTabActivity extends Activity {

	/**
	 * Numbering starts at 1, so 0 and the missing-extra default -1 both fall to the empty default
	 * text.
	 */
	public static final int SEARCH = 1;
	public static final int MAP = 2;
	
	MyPreferencesManager myPreferencesManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tip_three_tab);
		
		final int key = getIntent().getIntExtra("tip_key", -1);
		
		TextView textView = (TextView) findViewById(R.id.tip_three_tab_text);
		textView.setText(getTipText(key));
		
		myPreferencesManager = new MyPreferencesManager(this);
		
		Button button = (Button) findViewById(R.id.tip_three_tab_button);
		button.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(key == MAP)	myPreferencesManager.saveIntPreferences("tip_tab_key_map", 1);
				if(key == SEARCH)	myPreferencesManager.saveIntPreferences("tip_tab_key_search", 1);
				
				finish();
			}
		});
		
	}
	
	private String getTipText(int key){
		String res = "";
		
		switch (key) {
			case MAP:
				res = getString(R.string.tip_map);
				break;
			case SEARCH:
				res = getString(R.string.tip_search);
				break;
			default:
				res = "";
				break;
		}
		
		return res;
	}
	
}
