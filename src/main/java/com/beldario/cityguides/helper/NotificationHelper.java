/*
 * Builds notifications that open the given intent when tapped and posts them through the system
 * notification service. getNotification creates a fresh builder on each call and fills in the
 * title and text with fallbacks. On API 26 and later it registers the channel passed in before
 * building. createNotification then posts the result.
 */
package com.beldario.cityguides.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.beldario.cityguides.R;

public class NotificationHelper {
    private NotificationCompat.Builder mBuilder;
    private Context context;
    private android.app.NotificationManager notificationManager;
    public static final String NOTIFICATION_CHANNEL_ID = "10001";


    public NotificationHelper(Context context) {

        this.context = context;
        notificationManager = (android.app.NotificationManager) this.context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void createNotification(String title, String text, Intent intent, String default_notification_channel_id, String default_notification_channel_name, int notificationImportance) {

        Notification noti = getNotification(title, text, intent, default_notification_channel_id, default_notification_channel_name, notificationImportance);

        // Fixed id 0: each posted notification replaces the one this helper posted before.
        notificationManager.notify(0, noti);

    }

    public Notification getNotification(String title, String text, Intent intent, String default_notification_channel_id, String default_notification_channel_name, int notificationImportance) {
        int icon = getNotificationIcon();
        // A fixed request code with FLAG_UPDATE_CURRENT means a later call with an equivalent
        // intent replaces the extras of the earlier PendingIntent, so older notifications open
        // with the newest extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, 123234,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Resources resources = context.getResources();

        this.mBuilder = new NotificationCompat.Builder(context);

        Uri notificationSound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The info_error string is the fallback title and is overwritten below when title is not
        // null; the ticker takes title as given.
        mBuilder.setContentIntent(pIntent).setSmallIcon(icon)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                .setTicker(title)
                .setContentTitle(resources.getString(R.string.info_error));

        if (title != null)
            mBuilder.setContentTitle(title);
        if (text != null)
            mBuilder.setContentText(text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String NOTIFICATION_CHANNEL_ID = default_notification_channel_id;
            // Registering a channel id that already exists does not change its importance, so the
            // importance from the first registration stays in effect.
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, default_notification_channel_name, notificationImportance);
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(mChannel);
        }


        Notification noti = mBuilder.build();
        return noti;
    }

    private int getNotificationIcon() {

        // Lollipop and later get the icon_sil drawable; earlier versions get icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        return useWhiteIcon ? R.drawable.icon_sil : R.drawable.icon;
    }
}
