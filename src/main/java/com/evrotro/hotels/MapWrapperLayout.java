package com.evrotro.hotels;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the hotel map and hands every touch to a drag listener before the map gets it, so a finger
 * can draw on the map.
 */
public class MapWrapperLayout extends FrameLayout {

    private static final String TAG = "MapWrapperLayout";
    private OnDragListener onDragListener;

    public interface OnDragListener {
        void onDrag(MotionEvent motionEvent);
    }

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public void setOnDragListener(OnDragListener onDragListener) {
        this.onDragListener = onDragListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (onDragListener != null) {
            onDragListener.onDrag(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
