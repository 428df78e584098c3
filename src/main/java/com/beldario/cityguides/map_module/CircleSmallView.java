/*
 * The constructor sets an orange oval as the view's background. showCircleWithAnimate makes the
 * view visible and scales it from zero to full size around its centre over 300 ms.
 */
package com.beldario.cityguides.map_module;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.ScaleAnimation;

/**
 * Small round badge of the map list, shown with a grow animation once the user has favourites.
 */
public class CircleSmallView extends View {

    private static final String TAG = "CircleSmallView";

    public CircleSmallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.rgb(255, 152, 0));
        setBackground(circle);
    }

    public void showCircleWithAnimate() {
        setVisibility(VISIBLE);
        // The pivot comes from the current size, so the view must already be laid out. Before
        // layout both values are 0, and the view grows from its top-left corner.
        ScaleAnimation grow = new ScaleAnimation(0, 1, 0, 1, getWidth() / 2f, getHeight() / 2f);
        grow.setDuration(300);
        startAnimation(grow);
    }
}
