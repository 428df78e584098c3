/*
 * Reads the chapter from the intent extra and closes the screen if it is missing; otherwise lists
 * its texts one per row with the platform's simple list layout. Subclasses call this onCreate
 * first and then use guideSelectedArray to add pictures.
 */
package com.beldario.cityguides.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beldario.cityguides.R;
import com.beldario.cityguides.helper.SubActivity;
import com.beldario.cityguides.objects.GuideSelectedArray;

/**
 * A guide chapter without pictures: the titles of its entries (extra "guideSelectedArray").
 */
public class GuideSimpleNoPicActivity extends SubActivity {

    /**
     * Null when the extra is absent, so subclasses check it: their onCreate goes on after this one
     * returns.
     */
    protected GuideSelectedArray guideSelectedArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_simple);
        setBarParams();
        guideSelectedArray = (GuideSelectedArray) getIntent().getSerializableExtra("guideSelectedArray");
        if (guideSelectedArray == null) {
            finish();
            return;
        }
        Log.d(TAG, "entries: " + guideSelectedArray.getTexts().length);
        ListView list = (ListView) findViewById(R.id.guide_simple_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                guideSelectedArray.getTexts()));
    }

    @Override
    public void setTag() {
        TAG = "GuideSimpleNoPicActivity";
    }
}
