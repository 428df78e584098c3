/*
 * Presents the invitation screen where the user picks notification categories with eleven
 * checkboxes and, from API 11 on, a master on/off switch. onCreate closes the screen at once when
 * choices were saved before, unless the intent carries from_settings; otherwise it builds the
 * views, attaches the switch and then restores saved values into them. The Next button writes
 * every choice to preferences, asks NotificationHelper to apply them and closes the screen only in
 * the from_settings case. The switch shows or hides the checkbox container, and onResume recolors
 * the action bar from the stored theme color.
 */
package com.beldario.cityguides.invitation;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.beldario.cityguides.R;
import com.beldario.cityguides.theme.ThemeColorHelper;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.notifications.NotificationHelper;

@SuppressWarnings("deprecation")
public class NotificationSettingsActivity extends android.support.v7.app.AppCompatActivity {

	final String logTag = "NotificationSettingsActivity";
	
	MyPreferencesManager preferencesManager;
	
	CheckBox carsCheckBox, eventsCheckBox, medicineCheckBox, travelsCheckBox, 
	financeCheckBox, animalsCheckBox, cinemaCheckBox, tourismCheckBox, clothesCheckBox, 
	foodCheckBox, beautyCheckBox;
	/**
	 * Created in code only on API 11 and above, so it stays null on older devices; save and load
	 * both check for that before touching it.
	 */
	Switch notificationSwitch;
	
	/**
	 * Read once from the from_settings intent extra; it both disables the early exit in onCreate
	 * and makes the Next button close the screen.
	 */
	boolean fromSettings = false;
	
	/**
	 * Writes one boolean per category under invitation_ keys, the same key set loadPreferences
	 * reads, so adding a category needs a new key in both methods and a view binding in onCreate.
	 */
	private void savePreferences() {
		preferencesManager.saveBooleanPreferences("invitation_cars", carsCheckBox.isChecked());
		preferencesManager.saveBooleanPreferences("invitation_events", eventsCheckBox.isChecked());
		preferencesManager.saveBooleanPreferences("invitation_medicine", medicineCheckBox.isChecked());
		preferencesManager.saveBooleanPreferences("invitation_travels", travelsCheckBox.isChecked());
		preferencesManager.saveBooleanPreferences("invitation_finance", financeCheckBox.isChecked());
		preferencesManager.saveBooleanPreferences("invitation_animals", animalsCheckBox.isChecked());
		preferencesManager.saveBooleanPreferences("invitation_cinema", cinemaCheckBox.isChecked());
		preferencesManager.saveBooleanPreferences("invitation_tourism", tourismCheckBox.isChecked());
		preferencesManager.saveBooleanPreferences("invitation_clothes", clothesCheckBox.isChecked());
		preferencesManager.saveBooleanPreferences("invitation_food", foodCheckBox.isChecked());
		preferencesManager.saveBooleanPreferences("invitation_beauty", beautyCheckBox.isChecked());

		if (notificationSwitch!=null)
			preferencesManager.saveBooleanPreferences("invitation_switch", notificationSwitch.isChecked());

		// Written last as the marker that choices exist; once true, loadPreferences restores
		// values and a later onCreate without from_settings finishes immediately.
		preferencesManager.saveBooleanPreferences("is_invitation_set", true);
	}
	
	/**
	 * Does nothing until the marker is set, so a first visit keeps the checkbox states from the
	 * layout and the switch at its initial checked state.
	 */
	private void loadPreferences() {
		if (preferencesManager.loadBooleanPreferences("is_invitation_set")) {
			carsCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_cars"));
			eventsCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_events"));
			medicineCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_medicine"));
			travelsCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_travels"));
			financeCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_finance"));
			animalsCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_animals"));
			cinemaCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_cinema"));
			tourismCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_tourism"));
			clothesCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_clothes"));
			foodCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_food"));
			beautyCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_beauty"));

			// A saved false here fires the switch listener, because the switch starts checked,
			// which swaps the label and hides the checkbox container before the screen shows.
			if (notificationSwitch!=null)
				notificationSwitch.setChecked(preferencesManager.loadBooleanPreferences("invitation_switch"));

		}
	}

