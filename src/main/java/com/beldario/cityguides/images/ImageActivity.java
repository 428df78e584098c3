/*
 * Sets the title from the intent's "title" extra and has Picasso load the "url" extra into the
 * image view. A photo icon is shown if the load fails.
 */
package com.beldario.cityguides.images;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.beldario.cityguides.R;
import com.squareup.picasso.Picasso;

/**
 * Shows one picture full screen (extra "url"; "title" goes to the action bar).
 */
public class ImageActivity extends AppCompatActivity {
    private static final String TAG = "ImageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image);
        setTitle(getIntent().getStringExtra("title"));
        Picasso.with(this).load(getIntent().getStringExtra("url"))
                .error(R.drawable.ic_photo_white_40dp).into((ImageView) findViewById(R.id.image_view));
    }
}
