/*
 * Keeps the state text in type, and setType changes both the state and the label. The click
 * handler reads type to choose delete, cancel or start. Delete removes the given folder
 * recursively. Cancel and start dispatch on the runtime class of the owner: RoutingActivity,
 * SettingsActivity, or the map fragment with a SuperOfflineMapActivity. Any state other than
 * "cancel" or "delete" is shown and handled as download.
 */
package com.beldario.cityguides.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.beldario.cityguides.R;
import com.beldario.cityguides.map_module.MapOsmForgeFragment;
import com.beldario.cityguides.map_module.RoutingActivity;
import com.beldario.cityguides.map_module.SuperOfflineMapActivity;
import com.beldario.cityguides.preferences.SettingsActivity;

import java.io.File;

/**
 * The offline-map download button: shows its state ("startDownload", "cancel" with the percentage,
 * "delete" when the map is there) in the given colour. In the "delete" state a tap deletes the
 * map folder and goes back to "startDownload"; in "cancel" a tap stops the download, else it starts
 * it.
 */
public class DownloadButton extends Button {

    private static final String TAG = "DownloadButton";
    private String type = "startDownload";

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackGround(int color) {
        setBackgroundColor(color);
        setTextColor(Color.WHITE);
    }

    public void setType(String type, int progress) {
        this.type = type;
        if ("cancel".equals(type)) {
            // Progress appears only in the cancel state, e.g. setType("cancel", 42) shows the
            // cancel text followed by " 42%".
            setText(getContext().getString(R.string.default_cancel) + " " + progress + "%");
        } else if ("delete".equals(type)) {
            setText(R.string.default_delete);
        } else {
            setText(R.string.default_download);
        }
    }

    /**
     * owner is the offline map fragment (its activity downloads the map), RoutingActivity or
     * SettingsActivity.
     */
    public void setMyOnClickListener(final Activity activity, final Object owner, final File folder) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "click in state " + type);
                if ("delete".equals(type)) {
                    // This runs on the UI thread, and the state switches to download whatever the
                    // individual deletes return.
                    deleteAll(folder);
                    setType("startDownload", 0);
                } else if ("cancel".equals(type)) {
                    // The map case is picked by the activity type, the other two by the owner. If
                    // none matches, nothing is stopped, but the label still resets below.
                    if (owner instanceof RoutingActivity) {
                        ((RoutingActivity) owner).downloadHelper.stopDownload(0);
                    } else if (activity instanceof SuperOfflineMapActivity) {
                        ((SuperOfflineMapActivity) activity).stopDownload();
                    } else if (owner instanceof SettingsActivity) {
                        ((SettingsActivity) owner).downloadHelper.stopDownload(0);
                    }
                    setType("startDownload", 0);
                } else if (owner instanceof RoutingActivity) {
                    ((RoutingActivity) owner).startVectorMapDownload();
                } else if (owner instanceof SettingsActivity) {
                    ((SettingsActivity) owner).startVectorMapDownload();
                } else if (owner instanceof MapOsmForgeFragment) {
                    ((SuperOfflineMapActivity) activity).startDownload();
                    ((MapOsmForgeFragment) owner).registerFragmentProgressThread();
                }
            }
        });
    }

    /**
     * Depth first: children are deleted before their folder, because File.delete removes only
     * empty directories. listFiles returns null for a plain file, which ends the recursion.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
