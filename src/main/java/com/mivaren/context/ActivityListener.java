/*
 * Receives activity events and whether registering it succeeded or failed with an int reason.
 */
package com.mivaren.context;

/**
 * Listener for activity events.
 */
public interface ActivityListener {

  int NONE = 0;
  int ENGINE_NOT_STARTED = 1;

  void OnEvent(ActivityEvent e);
  void RegisterFailed(int reason);
  void RegisterSucceeded();
}
