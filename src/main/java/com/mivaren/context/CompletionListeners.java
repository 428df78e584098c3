package com.mivaren.context;

import java.util.ArrayDeque;

/** Class containing list of completion listeners and functions to manipulate it */
public class CompletionListeners {
    private static final String LOG_AREA = "EngineLifeCycleLsnrs";
    private final ArrayDeque<CompletionListener> lstnrs = new ArrayDeque<>();

    /**
     * Adds a listener to the current list
     * @param listener The listener to add
     */
    void Add(CompletionListener listener) {
        synchronized (lstnrs) {
            Diag.d(LOG_AREA, "Adding listener " + listener);
            // Duplicates are kept, so a listener added twice is notified twice. ArrayDeque rejects
            // null listeners.
            lstnrs.addLast(listener);
        }
    }

    /** Clears the list of listeners */
    void Clear() {
        synchronized (lstnrs) {
            lstnrs.clear();
        }
    }

    /**
     * Notifies all listeners in the list of failure
     * @param statusCode The status code to send to the listeners
     * @param reason The human readable reason to send to the listeners
     */
    void OnFail(int statusCode, String reason) {
        synchronized (lstnrs) {
            Diag.d(LOG_AREA, "Notifying " + lstnrs.size() + " of failure");
            // Listeners run while the lock is held and must not call Add on this list, or the
            // iteration can fail with ConcurrentModificationException. Notifying does not empty
            // the list, so callers Clear afterwards.
            for (CompletionListener listener : lstnrs) {
                Diag.d(LOG_AREA, "Notifying " + listener + " of failure");
                listener.OnFail(statusCode, reason);
            }
            Diag.d(LOG_AREA, "Notification complete");
        }
    }

    /** Notifies all listeners in the list of success*/
    void OnSuccess() {
        synchronized (lstnrs) {
            Diag.d(LOG_AREA, "Notifying " + lstnrs.size() + " of success");
            for (CompletionListener listener : lstnrs) {
                Diag.d(LOG_AREA, "Notifying " + listener + " of success");
                listener.OnSuccess();
            }
            Diag.d(LOG_AREA, "Notification complete");
        }
    }
}
