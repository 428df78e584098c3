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
import com.beldario.cityguides.objects.Attraction;
import com.google.gson.JsonElement;
import com.squareup.picasso.Picasso;

/**
 * Detail page of one attraction (argument "attraction"): its picture, name, description with its
 * author, address, opening hours, phone, site and e-mail. The more-info JSON that the host loads
 * afterwards (setAdditionalInfo + loadMyView) replaces the description with its "description".
 */
public class AttractionFragment extends Fragment {

    private static final String TAG = "AttractionFragment";
    private Attraction attraction;
    private String dbFileName;
    private JsonElement additionalInfo;
    private View view;

    public static AttractionFragment newInstance(Bundle args) {
        AttractionFragment fragment = new AttractionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        attraction = (Attraction) getArguments().getSerializable("attraction");
        Log.d(TAG, "onCreateView " + attraction.getServerId() + " db " + dbFileName);
        view = inflater.inflate(R.layout.detail_page, container, false);
        String iconUrl = attraction.getIconUrl();
        if (!iconUrl.isEmpty()) {
            Picasso.with(getContext()).load(iconUrl.replace("icon_", "600x390_"))
                    .placeholder(R.drawable.ic_photo_white_80dp)
                    .into((ImageView) view.findViewById(R.id.detail_page_iv));
        }
        refreshText();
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
     * Shows the more-info JSON; kept for onCreateView when the view is not there yet.
     */
    public void loadMyView() {
        refreshText();
    }

    /**
     * Fills the texts from the attraction and the more-info JSON.
     */
    public void refreshText() {
        if (view == null) {
            return;
        }
        String description = attraction.getDescription();
        String more = DetailTexts.string(additionalInfo, "description");
        if (!more.isEmpty()) {
            description = more;
        }
        DetailTexts.set(view, R.id.detail_page_name, attraction.getName());
        DetailTexts.set(view, R.id.detail_page_description, description);
        DetailTexts.set(view, R.id.detail_page_author, attraction.getAuthor());
        DetailTexts.set(view, R.id.detail_page_address, attraction.getAddress());
        DetailTexts.set(view, R.id.detail_page_hours, attraction.getOpeningHours());
        DetailTexts.set(view, R.id.detail_page_phone, attraction.getTelExt());
        DetailTexts.set(view, R.id.detail_page_site, attraction.getWebsite());
        DetailTexts.set(view, R.id.detail_page_email, attraction.getEmail());
    }
}
