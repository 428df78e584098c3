package com.mivaren.connectivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.mivaren.context.Diag;
import com.mivaren.cpu.CpuManager;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Passes system connectivity broadcasts to listeners, keeping a receiver attached only while at
 * least one listener is registered.
 */
public class ConnectivityMonitor {
  
  private WakefulBroadcastReceiver connectivityReceiver = null;
  private final Context ctx;
  private final ConnectivityManager connMgr;
  private final WifiManager wifiMgr;
  private final IntentFilter connectivityActionFilter = 
      new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
  private static final String LOG_AREA = "JavaConnectivityMonitor";
  private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
  private final HashSet<ConnectivityListener> listeners = new HashSet<>();
  private final CpuManager cpuMgr;

  public ConnectivityMonitor(Context ctx_, CpuManager cpuMgr_) {

    this.ctx = ctx_;
    this.cpuMgr = cpuMgr_;

    this.connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

  }

  /**
   * Informs all the currently registered listeners of a change in connectivity status.
   *
   * @param ci ConnectivityInfo object to pass to each listener.
   */
  private void InformListeners(ConnectivityInfo ci) {

    // The read lock guards taking a copy of the listener set, so listeners may change the set
    // from their callbacks; the CPU lock spans the whole loop.
    rwl.readLock().lock();
    ConnectivityListener[] snapshot = this.listeners.toArray(new ConnectivityListener[0]);
    rwl.readLock().unlock();
    this.cpuMgr.acquireLock("Connectivity update");

    for (ConnectivityListener l: snapshot){

      l.OnChange(ci);

    }

    this.cpuMgr.releaseLock("Connectivity update");

  }

  /**
   * Attach a receiver for connectivity actions that informs the registered listeners.
   */
  private void RegisterWithConnMgr() {

    this.connectivityReceiver =
      new WakefulBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent _i) {

          // Each broadcast triggers a fresh query instead of reading the intent's extras.
          InformListeners(QueryInfo());

        }
    };

    this.ctx.registerReceiver(this.connectivityReceiver, this.connectivityActionFilter);
    
  }

  /**
   * Detach the receiver that delivers connectivity updates to listeners.
   */
  private void UnregisterWithConnMgr() {

    // unregisterReceiver throws for a receiver that is not registered, so a second call must do
    // nothing.
    if (this.connectivityReceiver != null) {

      this.ctx.unregisterReceiver(this.connectivityReceiver);
      this.connectivityReceiver = null;
      
    }
    
  }

  /**
   * Detaches the system receiver but leaves the listener set as it is.
   */
  public void OnDestroy() {

    UnregisterWithConnMgr();

  }

  @SuppressLint("HardwareIds")
  public ConnectivityInfo QueryInfo() {

    // No active network means not connected; type then keeps its default of 0.
    NetworkInfo active = this.connMgr.getActiveNetworkInfo();
    
    ConnectivityInfo ret = new ConnectivityInfo();

    if (active != null) {

      ret.type = active.getType();
      ret.connected = active.isConnected();

      if (active.getType() == ConnectivityManager.TYPE_WIFI && active.isConnected()) {

        WifiInfo wi = this.wifiMgr.getConnectionInfo();
        ret.ssid = wi.getSSID();
        ret.mac = wi.getMacAddress();

      }

    } else {
      
      ret.connected = false;
      
    }

    return ret;

  }

  /**
   * Register a connectivity listener.
   *
   * @param listener ConnectivityListener to register.
   */
  public void RegisterListener(ConnectivityListener listener){

    this.rwl.writeLock().lock();

    // Only the first successful add attaches the receiver; adding a listener already in the set
    // changes nothing.
    if (this.listeners.add(listener) && this.listeners.size() == 1){

      Diag.d(LOG_AREA, "Registering with connection manager.");

      this.RegisterWithConnMgr();

    }

    this.rwl.writeLock().unlock();

  }

  /**
   * Unregister all connectivity listeners.
   */
  public void UnregisterAllListeners(){

    this.rwl.writeLock().lock();

    // An empty set has no receiver attached, so there is nothing to detach.
    if (this.listeners.size() > 0){

      this.listeners.clear();
      this.UnregisterWithConnMgr();

    }

    this.rwl.writeLock().unlock();

  }

  /**
   * Unregister a connectivity listener.
   *
   * @param listener ConnectivityListener to unregister.
   */
  public void UnregisterListener(ConnectivityListener listener){

    this.rwl.writeLock().lock();

    // The receiver is detached only when the last listener leaves; removing an unknown listener
    // does nothing.
    if (this.listeners.remove(listener) && this.listeners.size() == 0){

      this.UnregisterWithConnMgr();

    }

    this.rwl.writeLock().unlock();

  }

}
