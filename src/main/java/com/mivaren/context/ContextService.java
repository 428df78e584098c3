/*
 * Runs the tracking engine inside an Android Service and coordinates starts and stops through a
 * static state machine guarded by stateLock. Start checks for errors, queues the caller's listener
 * and launches the service with the user id in a wakeful intent. onStartCommand then moves to
 * EngStarting and asks EngineManager to start the engine; its callback moves to Running or back to
 * Stopped, notifies every queued start listener and sends a local broadcast. Stop queues a stop
 * listener and stops the service. onDestroy stops the engine, cancels or schedules a heartbeat and
 * notifies the stop listeners.
 */
package com.mivaren.context;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Class for managing execution of the tracking service.
 */
public class ContextService extends Service {
    private static final String LOG_AREA = "ContextService";
    public static final String USER_ID = "TLUserIdKey";
    /**
     * Guards state and the listener queues. It is static because Start and Stop are static and run
     * without a service instance, while the service callbacks take the same lock.
     */
    private static final Object stateLock = new Object();
    /**
     * Set by Start when it launches the service and read when the engine start succeeds. When it
     * is null, the service never calls startForeground.
     */
    private static Notification notification;
    /**
     * Listeners wait here until the current start or stop finishes. Each list is cleared right
     * after it is notified, so a listener is called once per outcome.
     */
    private static final CompletionListeners startListeners = new CompletionListeners();
    private static final CompletionListeners stopListeners = new CompletionListeners();

    /**
     * Moves through Stopped, SvcStarting, EngStarting, Running, Stopping and back to Stopped. It
     * is written only through TransitionToState while stateLock is held.
     */
    private static State state = State.Stopped;

    /**
     * Generates an Intent for this service
     * @param remoteContext The context of the app that wants to use the intent
     * @return The intent instance
     */
    private static Intent GetIntent(Context remoteContext) {
        return new Intent(remoteContext, ContextService.class);
    }

    /**
     * Gets data from the Intent if set, pulls it from shared preferences if not
     * @param intent The intent to pull data from
     * @param field The field to retrieve
     * @return The data in the field.  Null if the field does not exist
     */
    private String GetIntentData(Intent intent, String field) {
        // A null intent arrives when the system recreates the sticky service. In that case the id
        // saved to preferences after the last successful start is used.
        String ret;
        // the intent may be null
        if (intent != null && intent.hasExtra(field)) {
            String tmp = intent.getStringExtra(field);
            ret = tmp;
        }
        else {
            SharedPreferences prefs = prefs(this);
            ret = prefs.getString(field, null);
        }

        return ret;
    }

    /**
     * Uses the user id saved by the last successful start; if none was saved, it only logs a
     * warning. It passes no notification, so if the service has to be launched, the stored
     * notification becomes null.
     */
    static void Restart(Context ctx, final String reason) {
        Diag.i(LOG_AREA, "Attempting restart because '" + reason + "'");
        String uid = prefs(ctx).getString(USER_ID, null);

        if (null == uid) {
            Diag.w(LOG_AREA, "Can't restart for " + reason + ", user is null");
        }
        else {
            Start(ctx, null, uid, new CompletionListener() {
                @Override
                public void OnSuccess() {
                    Diag.i(LOG_AREA, "Restarted engine due to " + reason);
                }

                @Override
                public void OnFail(int status, String message) {
                    Diag.w(LOG_AREA, "Failed to restart for " + reason + " because " + message + "(" + status + ")");
                }
            });
        }
    }
    /**
     * Gets the default SDK share preferences
     * @param remoteContext The context of the app that wants to use the preferences
     * @return The default SDK share preferences
     */
    static SharedPreferences prefs(Context remoteContext) { return remoteContext.getSharedPreferences("TLSdkPrefs", 0); }

