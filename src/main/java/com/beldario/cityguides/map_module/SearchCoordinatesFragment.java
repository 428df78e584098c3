/*
 * Lets the user type a latitude and a longitude, each as a whole part and a fractional part in two
 * fields, and turns them into a map destination. The host must be a SearchActivity: onAttach
 * stores it, and onCreateView and the click handler use it for analytics events, the button color,
 * toasts and navigation. On a valid press the coordinates either open OfflineMapActivity or go
 * back to the activity's caller as a RESULT_OK intent, after which the activity finishes. onPause
 * hides the soft keyboard.
 */
package com.beldario.cityguides.map_module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.MyPreferencesManager;
import com.beldario.cityguides.utils.ColorsManager;

public class SearchCoordinatesFragment extends Fragment {

    final String LOG_TAG = "SearchCoordinates";
    SearchActivity searchActivity;
    /**
     * Kept between onCreateView calls; if inflation throws, the previous view, or null, is
     * returned.
     */
    View fragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        // Detach a previously created view before reusing the fragment
        if(fragmentView!=null) {
            final ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null)
                parent.removeView(fragmentView);
        }
        try{
            // InflateException is swallowed, leaving fragmentView unchanged; the null check below
            // then skips wiring only when no view was ever inflated.
            fragmentView = inflater.inflate(R.layout.search_coordinates, container, false);
        } catch (InflateException e) {}

        // Relies on onAttach having run first, which the fragment lifecycle ensures, since
        // searchActivity is set there.
        searchActivity.sendEvent("search","coordinates search","loads");

        if(fragmentView != null) {

            final EditText latitudeText1 = (EditText) fragmentView.findViewById(R.id.search_coordinates_latitude_start1);
            final EditText latitudeText2 = (EditText) fragmentView.findViewById(R.id.search_coordinates_latitude_end1);
            final EditText longitudeText1 = (EditText) fragmentView.findViewById(R.id.search_coordinates_longitude_start1);
            final EditText longitudeText2 = (EditText) fragmentView.findViewById(R.id.search_coordinates_longitude_end1);
            Button searchBtn = (Button) fragmentView.findViewById(R.id.search_coordinates_search);
            searchBtn.setBackgroundColor(new ColorsManager(searchActivity).getTitleColor(new MyPreferencesManager(searchActivity)));
            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchActivity.sendEvent("search","coordinates search","search press");

                    double latitude;
                    double longitude;

                    // Integer and fractional parts are entered in separate fields
                    try {
                        // Fields "52" and "5200" join to "52.5200", parsed as 52.52; two empty
                        // fields give ".", which throws and shows the toast.
                        latitude = Double.valueOf(latitudeText1.getText().toString() + "." + latitudeText2.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(searchActivity, "Invalid latitude", Toast.LENGTH_LONG).show();
                        // Returning here stops the longitude parse and any navigation.
                        return;
                    }
                    try {
                        longitude = Double.valueOf(longitudeText1.getText().toString() + "." + longitudeText2.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(searchActivity, "Invalid longitude", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Null means the activity was not started for a result, so a new map screen is
                    // opened instead of replying.
                    if(searchActivity.getCallingActivity() == null) {
                        Intent intent = new Intent(searchActivity, OfflineMapActivity.class);
                        intent.putExtra("latitude", latitude);
                        intent.putExtra("longitude", longitude);
                        intent.putExtra("map_trigger", "offline_map");
                        searchActivity.startActivity(intent);
                    }
                    else{
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("latitude", latitude);
                        resultIntent.putExtra("longitude", longitude);
                        // Unlike the map intent, the result carries no name or map_trigger extra.
                        searchActivity.setResult(Activity.RESULT_OK, resultIntent);
                        searchActivity.finish();
                    }
                }
            });
        }

        return fragmentView;
    }

    @Override
    public void onPause(){
        super.onPause();
        searchActivity.hideSoftKeyboard();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG,"onAttach");
        // Throws ClassCastException if the host activity is not a SearchActivity.
        searchActivity = (SearchActivity) activity;
    }
}
