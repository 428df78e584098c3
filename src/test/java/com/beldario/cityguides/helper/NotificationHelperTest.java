/*
 * Posts one notification through NotificationHelper on the application context and reads it back
 * from Robolectric's shadow NotificationManager. It checks that the named channel is created, that
 * the notification is posted on that channel, and that a null title falls back to the info_error
 * string while the given text is kept as the body.
 */
package com.beldario.cityguides.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.beldario.cityguides.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/**
 * The notifications of the app (the zim download's foreground notification and posted ones).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void notificationIsPostedOnItsChannelWithADefaultTitle() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper helper = new NotificationHelper(context);

        // No title is given here, and Map ready is passed as the text along with the channel id,
        // its name and low importance.
        helper.createNotification(null, "Map ready", new Intent(), "zim_channel", "Guides", NotificationManager.IMPORTANCE_LOW);

        assertNotNull(manager.getNotificationChannel("zim_channel"));
        // Reads back the notification posted under id 0.
        Notification posted = shadowOf(manager).getNotification(0);
        assertEquals("zim_channel", posted.getChannelId());
        assertEquals(context.getString(R.string.info_error), posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Map ready", posted.extras.getString(Notification.EXTRA_TEXT));
    }
}
