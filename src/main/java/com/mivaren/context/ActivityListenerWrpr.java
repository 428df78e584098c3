/*
 * Lets any ActivityListener be handled as a SharedPtrWrpr subclass by passing all three callbacks
 * unchanged to the wrapped listener, which is stored without a null check.
 */
package com.mivaren.context;

import com.mivaren.SharedPtrWrpr;

public class ActivityListenerWrpr extends SharedPtrWrpr implements ActivityListener {

  private final ActivityListener lstnr;

  public ActivityListenerWrpr(ActivityListener l) {

    this.lstnr = l;

  }

  @Override
  public void OnEvent(ActivityEvent e) {

    this.lstnr.OnEvent(e);

  }

  @Override
  public void RegisterFailed(int reason) {

    this.lstnr.RegisterFailed(reason);

  }

  @Override
  public void RegisterSucceeded() {

    this.lstnr.RegisterSucceeded();

  }

}
