package com.mivaren.context;

/** Interface for receiving information about method completion */
public interface CompletionListener {
    /**
     * Called when a method succeeded
     */
    void OnSuccess();

    /**
     * Called when a method failed
     * @param status The status of the failure
     * @param reason A human readable string describing the failure reason
     */
    void OnFail(int status, String reason);
}
