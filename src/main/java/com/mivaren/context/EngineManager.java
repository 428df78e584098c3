/*
 * Keeps one process-wide ContextEngine and its Pal in static fields and gates every engine call on
 * them. Init stores the app id, auth manager, notification and mode, then starts ContextService.
 * InternalStart builds a Pal and then a Data object asynchronously, and swaps in a new engine
 * under the write lock. Callers reach the engine through ExecIfRunning or the CkDo family, which
 * hold the read lock, so a Stop or restart cannot replace the engine while an op runs. Init must
 * come before InternalStart, because InternalStart reads apiKey, authMgr and automatic and fails
 * with INVALID_USER_ID when authMgr is still null.
 */
package com.mivaren.context;

import android.app.Notification;
import android.content.Context;

import com.mivaren.WrapperMapper;
import com.mivaren.pal.Pal;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EngineManager {
  private static final String TAG = "EngineManager";
  /**
   * Set by Init; InternalStart refuses to build an engine while this is null.
   */
  private static Engine.AuthMgr authMgr;
  /**
   * Writers (InternalStart, Stop) replace or clear engine and pal; readers run ops against the
   * current engine.
   */
  private static final ReadWriteLock lock = new ReentrantReadWriteLock();
  private static String apiKey;
  private static Notification notification;
  /**
   * Passed both to the engine constructor and to each activity listener register and unregister
   * call.
   */
  private static boolean automatic;
  /**
   * Maps each caller's listener to the wrapped instance actually registered, so unregistering can
   * hand the engine that same object.
   */
  private static final WrapperMapper wrappers = new WrapperMapper();

  private static final Lock readLock = lock.readLock();
  private static final Lock writeLock = lock.writeLock();

  /**
   * Null means not running; every gate below tests this field.
   */
  private static ContextEngine engine = null;
  private static Pal pal = null;

  /**
   * Config is stored in the static fields before the service starts. A DefaultAuthMgr receives the
   * context and app id before its UserId() is read.
   */
  static void Init(Context ctx, Notification note, String appId,
                   Engine.AuthMgr authmgr, boolean automaticMode,
                   CompletionListener cb) {
    if (authmgr instanceof DefaultAuthMgr) {
      Diag.d(TAG, "Instance of DefaultAuthMgr, ");
      ((DefaultAuthMgr)authmgr).InjectCtxApi(ctx, appId);
    }
    automatic = automaticMode;
    apiKey = appId;
    authMgr = authmgr;
    notification = note;
    ContextService.Start(ctx, note, authmgr.UserId(), cb);
  }

  /**
   * Single-method callbacks run against the live engine by CkDo and its typed variants.
   */
  interface EngOp {
    void Do(ContextEngine eng);
  }

  interface BoolEngOp {
    boolean Do(ContextEngine eng);
  }

  interface IntEngOp {
    int Do(ContextEngine eng);
  }

  interface StringEngOp {
    String Do(ContextEngine eng);
  }

  interface ObjectEngOp {
    Object Do(ContextEngine eng);
  }

  /**
   * Callback pair for ExecIfRunning: exactly one of the two methods is called per dispatch.
   */
  interface EngineOp {
    void NotRunning();

    void Running();
  }

  /**
   * Running is called with the read lock held, and only when an engine exists and LockActivation
   * returns true. UnlockActivation is called whatever LockActivation returned.
   */
  static void ExecIfRunning(EngineOp op) {
    boolean isRunning = false;

    readLock.lock();
    if (engine != null) {
      if (engine.LockActivation()) {
        isRunning = true;
        op.Running();
      }

      engine.UnlockActivation();
    }
    readLock.unlock();
    // NotRunning runs after the read lock is released, so the callback may take locks or call back
    // into this class.
    if (!isRunning) {
      op.NotRunning();
    }
  }

  /**
   * Pal.Build, then Data.Build, then the engine swap under the write lock. A failure in either
   * build goes straight to cb.OnFail, and any existing engine is left untouched.
   */
  static void InternalStart(final Context ctx, final String userId,
                            final StartCb cb) {
    Pal.Build(ctx, new Pal.BuildCb() {
      @Override
      public void OnSuccess(final Pal p) {
        // Captured before the field is overwritten, so the previous Pal can be destroyed once the
        // old engine using it has stopped.
        final Pal oldPal = pal;
        pal = p;

        Data.Build(ctx, apiKey, userId, new Data.BuildCb() {
          @Override
          public void OnSuccess(final Data d) {
            writeLock.lock();
            // The old engine is stopped before its Pal is destroyed, and before user validation,
            // so a rejected start still leaves no engine running.
            if (engine != null) {
              engine.Stop();
              engine = null;
            }
            // Identity check: if Pal.Build returned the same instance again, it is kept rather
            // than destroyed.
            if (oldPal != null && oldPal != p) {
              oldPal.OnDestroy();
            }

            // Null or empty userId, or no auth manager, ends the start with engine null but pal
            // still set. The lock is released before the callbacks run.
            if (
                userId == null || userId.equals("")
                || authMgr == null) {
              writeLock.unlock();
              Diag.e(TAG,
                     "Engine not set authmgr is null and no valid " +
                     "user and password set.");
              cb.OnFail(Error.INVALID_USER_ID,
                        "Engine not set authmgr is null and no valid " +
                        "user and password set.");
              return;
            }

            // Built with the current pal field rather than p. The completion listener simply
            // forwards the engine's own success or failure to cb.
            engine =
                new ContextEngine(ctx.getClassLoader(), pal, d,
                                  authMgr, automatic,
                                  new CompletionListener() {
                                    @Override
                                    public void OnSuccess() {
                                      cb.OnSuccess();
                                    }

                                    @Override
                                    public void OnFail(int what,
                                                       String extra) {
                                      cb.OnFail(what, extra);
                                    }
                                  });
            writeLock.unlock();
            Diag.d(TAG, "Engine is set " + engine);
          }

          @Override
          public void OnFail(int what, String why) {
            cb.OnFail(what, why);
          }
        });
      }

      @Override
      public void OnFail(int what, String why) {
        cb.OnFail(what, why);
      }
    });
  }

  /**
   * The wrapped listener is registered and remembered in wrappers. With no active engine the
   * caller gets RegisterFailed(1).
   */
  static void RegisterActivityListener(final int mask, final
  ActivityListener l) {
    ExecIfRunning(new EngineOp() {
      @Override
      public void Running() {
        engine.RegisterActivityListener(mask,
                                        automatic,
                                        wrappers.Wrap(ActivityListener.class,
                                                      l));
      }

      @Override
      public void NotRunning() {
        l.RegisterFailed(1);
      }
    });
  }

  static void RegisterLocationListener(final LocationListener l) {
    ExecIfRunning(new EngineOp() {
      @Override
      public void NotRunning() {
        l.RegisterFailed(1);
      }

      @Override
      public void Running() {
        engine.RegisterLomaListener(wrappers.Wrap(LocationListener.class, l));
      }
    });
  }

  /**
   * Only a listener registered through this class can be removed: Unwrap returns null for others,
   * and those are logged and ignored. With no active engine this also reports RegisterFailed(1).
   */
  static void UnregisterActivityListener(final ActivityListener l) {
    ExecIfRunning(new EngineOp() {
      @Override
      public void NotRunning() {
        l.RegisterFailed(1);
      }

      @Override
      public void Running() {
        ActivityListener openStreams = wrappers.Unwrap(l);
        if (openStreams != null) {
          engine.UnregisterActivityListener(automatic, openStreams);
        } else {
          Diag.w(TAG, "Couldn't find ActivityListener " + l + ", ignoring");
        }
      }
    });
  }

  static void UnregisterLocationListener(final LocationListener l) {
    ExecIfRunning(new EngineOp() {
      @Override
      public void NotRunning() {
        l.RegisterFailed(1);
      }

      @Override
      public void Running() {
        LocationListener openStreams = wrappers.Unwrap(l);
        if (openStreams != null) {
          engine.UnregisterLomaListener(openStreams);
        } else {
          Diag.w(TAG, "Couldn't find LomaListener " + l + ", ignoring");
        }
      }
    });
  }

  /**
   * With no active engine the handler gets ENGINE_NOT_INITIALIZED and an empty message.
   */
  static void QueryLocations(final long begin, final long end, final int limit,
                             final QueryHandler<ArrayList<Location>> h) {
    ExecIfRunning(new EngineOp() {
      @Override
      public void Running() {
        engine.QueryLocations(begin, end, limit, h);
      }

      @Override
      public void NotRunning() {
        Diag.d(TAG, "Not running");
        h.OnFail(Error.ENGINE_NOT_INITIALIZED, "");
      }
    });
  }

  /**
   * Tears down both the engine and its Pal under the write lock. If the engine is already null,
   * pal is left as it is. The log line above reads engine without the lock.
   */
  static void Stop() {
    Diag.d(TAG, "Stopping engine. Eng: " + engine);
    writeLock.lock();
    if (engine == null) {
      Diag.d(TAG, "Eng already stopped, ignoring");
    } else {
      engine.Stop();
      engine = null;
      // pal is non-null here because InternalStart assigns pal before it ever creates an engine.
      pal.OnDestroy();
      pal = null;
    }
    writeLock.unlock();
  }

  static void Destroy(Context ctx, CompletionListener cb) {
    ContextService.Stop(ctx, cb);
  }

  /**
   * Throws before any lock is taken, so a null handler surfaces as an exception rather than a
   * callback.
   */
  private static <T> void SanityCheck(T t) {
    if (t == null) {
      throw new IllegalArgumentException("Handler is null");
    }
  }

  /**
   * Reports ENGINE_NOT_INITIALIZED both when there is no engine and when LockActivation refuses,
   * because CkDo returns false in both cases.
   */
  static void CkDispatch(final CompletionListener cb, final EngOp op) {
    SanityCheck(cb);
    if (!CkDo(op)) {
      cb.OnFail(Error.ENGINE_NOT_INITIALIZED, Error.ENGINE_NOT_STARTED_STR);
    }
  }

  /**
   * Same gating as ExecIfRunning; returns true only if op actually ran.
   */
  static boolean CkDo(EngOp op) {
    boolean ret = false;
    readLock.lock();
    if (engine != null) {
      if (engine.LockActivation()) {
        ret = true;
        op.Do(engine);
      }

      engine.UnlockActivation();
    }
    readLock.unlock();
    return ret;
  }

  /**
   * Unlike CkDo, this and the typed variants below only check engine for null and skip
   * LockActivation. They return a default (null, -1, false) when no engine is set.
   */
  static Object CkDoObject(ObjectEngOp op) {
    Object ret = null;
    readLock.lock();
    if (engine != null) {
      ret = op.Do(engine);
    }
    readLock.unlock();
    return ret;
  }

  static String CkDoString(StringEngOp op) {
    String ret = null;
    readLock.lock();
    if (engine != null) {
      ret = op.Do(engine);
    }
    readLock.unlock();
    return ret;
  }

  static int CkDoInt(IntEngOp op) {
    // -1 is indistinguishable from an op that itself returns -1.
    int ret = -1;
    readLock.lock();
    if (engine != null) {
      ret = op.Do(engine);
    }
    readLock.unlock();
    return ret;
  }

  static boolean CkDoBool(BoolEngOp op) {
    boolean ret = false;
    readLock.lock();
    if (engine != null) {
      ret = op.Do(engine);
    }
    readLock.unlock();
    return ret;
  }

  /**
   * Same flow as CkDispatch, but failures go to a QueryHandler.
   */
  static void CkQry(final QueryHandler cb, final EngOp op) {
    SanityCheck(cb);
    if (!CkDo(op)) {
      cb.OnFail(Error.ENGINE_NOT_INITIALIZED, Error.ENGINE_NOT_STARTED_STR);
    }
  }

  /**
   * Unlocked read: the answer can be stale by the time the caller acts on it.
   */
  static boolean IsRunning() {
    return engine != null;
  }

  public interface StartCb {
    void OnFail(int error, String why);

    void OnSuccess();
  }

  /**
   * Returns 1 for a null or empty app id; otherwise returns whatever PermissionsVerifier.Verify
   * reports.
   */
  public static int CheckForErrors(Context ctx, String appId) {
    if(appId == null || appId.equals("")) return 1;

    return PermissionsVerifier.Verify(ctx);
  }
}
