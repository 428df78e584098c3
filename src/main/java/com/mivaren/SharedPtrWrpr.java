package com.mivaren;

/**
 * Base type for Java objects whose state lives in native code behind a shared pointer.
 */
public abstract class SharedPtrWrpr {
  // handle to the native shared pointer
  protected long comMivarenSharedPtrWpr;
}
