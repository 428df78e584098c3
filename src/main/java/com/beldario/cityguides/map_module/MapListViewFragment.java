/*
 * Inflates the list tab, hands its ListView to the hosting SuperMapActivity as lv and has the
 * activity build the marker adapter at the last known location. Divider settings may arrive before
 * the view exists, so they are kept in fields and applied in onCreateView. The "nothing found"
 * text follows the activity's shared data, and the activity calls checkNoItemsText again after
 * each reload.
 */
package com.beldario.cityguides.map_module;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides.R;

/**
 * The list tab of the map screens: the markers' ListView (handed to the activity as lv), the
 * favourite-count circles and a "nothing found" text.
 */
public class MapListViewFragment extends Fragment {
    private static final String TAG = "MapListViewFragment";
    public CircleView circleView;
    public CircleSmallView circleSmallView;
    private TextView noItemsText;
    private ListView listView;
    private Drawable divider;
    /**
     * -1 means no height was requested; only values of 0 or more are applied, so the ListView
     * keeps its own default otherwise.
     */
    private int dividerHeight = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_list_view, container, false);
        listView = (ListView) view.findViewById(R.id.map_list_view_list);
        noItemsText = (TextView) view.findViewById(R.id.map_list_view_empty);
        circleView = (CircleView) view.findViewById(R.id.map_list_view_circle);
        circleSmallView = (CircleSmallView) view.findViewById(R.id.map_list_view_circle_small);
        // The setters may run before the view is created, so the stored values are applied here.
        if (divider != null) listView.setDivider(divider);
        if (dividerHeight >= 0) listView.setDividerHeight(dividerHeight);
        SuperMapActivity activity = (SuperMapActivity) getActivity();
        // The activity's lv is repointed each time this view is recreated, so it always refers to
        // the list now on screen.
        activity.lv = listView;
        activity.setMyAdapter(activity.myLocationManager.getLocation(), circleView, circleSmallView);
        checkNoItemsText();
        return view;
    }

    /** Shows the text when the screen has no markers. */
    public void checkNoItemsText() {
        if (noItemsText != null) {
            // Uses the activity's current data, so after an async reload that empties the screen
            // the text becomes visible again.
            noItemsText.setVisibility(((SuperMapActivity) getActivity()).data.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void setDividerDrawable(Drawable drawable) {
        divider = drawable;
        // listView is null until onCreateView, so the value is only stored then.
        if (listView != null) listView.setDivider(drawable);
    }

    public void setDividerHeight(int height) {
        dividerHeight = height;
        if (listView != null) listView.setDividerHeight(height);
    }
}
