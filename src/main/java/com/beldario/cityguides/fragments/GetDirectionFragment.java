/*
 * Drives the routing panel, whose settings may arrive before or after its view exists. Status bar
 * height, title colour and loadHistory are read only in onCreateView. The four text setters store
 * their value and call showTexts, which does nothing while view is null; onCreateView calls
 * showTexts again to apply them. Button taps go to the OnDirections host captured in onAttach. The
 * car or foot choice stays in byCar, and the host reads it through isByCar. onDestroyView clears
 * view so that later setter calls and closeWithAnimate skip the detached layout.
 */
package com.beldario.cityguides.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RadioButton;

import com.beldario.cityguides.R;
import com.beldario.cityguides.interfaces.OnDirections;

/**
 * The routing panel over the map: start and end buttons (their choice goes to the host), swap,
 * car or foot, and "go"; the host (OnDirections) keeps the points and builds the route.
 */
public class GetDirectionFragment extends Fragment {

    private static final String TAG = "GetDirectionFragment";
    private OnDirections onDirections;
    private boolean loadHistory;
    private int statusBarHeight;
    private int titleColor;
    private String startText = "";
    private String endText = "";
    private String startTitle = "";
    private String endTitle = "";
    /**
     * Defaults to car. The field outlives onDestroyView, so a recreated view checks the radio
     * button that was last chosen.
     */
    private boolean byCar = true;
    private View view;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement OnDirections; any other context fails this cast with
        // ClassCastException.
        onDirections = (OnDirections) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.get_direction, container, false);
        // The top padding equals the status bar height set beforehand, so the panel's content sits
        // below the status bar.
        view.setPadding(0, statusBarHeight, 0, 0);
        view.setBackgroundColor(titleColor);
        click(R.id.get_direction_start, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDirections.clickAtStartButton();
            }
        });
        click(R.id.get_direction_end, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDirections.clickAtEndButton();
            }
        });
        click(R.id.get_direction_swap, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDirections.rotateDirection();
            }
        });
        click(R.id.get_direction_go, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDirections.clickAtGenerateButton();
            }
        });
        // These two listeners only set the field; nothing tells the host, which has to ask isByCar
        // when it builds the route.
        click(R.id.get_direction_car, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byCar = true;
            }
        });
        click(R.id.get_direction_foot, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byCar = false;
            }
        });
        ((RadioButton) view.findViewById(byCar ? R.id.get_direction_car : R.id.get_direction_foot)).setChecked(true);
        // History is loaded only when setLoadHistory(true) was called before the view was created.
        if (loadHistory) {
            onDirections.loadStartHistory();
            onDirections.loadEndHistory();
        }
        // Applies any texts that the setters stored before the view existed.
        showTexts();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing view makes showTexts and closeWithAnimate take their no-view paths afterwards.
        view = null;
    }

    private void click(int id, View.OnClickListener listener) {
        view.findViewById(id).setOnClickListener(listener);
    }

    private void showTexts() {
        if (view == null) {
            return;
        }
        Button start = (Button) view.findViewById(R.id.get_direction_start);
        // An empty stored text falls back to the default label, so the button is never blank.
        start.setText(startText.isEmpty() ? getString(R.string.routing_start) : startText);
        // The titles go into the content description for accessibility, not into the visible text.
        start.setContentDescription(startTitle);
        Button end = (Button) view.findViewById(R.id.get_direction_end);
        end.setText(endText.isEmpty() ? getString(R.string.routing_end) : endText);
        end.setContentDescription(endTitle);
    }

    /**
     * Slides the panel out, then lets the host remove it.
     */
    public void closeWithAnimate() {
        // With no view there is nothing to animate, so the host closes the panel at once.
        if (view == null) {
            onDirections.closeDirectionFragment();
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                Log.d(TAG, "closed");
                // The host is told only when the slide-out has ended; removing the panel sooner
                // would cut the animation off.
                onDirections.closeDirectionFragment();
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        view.startAnimation(animation);
    }

    public void setLoadHistory(boolean loadHistory) {
        this.loadHistory = loadHistory;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setTextToStartBtn(String text) {
        startText = text;
        showTexts();
    }

    public void setStartBtnTitle(String title) {
        startTitle = title;
        showTexts();
    }

    public void setTextToEndBtn(String text) {
        endText = text;
        showTexts();
    }

    public void setEndBtnTitle(String title) {
        endTitle = title;
        showTexts();
    }

    /**
     * The host reads this to choose between a car route and a foot route.
     */
    public boolean isByCar() {
        return byCar;
    }
}
