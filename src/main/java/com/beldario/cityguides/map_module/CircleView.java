package com.beldario.cityguides.map_module;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

/**
 * Round badge of the map list that shows the number of favourites; it shakes to draw the eye
 * when there are none yet.
 */
public class CircleView extends TextView {

    private static final String TAG = "CircleView";

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.rgb(33, 150, 243));
        setBackground(circle);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }

    public void setCircleText(String text) {
        setText(text);
    }

    /** A short horizontal shake. */
    public void startVibration() {
        Log.d(TAG, "startVibration");
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setDuration(600);
        shake.setInterpolator(new CycleInterpolator(3));
        startAnimation(shake);
    }
}
