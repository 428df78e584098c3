package com.beldario.cityguides.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Schedules the daily check for new guide data: an alarm from one day ahead, repeating daily, that
 * runs NewMapOrDbService with notifications on.
 */
public class AlarmHelper {
    private static final String TAG = "AlarmHelper";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private final Context context;

    public AlarmHelper(Context context) {
        this.context = context;
    }

    public void setNextDayTask() {
        Intent intent = new Intent(context, NewMapOrDbService.class);
        intent.putExtra("show_notifications", true);
        PendingIntent pendingIntent = PendingIntent.getService(context, 7001, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DAY_MILLIS,
                DAY_MILLIS, pendingIntent);
        Log.d(TAG, "next day task set");
    }
}
