/*
 * Schedules exact wake-up alarms whose broadcasts come back to this receiver. A heartbeat alarm
 * leads to ContextService.Restart, with the action passed along. A kill alarm first schedules a
 * heartbeat one minute ahead and then exits the process, so the service is restarted afterwards by
 * the surviving alarm. SetAlarm picks the alarm API by SDK level.
 */
package com.mivaren.context;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

public class KeepAlive extends WakefulBroadcastReceiver {
  /**
   * Durations in milliseconds, for use as the delta arguments.
   */
  static final long TEN_SECS = 10000;
  static final long ONE_MINUTE = 60000;
  static final long ONE_MILLISECOND = 1;

  private static final String LOG_AREA = "KeepAlive";
  static final String HEARTBEAT = "com.tourmalinelabs.Heartbeat";
  static final String KILL = "com.tourmalinelabs.KILL";

  /**
   * when is absolute wall-clock time, for RTC_WAKEUP; for example, a delta of 60000 fires one
   * minute after now.
   */
  static void ScheduleHeartbeat(Context ctx, long delta) {
    AlarmManager alarm = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
    long when = System.currentTimeMillis() + delta;
    Diag.d(LOG_AREA, "Setting heartbeat for " + delta + " ms, expire at " +
                     when);

    SetAlarm(alarm, when, Intent(ctx));
  }

  static void ScheduleKill(Context ctx, long delta) {
    AlarmManager alarm = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
    long when = System.currentTimeMillis() + delta;
    Diag.d(LOG_AREA, "Setting schedule kill for " + delta + " ms, expire at " +
                     when);

    SetAlarm(alarm, when, KillIntent(ctx));
  }

  /**
   * On M and above, the alarm can fire during Doze. On KitKat through L, setExact keeps it exact,
   * since plain set may be batched from API 19. Below KitKat, plain set is used.
   */
  static void SetAlarm(AlarmManager alarm, long when, PendingIntent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      SetAlrm23(alarm, when, intent);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      SetAlrm19(alarm, when, intent);
    } else {
      alarm.set(AlarmManager.RTC_WAKEUP, when, intent);
    }
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  static void SetAlrm19(AlarmManager alarm, long when, PendingIntent intent) {
    alarm.setExact(AlarmManager.RTC_WAKEUP, when, intent);
  }

  @TargetApi(Build.VERSION_CODES.M)
  static void SetAlrm23(AlarmManager alarm, long when, PendingIntent intent) {
    alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, intent);
  }

  /**
   * Cancels only the heartbeat: the kill PendingIntent has a different action, so it does not
   * match.
   */
  static void CancelHeartbeat(Context ctx) {
    AlarmManager alarm = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

    alarm.cancel(Intent(ctx));
  }

  /**
   * Fixed request code 0 and identical intent: each schedule reuses one PendingIntent, so a new
   * heartbeat replaces the previous alarm rather than adding one.
   */
  static PendingIntent Intent(Context ctx) {
    Intent intent = new Intent(HEARTBEAT).setClass(ctx, KeepAlive.class);
    return PendingIntent.getBroadcast(ctx, 0, intent, 0);
  }

  /**
   * FLAG_UPDATE_CURRENT refreshes any existing kill PendingIntent with the same identity.
   */
  static PendingIntent KillIntent(Context ctx) {
    Intent intent = new Intent(KILL).setClass(ctx, KeepAlive.class);
    return PendingIntent.getBroadcast(ctx, 0, intent,
                                      PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * A null intent counts as not a heartbeat.
   */
  static boolean IsHeartbeat(Intent intent) {
    return intent != null && intent.getAction().equals(HEARTBEAT);
  }

  @Override
  public void onReceive(Context ctx, Intent intent) {
    String action = intent.getAction();

    if (action.equals(KILL)) {
      Diag.d(LOG_AREA,"Killing based on intent: " + intent +
                      " with action: " + action);
      // The heartbeat is scheduled before exit so the system-held alarm brings the service back
      // after the process dies.
      ScheduleHeartbeat(ctx, ONE_MINUTE);
      // exit does not return, so completeWakefulIntent below runs only on the restart branch.
      System.exit(1);
    } else {
      Diag.d(LOG_AREA,
             "Attempting restart based on intent: " + intent + " with " +
             "action: " + action);
      // Any action other than KILL, including HEARTBEAT, triggers a restart.
      ContextService.Restart(ctx, action);
    }

    completeWakefulIntent(intent);
  }
}