    /**
     * A nonzero error code fails the listener at once without touching state, and Running succeeds
     * at once. SvcStarting or EngStarting only queues the listener, so callers racing a start are
     * all notified by one outcome. Any other state queues the listener and launches the service.
     */
    static void Start(Context ctx, Notification notification, String userId, CompletionListener completionListener) {
        int err = EngineManager.CheckForErrors(ctx, userId);
        if (err != 0) {
            completionListener.OnFail(err, "Failed to start engine");
        }
        else {
            Diag.d(LOG_AREA, "InternalStart called with id: " + userId);

            synchronized (stateLock) {
                Diag.i(LOG_AREA, "InternalStart called in state '" + state + "'");
                if (state == State.Running) {
                    Diag.i(LOG_AREA, "Already in state '" + state + "' returning.");
                    completionListener.OnSuccess();
                } else {
                    startListeners.Add(completionListener);
                    if (state == State.SvcStarting || state == State.EngStarting) {
                        Diag.i(LOG_AREA, "Already in state '" + state + "' returning ");
                    } else {
                        TransitionToState(State.SvcStarting, "InternalStart cmd");
                        Intent intent = GetIntent(ctx);
                        intent.putExtra(USER_ID, userId);
                        ContextService.notification = notification;
                        // Holds a wake lock until onStartCommand calls completeWakefulIntent on
                        // this intent.
                        WakefulBroadcastReceiver.startWakefulService(ctx, intent);
                    }
                }
            }
        }
    }

    /**
     * An already Stopped service succeeds immediately. Otherwise Stopping is set under the same
     * lock that onDestroy takes, which lets onDestroy tell an explicit stop from any other
     * destruction.
     */
    static void Stop(Context ctx, CompletionListener completionListener) {
        synchronized (stateLock) {
            if (state == State.Stopped) {
                completionListener.OnSuccess();
            }
            else {
                stopListeners.Add(completionListener);
                ctx.stopService(GetIntent(ctx));
                TransitionToState(State.Stopping, "Destroy cmd");
            }
        }
    }

    /**
     * Broadcasts stay within this process. A failure carries state 2, the status code as reason
     * and the message, while success carries only state 0.
     */
    private void BroadcastStartFail(Context remoteContext, int status, String message) {
        LocalBroadcastManager loManager = LocalBroadcastManager.getInstance(remoteContext);
        Intent intent = new Intent("com.tourmalinelabs.engine.LIFECYLCE");
        intent.putExtra("state", 2);
        intent.putExtra("reason", status);
        intent.putExtra("message", message);
        loManager.sendBroadcast(intent);
    }

    private void BroadcastStartSuccess(Context remoteContext) {
        LocalBroadcastManager loManager = LocalBroadcastManager.getInstance(remoteContext);
        Intent intent = new Intent("com.tourmalinelabs.engine.LIFECYLCE");
        intent.putExtra("state", 0);
        loManager.sendBroadcast(intent);
    }

    private static void TransitionToState(State newState, String reason) {
        synchronized (stateLock) {
            State old = state;
            state = newState;
            Diag.i(LOG_AREA, "State transition from " + old + " to " + newState + ": " + reason);
        }
    }

    private enum State {
        Stopped,
        SvcStarting,
        EngStarting,
        Running,
        Stopping
    }

