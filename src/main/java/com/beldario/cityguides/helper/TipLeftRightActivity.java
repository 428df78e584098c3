/*
 * Shows a one-off tip whose text is chosen by the integer "tip_key" extra. When the button is
 * pressed on the contact-page tip, it stores 1 under tip_contact_page before closing, so callers
 * can tell the tip was seen.
 */
package com.beldario.cityguides.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.cityguides.R;

public class TipLeftRightActivity extends Activity {

	/** id of tip on contact page */
	public static final int CONTACT_PAGE = 0;
	MyPreferencesManager myPreferencesManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tip_left_right);
		
		// -1 when the extra is missing, which maps to empty text.
		final int key = getIntent().getIntExtra("tip_key", -1);
		
		TextView textView = (TextView) findViewById(R.id.tip_left_right_text);
		textView.setText(getTipText(key));
		
		myPreferencesManager = new MyPreferencesManager(this);
		
		Button button = (Button) findViewById(R.id.tip_left_right_button);
		button.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only the contact-page key saves a flag; key 1 shows the map tip text but records
				// nothing here.
				if(key == CONTACT_PAGE)	myPreferencesManager.saveIntPreferences("tip_contact_page", 1);
				finish();
			}
		});
	}
	
	private String getTipText(int key){
		String res = "";
		
		switch (key) {
			case CONTACT_PAGE:
				res = getString(R.string.tip_contact_page);
				break;
			case 1:
				res = getString(R.string.tip_map);
				break;
			default:
				res = "";
				break;
		}
		
		return res;
	}
	
}
