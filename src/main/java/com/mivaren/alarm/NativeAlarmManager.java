package com.mivaren.alarm;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.mivaren.context.Diag;
import com.mivaren.cpu.CpuManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is used by the native code to manage the lifetime of its alarms. It ensures that alarms don't fire
 * after they have been canceled or after they have already fired once, and ignores alarms set by other processes or
 * earlier instances of this class. See the implementation of Alarm for details.
 */
public final class NativeAlarmManager {
  private static final String TAG = "NtvAlarmManager";
  private static final String ALARM_ACTION = "com.tourmalinelabs.Alarm";
  private static final String NATIVE_HANDLE = "com.tourmalinelabs.NativeHandle";
  private static final String ALARM_LABEL = "com.tourmalinelabs.AlarmLabel";
  private static final String MGR_PID = "com.tourmalinelabs.MgrPID";
  private static final String MGR_START = "com.tourmalinelabs.MgrStart";
  /**
   * 60,000 ms. Shorter alarms run on the in-process handler under a CPU lock; this long or longer
   * goes through AlarmManager.
   */
  private static final long SHORT_TERM_THRESHOLD = 60 * 1000;

  /**
   * Source of PendingIntent request codes, seeded from the clock and advanced once per long alarm
   */
  private static final AtomicInteger requestCodes = new AtomicInteger((int) System.currentTimeMillis());

  /**
   * Context used to register the receiver and build alarm intents
   */
  private final Context ctx;
  private final AlarmManager mgr;

  /**
   * We handle short term alarms asynchronously on the following handler
   */
  private final Handler shortTermHandler;

  /**
   * A CPU lock is acquired when setting a short term alarm. It is held until the alarm has fired or been canceled
   */
  private final CpuManager cpuMgr;

  /**
   * Used to ignore expiration of alarms that were set by previous incarnations of this class
   */
  private final long start;

  /**
   * Used to ignore expiration of alarms that were set by other processes- this class can exist and run on multiple
   * processes
   */
  private final int pid;

  /**
   * Long term alarms that have been started and have neither fired nor been canceled, by native handle
   */
  private final ConcurrentHashMap<Long, LongAlarm> longAlarms = new ConcurrentHashMap<Long, LongAlarm>();

  /**
   * The main, long term alarm receiver
   */
  BroadcastReceiver alarmReceiver;

