/*
 * Recognizes vertical swipes in fling events and shows a short "UP Swipe" or "Down Swipe" toast;
 * nothing else acts on the gesture.
 */
package com.beldario.cityguides.helper;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    private static final String LOG_TAG = "MyGestureDetector";

    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Static and overwritten by each new instance; it holds the application context, not an
     * activity.
     */
    private static Context context;

    /**
     * Returning true claims the down event, so a caller that passes this result back from a touch
     * handler keeps receiving the rest of the gesture.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    public MyGestureDetector(Context c) {
        context = c.getApplicationContext();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        try {

            Log.d(LOG_TAG, "e1.getY()= " + e1.getY());
            Log.d(LOG_TAG, "e2.getY()= " + e2.getY());

            // Vertical travel over 250 px rejects the fling. For example, y from 500 to 300 is
            // 200: accepted as an up swipe if the vertical speed exceeds 200.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                return false;
            }
            // bottom to top swipe
            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                Toast.makeText(context, "UP Swipe", Toast.LENGTH_SHORT).show();
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                // Reached when y grows by more than 120 with vertical speed above 200; for
                // example, y from 100 to 260 is 160.
                Toast.makeText(context, "Down Swipe", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
        // Exceptions are ignored and false is returned on every path, so the fling is never
        // reported as consumed.
        return false;
    }

}
