/*
 * Intercepts touches on a RecyclerView and feeds them to a GestureDetector. A single tap on a row
 * calls onItemClick with that row's adapter position, and a long press calls onLongItemClick. The
 * instance is meant to be added with addOnItemTouchListener. Returning true from
 * onInterceptTouchEvent claims the gesture from the row's own children.
 */
package com.beldario.cityguides.listeners;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps and long presses on a RecyclerView's rows into item clicks with the row's adapter
 * position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private static final String TAG = "RecyclerItemClick";

    /**
     * Gets the tapped row and its position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onLongItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true only on tap-up means onTouchEvent reports a tap when the finger
                // lifts, not on down or while scrolling.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // onInterceptTouchEvent reports nothing for long presses, so the row is found here
                // from the press point.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    RecyclerItemClickListener.this.listener.onLongItemClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e)) {
            int position = view.getChildAdapterPosition(child);
            Log.d(TAG, "click at " + position);
            // NO_POSITION (-1) occurs while a row is being removed or is not yet bound. Such a tap
            // is still consumed, but it fires no click.
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(child, position);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
