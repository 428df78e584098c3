/*
 * Shows the map card for one attraction or one point. The host creates it through newInstance,
 * then calls setAttraction or setMarker. Each setter clears the other, so at most one item is
 * held. onCreateView and the click listener both look at the attraction first and fall back to the
 * marker. The item is a plain field, not an argument, so it has to be set before the view is
 * built.
 */
package com.beldario.cityguides.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.interfaces.OnAttractionControl;
import com.beldario.cityguides.interfaces.OnMarkerControl;
import com.beldario.cityguides.objects.Attraction;
import com.beldario.cityguides.objects.Marker;
import com.squareup.picasso.Picasso;

/**
 * The card over the map for the tapped attraction or point: picture and name on the title
 * colour; a tap opens its detail page in the host (OnAttractionControl / OnMarkerControl).
 */
public class InfoWindowFragment extends Fragment {

    private static final String TAG = "InfoWindowFragment";
    private Attraction attraction;
    private Marker marker;

    /**
     * titleColor is read back in onCreateView to colour the card.
     */
    public static InfoWindowFragment newInstance(int titleColor, String appId, String userId) {
        Bundle args = new Bundle();
        args.putInt("titleColor", titleColor);
        args.putString("appId", appId);
        args.putString("userId", userId);
        InfoWindowFragment fragment = new InfoWindowFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clearing marker makes a later click open this attraction rather than a point set earlier.
     */
    public void setAttraction(Attraction attraction) {
        this.attraction = attraction;
        this.marker = null;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
        this.attraction = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info_window, container, false);
        view.setBackgroundColor(getArguments().getInt("titleColor"));
        // With neither item set, the name and icon URL are empty, so the title is blank and no
        // picture is loaded.
        String name = attraction != null ? attraction.getName() : marker != null ? marker.getName() : "";
        String iconUrl = attraction != null ? attraction.getIconUrl() : marker != null ? marker.getIconUrl() : "";
        ((TextView) view.findViewById(R.id.info_window_title)).setText(name);
        // An empty URL skips Picasso and leaves the layout's own image; otherwise the small
        // placeholder shows while loading.
        if (!iconUrl.isEmpty()) {
            Picasso.with(getContext()).load(iconUrl).placeholder(R.drawable.ic_photo_white_40dp)
                    .into((ImageView) view.findViewById(R.id.info_window_iv));
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "open detail");
                // The choice is made at click time, so a setter called after the view exists
                // changes which page opens but not the name shown. The host activity has to
                // implement the interface for that branch, or the cast throws.
                if (attraction != null) {
                    ((OnAttractionControl) getActivity()).openDetailAttraction(attraction);
                } else if (marker != null) {
                    ((OnMarkerControl) getActivity()).openDetailMarker(marker);
                }
            }
        });
        return view;
    }
}
