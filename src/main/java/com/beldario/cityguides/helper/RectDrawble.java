/*
 * Shape drawable whose paint uses the color given to the constructor.
 */
package com.beldario.cityguides.helper;

import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;

public class RectDrawble extends ShapeDrawable {

    public RectDrawble(int color) {
        Paint p = getPaint();
        p.setColor(color);
    }
}
