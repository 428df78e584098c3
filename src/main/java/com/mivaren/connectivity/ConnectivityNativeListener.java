/*
 * Forwards connectivity snapshots to native code identified by a stored handle. Equality and hash
 * depend only on the handle, so in a HashSet two wrappers around one handle count as one listener.
 * A fresh wrapper can therefore remove an earlier one.
 */
package com.mivaren.connectivity;

public class ConnectivityNativeListener implements ConnectivityListener{

  long handle;

  public ConnectivityNativeListener(long _hdl){

    this.handle = _hdl;

  }

  private native void NativeOnChange(long hdl, ConnectivityInfo ci);

  @Override
  public void OnChange(ConnectivityInfo ci) {
  	
    this.NativeOnChange(this.handle, ci);

  }

  @Override
  public boolean equals(Object o){

    if (this == o){

      return true;

    }

    if (o == null || o.getClass() != this.getClass()){

      return false;

    }

    ConnectivityNativeListener x = (ConnectivityNativeListener) o;

    return this.handle == x.handle;

  }

  @Override
  public int hashCode(){

    return Long.valueOf(this.handle).hashCode();

  }

}
