/*
 * Passes a token update from the engine's auth callback to native code through a stored native
 * handle, then frees that handle and sets it to zero. finalize frees whatever handle is held at
 * that time.
 */
package com.mivaren.auth;

import com.mivaren.context.Diag;
import com.mivaren.context.Engine;

public class NativeAuthClient implements Engine.AuthClient {

  private long handle;
  private static final String LOG_AREA = "NativeAuthClient";

  public NativeAuthClient(long _hdl) {

    this.handle = _hdl;

  }

  private native void NtvOnUpdateToken(long hdl, String rt, String userId);

  private native void NtvFree(long hdl);

  @Override
  public void OnUpdateToken(String rt, String userId) {

    Diag.d(LOG_AREA,"Calling into native OnToken callback!");
    NtvOnUpdateToken(this.handle, rt, userId);
    NtvFree(this.handle);
    this.handle = 0;

  }

  @Override
  public void finalize(){

    this.NtvFree(this.handle);

  }

}
