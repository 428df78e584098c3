package com.mivaren.context;

/**
 * Public face of the SDK: tells whether the tracking engine runs, and holds the interfaces
 * through which the app and the native engine exchange user ids and tokens.
 */
public class Engine {

    /**
     * True while a started engine exists. Reads EngineManager only, so it never loads the native
     * library.
     */
    public static boolean IsInitialized() {
        return EngineManager.IsRunning();
    }

    /** Supplies the user the engine runs for. */
    public interface AuthMgr {
        String UserId();
    }

    /** Receives a refreshed token for a user. */
    public interface AuthClient {
        void OnUpdateToken(String refreshToken, String userId);
    }
}
