/*
 * An ImageView drawn on an oval background that depends on its state: the pressed colour while
 * touched, white otherwise. The constructor uses light grey until setPressedBackground is called
 * with another colour.
 */
package com.beldario.cityguides.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A round map button: its icon on a white circle that turns into the given colour while pressed.
 */
public class BigCircleView extends ImageView {

    private static final String TAG = "BigCircleView";

    public BigCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPressedBackground(Color.LTGRAY);
    }

    public void setPressedBackground(int color) {
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so the pressed state must come before
        // the empty set, which matches every state.
        background.addState(new int[]{android.R.attr.state_pressed}, circle(color));
        background.addState(new int[]{}, circle(Color.WHITE));
        setBackground(background);
        // CENTER keeps the icon at its own size in the middle of the circle.
        setScaleType(ScaleType.CENTER);
    }

    private static GradientDrawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }
}