  public NativeAlarmManager(Context context, CpuManager cpuManager) {
    ctx = context;
    cpuMgr = cpuManager;
    HandlerThread shortTermAlarmThread = new HandlerThread(TAG);
    shortTermAlarmThread.start();
    shortTermHandler = new Handler(shortTermAlarmThread.getLooper());
    mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    start = System.currentTimeMillis();
    pid = android.os.Process.myPid();

    alarmReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context ctx, Intent intent) {
        // 0 is the default for a missing extra and is treated as having no handle.
        long nativeHandle = intent.getLongExtra(NATIVE_HANDLE, 0);
        long mgrStart = intent.getLongExtra(MGR_START, -1);
        int mgrPID = intent.getIntExtra(MGR_PID, -1);
        // The -1 defaults never match. Checking pid and start rejects broadcasts from other
        // processes and from earlier instances whose PendingIntents are still pending.
        if (mgrPID == pid && mgrStart == start) {
          if (nativeHandle != 0) {
            LongAlarm alarm = longAlarms.get(nativeHandle);
            // remove(key, value) succeeds only while the handle still maps to this alarm. So a
            // concurrent Cancel, or a newer alarm under the same handle, stops a stale firing.
            if (alarm != null && longAlarms.remove(nativeHandle, alarm)) {
              OnExpiration(alarm.nativeHandle, alarm.label);
            }
          } else {
            Diag.w(TAG, "Native alarm handle is null");
          }
        }
      }
    };
    // Registered at runtime, so alarms are delivered only while this instance is alive and until
    // OnDestroy.
    ctx.registerReceiver(alarmReceiver, new IntentFilter(ALARM_ACTION));
  }

  private native void OnExpiration(long nativeHandle, String label);

  public void Cancel(Alarm a) {
    a.Cancel();
  }

  /**
   * Nulling the receiver makes repeat calls do nothing. A second unregisterReceiver would throw.
   */
  public void OnDestroy() {
    if (alarmReceiver != null) {
      ctx.unregisterReceiver(alarmReceiver);
      alarmReceiver = null;
      // Short alarms are all under SHORT_TERM_THRESHOLD, so those still pending run, and release
      // their CPU locks, before the thread quits.
      shortTermHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          shortTermHandler.getLooper().quit();
        }
      }, SHORT_TERM_THRESHOLD);
    }
  }

  /**
   * Example: 30,000 ms gives a ShortAlarm, and 60,000 ms gives a LongAlarm. Negative durations
   * also go short.
   */
  public Alarm Set(long durationMS, String label, long nativeHandle) {
    Alarm a;
    if (durationMS < SHORT_TERM_THRESHOLD) {
      a = new ShortAlarm(label, nativeHandle);
    } else {
      a = new LongAlarm(label, nativeHandle);
    }
    a.Start(durationMS);
    return a;
  }

  /**
   * An alarm bound to a native object handle. {@link Alarm#Gate()} lets only the first of expiration or
   * {@link Alarm#Cancel()} take effect after {@link Alarm#Start(long)}.
   */
  abstract class Alarm {
    private AtomicBoolean valid = new AtomicBoolean(false);
    protected final long nativeHandle;
    protected final String label;

    public Alarm(String label, long nativeHandle) {
      this.label = label;
      this.nativeHandle = nativeHandle;
    }

    void Cancel() {
      if (Gate()) {
        CancelImpl();
      }
    }

    abstract void CancelImpl();

    /**
     * getAndSet(false) returns true only to the first caller after Start. Exactly one of
     * expiration or Cancel goes ahead.
     */
    boolean Gate() {
      return valid.getAndSet(false);
    }

    void Start(long durationMS) {
      // valid is set before scheduling, so an expiration that runs right away is not discarded.
      valid.set(true);
      StartImpl(durationMS);
    }

    abstract void StartImpl(long durationMS);

  }

  class LongAlarm extends Alarm {

    private PendingIntent pendingIntent;

    public LongAlarm(String label, long nativeHandle) {
      super(label, nativeHandle);
    }

    @TargetApi(23)
    private void compatibleSetAlarm(AlarmManager am, long triggerAtTime, PendingIntent pi) {
      // API 23+ can fire during Doze. From API 19, set may be deferred, so setExact is used. Below
      // 19, set is exact.
      if (Build.VERSION.SDK_INT >= 23) {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtTime, pi);
      } else if (Build.VERSION.SDK_INT >= 19) {
        am.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, pi);
      } else {
        am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pi);
      }
    }

    @Override
    void CancelImpl() {
      longAlarms.remove(nativeHandle, this);
      mgr.cancel(pendingIntent);
    }

    @Override
    void StartImpl(long durationMS) {
      // RTC wall-clock time, so changing the system clock shifts when the alarm fires.
      long triggerTime = System.currentTimeMillis() + durationMS;
      Intent intent = new Intent(ALARM_ACTION);
      intent.putExtra(NATIVE_HANDLE, nativeHandle);
      intent.putExtra(ALARM_LABEL, label);
      intent.putExtra(MGR_PID, pid);
      intent.putExtra(MGR_START, start);

      // PendingIntent matching ignores extras. Each alarm takes its own request code, so no two
      // alarms reuse one PendingIntent.
      pendingIntent = PendingIntent.getBroadcast(ctx, requestCodes.incrementAndGet(), intent,
          PendingIntent.FLAG_ONE_SHOT);

      // Registered before scheduling, so the receiver can find it even if it fires at once.
      longAlarms.put(nativeHandle, this);

      compatibleSetAlarm(mgr, triggerTime, pendingIntent);
    }

  }

  class ShortAlarm extends Alarm implements Runnable {

    public ShortAlarm(String label, long nativeHandle) {
      // Adding the handle to the label gives each short alarm its own CPU lock name.
      super("ShortTermAlarm: " + label + " " + nativeHandle, nativeHandle);
    }

    @Override
    public void CancelImpl() {
      shortTermHandler.removeCallbacks(this);
      cpuMgr.releaseLock(label);
    }

    @Override
    public void StartImpl(long durationMS) {
      // The lock is held from start until run or Cancel releases it, keeping the CPU awake through
      // the handler delay.
      cpuMgr.acquireLock(label);
      shortTermHandler.postDelayed(this, durationMS);
    }

    @Override
    public void run() {
      // Gate stops a second lock release and a late callback after Cancel has already run.
      if (Gate()) {
        cpuMgr.releaseLock(label);
        OnExpiration(nativeHandle, label);
      }
    }

  }

}
