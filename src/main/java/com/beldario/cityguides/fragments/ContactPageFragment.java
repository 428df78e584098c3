package com.beldario.cityguides.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.objects.Marker;
import com.google.gson.JsonElement;
import com.squareup.picasso.Picasso;

/**
 * Detail page of one point of interest (argument "marker"): its picture, name, description,
 * address, opening hours, phone, site and e-mail; the more-info JSON that the host loads
 * afterwards replaces the description with its "description".
 */
public class ContactPageFragment extends Fragment {

    private static final String TAG = "ContactPageFragment";
    private Marker marker;
    private String dbFileName;
    private JsonElement additionalInfo;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        marker = (Marker) getArguments().getSerializable("marker");
        Log.d(TAG, "onCreateView " + marker.getServerId() + " db " + dbFileName);
        view = inflater.inflate(R.layout.detail_page, container, false);
        String iconUrl = marker.getIconUrl();
        if (!iconUrl.isEmpty()) {
            Picasso.with(getContext()).load(iconUrl).placeholder(R.drawable.ic_photo_white_80dp)
                    .into((ImageView) view.findViewById(R.id.detail_page_iv));
        }
        loadMyView();
        return view;
    }

    public void setDbFileName(String dbFileName) {
        this.dbFileName = dbFileName;
    }

    /**
     * Each opened item comes with its own arguments; the previous item's more-info goes with them.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        additionalInfo = null;
    }

    public void setAdditionalInfo(JsonElement additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    /**
     * Fills the texts from the marker and the more-info JSON (once the view exists).
     */
    public void loadMyView() {
        if (view == null) {
            return;
        }
        String description = DetailTexts.string(additionalInfo, "description");
        DetailTexts.set(view, R.id.detail_page_name, marker.getName());
        DetailTexts.set(view, R.id.detail_page_description, description.isEmpty() ? marker.getDescription() : description);
        DetailTexts.set(view, R.id.detail_page_address, marker.getAddress());
        DetailTexts.set(view, R.id.detail_page_hours, marker.getOpeningHours());
        DetailTexts.set(view, R.id.detail_page_phone, marker.getTelExt());
        DetailTexts.set(view, R.id.detail_page_site, marker.getWebsite());
        DetailTexts.set(view, R.id.detail_page_email, marker.getEmail());
    }
}
