/*
 * Callback that receives a ConnectivityInfo snapshot on each connectivity notification.
 */
package com.mivaren.connectivity;

public interface ConnectivityListener {

  void OnChange(ConnectivityInfo ci);
  
}
