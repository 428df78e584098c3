package com.beldario.cityguides.map_module;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Slides the offline/online chooser of the address search away once the user starts typing,
 * leaving the result list the room.
 */
public class AddressSearchAnimation {

    private static final String TAG = "AddressSearchAnimation";
    private final LinearLayout typeChooser;
    private final ListView listView;

    public AddressSearchAnimation(Context context, LinearLayout typeChooser, ListView listView) {
        this.typeChooser = typeChooser;
        this.listView = listView;
    }

    /** Moves the chooser down out of sight and hides it; does nothing when already hidden. */
    public void slideDown() {
        if (typeChooser.getVisibility() != View.VISIBLE) {
            return;
        }
        Log.d(TAG, "slideDown");
        TranslateAnimation slide = new TranslateAnimation(0, 0, 0, typeChooser.getHeight());
        slide.setDuration(300);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                typeChooser.setVisibility(View.GONE);
                listView.requestLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        typeChooser.startAnimation(slide);
    }
}