    /**
     * With no user id in the intent or preferences, the service stops itself and returns
     * START_NOT_STICKY. A Stopped state here means a start not made through Start, so it is first
     * moved to SvcStarting and both paths reach the single engine start below. Later states ignore
     * the intent. START_STICKY asks the system to recreate the service, with a null intent, after
     * it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Diag.i(LOG_AREA, "Received start command in state " + state + " with intent " + intent + " flags " + flags + " startId " + startId);

        String uid = GetIntentData(intent, USER_ID);

        int ret = Service.START_NOT_STICKY;

        if (null == uid) {
            Diag.e(LOG_AREA, "Can't start engine, no valid user id");
            stopSelf();
            ret = Service.START_NOT_STICKY;
        }
        else {
            synchronized (stateLock) {
                if (state == State.Stopped) {
                    TransitionToState(State.SvcStarting, "OS restart");
                }

                if (state == State.SvcStarting) {
                    TransitionToState(State.EngStarting, "svc start");

                    UncaughtExceptionHndlr.Set(this);
                    EngineManager.InternalStart(this, uid, new EngineManager.StartCb() {
                        @Override
                        public void OnFail(int status, String message) {
                            Diag.e(LOG_AREA, "Failed to start engine with status " + status + ": " + message);

                            // The stopSelf call leads to onDestroy, which finds Stopped rather
                            // than Stopping and so schedules a heartbeat. The broadcast is sent
                            // after the lock is released.
                            synchronized (stateLock) {
                                TransitionToState(State.Stopped, "start failed");
                                startListeners.OnFail(status, "StartFailed");
                                startListeners.Clear();
                                ContextService.this.stopSelf();
                            }
                            BroadcastStartFail(ContextService.this, status, message);

                        }

                        @Override
                        public void OnSuccess() {
                            synchronized (stateLock) {
                                TransitionToState(State.Running, "InternalStart success");
                                // Saving the id here is what lets Restart and a null-intent
                                // onStartCommand start the same user later.
                                ContextService.prefs(ContextService.this).edit().putString(USER_ID, uid).apply();
                                startListeners.OnSuccess();
                                startListeners.Clear();
                                BroadcastStartSuccess(ContextService.this);
                                if (null != notification) {

                                    Diag.d(LOG_AREA, "Starting foreground service.");
                                    ContextService.this.startForeground(436791, notification);
                                }
                            }
                        }
                    });
                }
                else {
                    Diag.i(LOG_AREA, "In state '" + state + "' ignoring intent");
                }
            }

            // Releases the wake lock taken by startWakefulService. This runs even when the state
            // caused the intent to be ignored.
            if (intent != null) {
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            }
            ret = Service.START_STICKY;
        }

        return ret;
    }

    @Override
    public void onDestroy() {
        synchronized (stateLock) {
            Diag.i(LOG_AREA, "In onDestroy with state " + state);

            // The engine is stopped in every case. Stopping means an explicit Stop, so the
            // heartbeat is cancelled. Any other state, including a failed start that called
            // stopSelf, schedules a heartbeat after 10000 ms. Stop listeners are told of success
            // either way.
            EngineManager.Stop();
            if (state == State.Stopping) {
                Diag.i(LOG_AREA, "I");
                KeepAlive.CancelHeartbeat(this);
            }
            else {
                KeepAlive.ScheduleHeartbeat(this, 10000L);
            }
            TransitionToState(State.Stopped, "svc OnDestroy");

            stopListeners.OnSuccess();
            stopListeners.Clear();
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Diag.w(LOG_AREA, "Low memory warning");
    }

    /**
     * Only logs the trim level. UI_HIDDEN is logged at debug level, the other listed levels as
     * warnings, and unlisted levels are ignored.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        switch(level) {
            case Service.TRIM_MEMORY_RUNNING_MODERATE:
                Diag.w(LOG_AREA, "TRIM_MEMORY_RUNNING_MODERATE");
                break;
            case Service.TRIM_MEMORY_RUNNING_LOW:
                Diag.w(LOG_AREA, "TRIM_MEMORY_RUNNING_LOW");
                break;
            case Service.TRIM_MEMORY_RUNNING_CRITICAL:
                Diag.w(LOG_AREA, "TRIM_MEMORY_RUNNING_CRITICAL");
                break;
            case Service.TRIM_MEMORY_UI_HIDDEN:
                Diag.d(LOG_AREA, "TRIM_MEMORY_UI_HIDDEN");
                break;
            case Service.TRIM_MEMORY_BACKGROUND:
                Diag.w(LOG_AREA, "TRIM_MEMORY_BACKGROUND");
                break;
            case Service.TRIM_MEMORY_MODERATE:
                Diag.w(LOG_AREA, "TRIM_MEMORY_MODERATE");
                break;
            case Service.TRIM_MEMORY_COMPLETE:
                Diag.w(LOG_AREA, "TRIM_MEMORY_COMPLETE");
                break;
        }
    }

    /**
     * Returning null means clients cannot bind; the service is driven only by start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
