/*
 * Extends the helper-package NotificationHelper with applySettings, which reads the saved
 * invitation preferences. applySettings only ever cancels and never posts, so when invitations are
 * enabled it does nothing beyond logging.
 */
package com.beldario.cityguides.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.beldario.cityguides.helper.MyPreferencesManager;

/**
 * Applies the invitation settings that NotificationSettingsActivity saved: with the switch off or
 * no topic chosen, the invitation notifications (posted through helper.NotificationHelper, id 0)
 * are taken away.
 */
public class NotificationHelper extends com.beldario.cityguides.helper.NotificationHelper {

    private static final String TAG = "NotificationHelper";
    /**
     * Each name forms the preference key invitation_<topic>. A topic missing from this list is
     * ignored when deciding whether any topic is chosen.
     */
    private static final String[] TOPICS = {"cars", "events", "medicine", "travels", "finance",
            "animals", "cinema", "tourism", "clothes", "food", "beauty"};
    private final Context context;

    public NotificationHelper(Context context) {
        super(context);
        this.context = context;
    }

    public void applySettings() {
        MyPreferencesManager preferences = new MyPreferencesManager(context);
        boolean anyTopic = false;
        for (String topic : TOPICS) {
            // |= keeps the result true once any topic is on. The loop still reads all eleven keys
            // rather than stopping at the first hit.
            anyTopic |= preferences.loadBooleanPreferences("invitation_" + topic);
        }
        // Both conditions must hold. A switch that is on with no topic, or topics chosen with the
        // switch off, both count as disabled.
        boolean enabled = preferences.loadBooleanPreferences("invitation_switch") && anyTopic;
        Log.d(TAG, "invitations enabled: " + enabled);
        if (!enabled) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
        }
    }
}