	private void scheduleNotifications() {
		NotificationHelper notificationHelper = new NotificationHelper(this);
		notificationHelper.applySettings();	
	}
	
	private void finishIfFromSettings() {
		if (fromSettings) this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		preferencesManager = new MyPreferencesManager(this);
		
		fromSettings = this.getIntent().getBooleanExtra("from_settings", false);
			
		// Returning right after finish skips setContentView and all view binding for a returning
		// user who did not come from settings.
		if (preferencesManager.loadBooleanPreferences("is_invitation_set") && !fromSettings) {
			finish();
			return;
		}

		setContentView(R.layout.invitation_notification);
		
		Button nextButton = (Button)this.findViewById(R.id.invitation_next_button);
		ThemeColorHelper themeHelper = new ThemeColorHelper(this);
		nextButton.setBackgroundColor(themeHelper.getThemeColor(preferencesManager));
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Preferences are stored before NotificationHelper applies settings, so the
				// choices are already written when applySettings runs.
				savePreferences();
				scheduleNotifications();
				finishIfFromSettings();
			}
		});
		
		
		// Final so the switch listener below can capture it.
		final LinearLayout checkboxesLayout = (LinearLayout)this.findViewById(R.id.invitation_notification_checkboxes);
		
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB)	{

			LinearLayout switchLayout = (LinearLayout)this.findViewById(R.id.invitation_for_switch);
			notificationSwitch = new Switch(this); 
			// Checked is set before the listener is attached, so no callback fires here; the label
			// is set by hand on the next line to match.
			notificationSwitch.setChecked(true);
			notificationSwitch.setText(getString(R.string.default_yes));
			switchLayout.addView(notificationSwitch);
			notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						notificationSwitch.setText(NotificationSettingsActivity.this.getString(R.string.default_yes));
						checkboxesLayout.setVisibility(View.VISIBLE);
					} else {
						notificationSwitch.setText(NotificationSettingsActivity.this.getString(R.string.default_no));
						checkboxesLayout.setVisibility(View.GONE);
					}
				}
			});
		}

		carsCheckBox = (CheckBox)findViewById(R.id.invitation_cars);
		eventsCheckBox = (CheckBox)findViewById(R.id.invitation_events);
		medicineCheckBox = (CheckBox)findViewById(R.id.invitation_medicine);
		travelsCheckBox = (CheckBox)findViewById(R.id.invitation_travels);
		financeCheckBox = (CheckBox)findViewById(R.id.invitation_finance);
		animalsCheckBox = (CheckBox)findViewById(R.id.invitation_animals);
		cinemaCheckBox = (CheckBox)findViewById(R.id.invitation_cinema);
		tourismCheckBox = (CheckBox)findViewById(R.id.invitation_tourism);
		clothesCheckBox = (CheckBox)findViewById(R.id.invitation_clothes);
		foodCheckBox = (CheckBox)findViewById(R.id.invitation_food);
		beautyCheckBox = (CheckBox)findViewById(R.id.invitation_beauty);

		// Must follow the eleven findViewById calls and the switch creation, since it calls
		// setChecked on those fields and would fail on a null checkbox.
		loadPreferences();

	}

    /**
     * Runs on every resume, so the action bar color is read anew from preferencesManager each time
     * the screen comes to the front.
     */
    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = getSupportActionBar();
        ThemeColorHelper themeHelper = new ThemeColorHelper(this);
        if ((actionBar != null) && (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB)) {
            actionBar.setBackgroundDrawable(new ColorDrawable(
                    themeHelper.getThemeColor(preferencesManager)));
        }
    }
	
}
