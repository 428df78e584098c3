/*
 * Asks for analytics consent with an agree button in the colour given to newInstance and a
 * disagree button. Both buttons go through save, which writes three Prefs values and then asks the
 * hosting activity, cast to OnPopUp, to close the page. The host activity has to implement
 * OnPopUp, or the cast in save throws ClassCastException.
 */
package com.beldario.cityguides.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.Prefs;
import com.beldario.cityguides.interfaces.OnPopUp;

/**
 * Asks for analytics consent: "agree" stores consent (status 1) and the personalised-ads choice of
 * the check box, "disagree" stores refusal (status 2); then the host closes the page.
 */
public class GDPRFragment extends Fragment {

    private static final String TAG = "GDPRFragment";

    /**
     * The colour goes into the arguments bundle, which onCreateView reads to colour the agree
     * button.
     */
    public static Fragment newInstance(int titleColor) {
        Bundle args = new Bundle();
        args.putInt("titleColor", titleColor);
        GDPRFragment fragment = new GDPRFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gdpr, container, false);
        // Declared final so the listener can read the box; isChecked is taken at the moment of the
        // click, not when the view is created.
        final CheckBox tailorAds = (CheckBox) view.findViewById(R.id.gdpr_tailor_ads);
        Button agree = (Button) view.findViewById(R.id.gdpr_agree);
        agree.setBackgroundColor(getArguments().getInt("titleColor"));
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(true, tailorAds.isChecked());
            }
        });
        view.findViewById(R.id.gdpr_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refusing always stores tailored ads as off, whatever the check box shows.
                save(false, false);
            }
        });
        return view;
    }

    private void save(boolean canSendAnalytics, boolean isTailorAds) {
        Log.d(TAG, "analytics " + canSendAnalytics + ", tailored ads " + isTailorAds);
        Prefs.setCanUserSendAnalytics(canSendAnalytics);
        // The status is 1 after agreeing and 2 after disagreeing.
        Prefs.setAnalyticsConsentStatus(canSendAnalytics ? 1 : 2);
        Prefs.setTailorAds(isTailorAds);
        ((OnPopUp) getActivity()).closeFragment();
    }
}
