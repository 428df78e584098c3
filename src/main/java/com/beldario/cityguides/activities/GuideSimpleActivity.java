/*
 * Extends the no-picture chapter screen: after the parent builds the list, it reveals the image
 * view and loads the chapter's first picture into it with Picasso when there is one.
 */
package com.beldario.cityguides.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.beldario.cityguides.R;
import com.squareup.picasso.Picasso;

/**
 * A guide chapter with its first picture above the titles of its entries.
 */
public class GuideSimpleActivity extends GuideSimpleNoPicActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check covers the parent's finish path; getPics() itself must not return null.
        if (guideSelectedArray != null && guideSelectedArray.getPics().length > 0) {
            ImageView imageView = (ImageView) findViewById(R.id.guide_simple_iv);
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(this).load(guideSelectedArray.getPics()[0].getUrl()).into(imageView);
        }
    }

    @Override
    public void setTag() {
        TAG = "GuideSimpleActivity";
    }
}
