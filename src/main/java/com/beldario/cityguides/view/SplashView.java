/*
 * setUpAuthScreen stores the sign-in screen's views in fields. checkPrivacy, uncheckPrivacy,
 * hideAll and showAll all read those fields, so setUpAuthScreen must be called before any of them.
 * showToast only needs the activity. hideAll and showAll set opposite states: the sign-in blocks
 * hidden with the progress bar shown, and the reverse.
 */
package com.beldario.cityguides.view;

import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.cityguides.R;
import com.google.android.gms.common.SignInButton;

/**
 * Splash view: the Google sign-in screen's privacy mark, toasts, and the switch between the
 * sign-in blocks and the progress bar.
 */
public class SplashView {
    private static final String TAG = "SplashView";
    private final AppCompatActivity activity;
    private TextView privacyTv;
    private LinearLayout skipContainer;
    private LinearLayout googleContainer;
    private ProgressBar progressBar;

    public SplashView(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the views, sets the consent text and starts in the visible sign-in state.
     */
    public void setUpAuthScreen(SignInButton signInButton, TextView privacyTv, TextView agreeTv,
                                LinearLayout skipContainer, LinearLayout googleContainer, ProgressBar progressBar) {
        this.privacyTv = privacyTv;
        this.skipContainer = skipContainer;
        this.googleContainer = googleContainer;
        this.progressBar = progressBar;
        agreeTv.setText(R.string.auth_google_agree);
        showAll();
    }

    /** Shows the privacy item as accepted. */
    public void checkPrivacy() {
        privacyTv.setTextColor(Color.BLACK);
        // Sets only the left compound drawable; 0 clears the top, right and bottom slots.
        privacyTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_box_black_24dp, 0, 0, 0);
    }

    /** Shows the privacy item as not accepted, its text in the given colour. */
    public void uncheckPrivacy(int textColor) {
        privacyTv.setTextColor(textColor);
        // Same icon slot as checkPrivacy, so the two calls replace each other's box.
        privacyTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_box_outline_blank_black_24dp, 0, 0, 0);
    }

    public void showToast(String text) {
        // Long toast on the activity's context.
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    public void hideAll() {
        // Both sign-in blocks are removed from the layout (GONE), not just hidden, while the
        // progress bar is shown.
        skipContainer.setVisibility(View.GONE);
        googleContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showAll() {
        skipContainer.setVisibility(View.VISIBLE);
        googleContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
}
