/*
 * Wraps a long Snackbar that shows the no-connection message with an OK action that dismisses it.
 * Build it from a view, then call show.
 */
package com.beldario.cityguides.helpers;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.beldario.cityguides.R;

public class NoInternetSnack {

    private Snackbar snackbar = null;

    public NoInternetSnack (View view) {
        snackbar = Snackbar.make(view, view.getContext().getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG)
                .setAction("OK", new View.OnClickListener() {
                    // The listener reads the snackbar field at click time. The constructor has
                    // assigned the field by then, so dismiss finds it.
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                    }
                });
    }

    public void show() {
        // The constructor always sets snackbar, so this check only matters if the field is cleared
        // later.
        if (snackbar != null) snackbar.show();
    }
}
