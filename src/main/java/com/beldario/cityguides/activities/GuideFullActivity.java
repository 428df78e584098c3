package com.beldario.cityguides.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beldario.cityguides.R;

/**
 * A full guide chapter: its first picture with the picture's title, then its entries' titles.
 */
public class GuideFullActivity extends GuideSimpleActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (guideSelectedArray != null && guideSelectedArray.getPicTitle() != null) {
            TextView picTitle = (TextView) findViewById(R.id.guide_simple_pic_title);
            picTitle.setVisibility(View.VISIBLE);
            picTitle.setText(guideSelectedArray.getPicTitle());
        }
    }

    @Override
    public void setTag() {
        TAG = "GuideFullActivity";
    }
}
