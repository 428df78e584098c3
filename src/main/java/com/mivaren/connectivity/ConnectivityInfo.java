/*
 * Mutable snapshot of network state: connected flag, network type, MAC and SSID.
 */
package com.mivaren.connectivity;

public class ConnectivityInfo {

  public boolean connected;
  public int type;
  public String mac;
  public String ssid;
  
}
