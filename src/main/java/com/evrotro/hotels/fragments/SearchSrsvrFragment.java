/*
 * Shows a progress bar that fills once a second over a given duration and then turns indeterminate
 * until the host hides it with restoreProgressBar. The host can stop the ticking with
 * setCanceled(true). Pausing the fragment tells the host to close it through
 * closeSearchScrsvrFragment(false).
 */
package com.evrotro.hotels.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.evrotro.hotels.R;
import com.evrotro.hotels.activities.FragmentHelperActivity;

public class SearchSrsvrFragment extends Fragment {

    static final String TAG = "SearchSrsvrFragment";
    private FragmentHelperActivity.OnActionListener onFragmentManager;
    private ProgressBar progressBar;
    private boolean isCanceled;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            onFragmentManager = (FragmentHelperActivity.OnActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.hotel_search_srcsvr, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.hotel_search_pb);
        return view;
    }

    public void restoreProgressBar() {
        if(progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.GONE);
        }
    }
    public void showProgress(int maxDuration) {
        if(progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }
        // Gives the percent to add on each one-second tick; for example, 20000 ms gives 100/20 = 5
        // per tick.
        final float onSecondProgress = 100f/(maxDuration/1000f);
        new CountDownTimer(maxDuration, 1000) {
            float totalProgress = 0;
            @Override
            public void onTick(long millisUntilFinished) {
                // After cancel(), the rest of this tick still runs and adds its step. Nothing in
                // this class resets isCanceled, so once it is true, later timers stop on their
                // first tick.
                if(isCanceled) {
                    cancel();
                }
                totalProgress += onSecondProgress;
                if(progressBar != null) {
                    progressBar.setProgress(Math.round(totalProgress));
                }
            }

            @Override
            public void onFinish() {
                if(progressBar != null) {
                    // When time runs out, the bar turns indeterminate until restoreProgressBar is
                    // called.
                    progressBar.setIndeterminate(true);
                }
            }
        }.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause asks the host to close this screen.
        onFragmentManager.closeSearchScrsvrFragment(false);
    }

    public void setCanceled(boolean isCanceled) {
        this.isCanceled = isCanceled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity.getSupportActionBar() != null) {
            menu.clear();
        }
    }
}
