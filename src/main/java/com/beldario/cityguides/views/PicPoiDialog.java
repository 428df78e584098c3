package com.beldario.cityguides.views;

import android.content.Context;

/**
 * The credit of a point-of-interest photo; the same dialog as PicDialog.
 */
public class PicPoiDialog extends PicDialog {

    private static final String TAG = "PicPoiDialog";

    public PicPoiDialog(Context context, String owner, String license, String original) {
        super(context, owner, license, original);
    }
}
