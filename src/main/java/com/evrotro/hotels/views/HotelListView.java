package com.evrotro.hotels.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The hotel list. It keeps the photo of the row last tapped, which the detail shows as its header.
 */
public class HotelListView extends ListView {

    private static final String TAG = "HotelListView";
    private BitmapDrawable bitmapDrawable;

    public HotelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BitmapDrawable getBitmapDrawable() {
        return bitmapDrawable;
    }

    public void setBitmapDrawable(BitmapDrawable bitmapDrawable) {
        this.bitmapDrawable = bitmapDrawable;
    }
}
