/*
 * The constructor builds the AlertDialog: the title formats the owner into pic_owner and the
 * message is the licence. OK just closes it, and only a non-empty original adds a button that
 * opens it as a URI. show() displays the result.
 */
package com.beldario.cityguides.views;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.beldario.cityguides.R;

/**
 * The credit of a photo: its owner and licence, with a button that opens the original page.
 */
public class PicDialog {

    private static final String TAG = "PicDialog";
    private final AlertDialog.Builder builder;

    public PicDialog(final Context context, String owner, String license, final String original) {
        builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.pic_owner, owner))
                .setMessage(license)
                .setNegativeButton(R.string.default_ok, null);
        // With a null or empty original, the dialog has no open button.
        if (original != null && !original.isEmpty()) {
            builder.setPositiveButton(R.string.pic_original, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(original)));
                    } catch (ActivityNotFoundException e) {
                        Log.d(TAG, "no browser for " + original);
                    }
                }
            });
        }
    }

    public void show() {
        // Each call creates and shows a new dialog from the same builder.
        builder.show();
    }
}
