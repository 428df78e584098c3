/*
 * Adapts a LocationListener to the SharedPtrWrpr base type, and all three callbacks forward their
 * arguments unchanged to the listener given to the constructor.
 */
package com.mivaren.context;

import com.mivaren.SharedPtrWrpr;

public class LocationListenerWrpr extends SharedPtrWrpr implements LocationListener
{
	public LocationListenerWrpr(com.mivaren.context.LocationListener lstnr)  { this.lstnr = lstnr; }

	public void OnLocationUpdated(Location loc)  {lstnr.OnLocationUpdated(loc); }
	public void RegisterFailed(int reason) { lstnr.RegisterFailed(reason); }
	public void RegisterSucceeded() { lstnr.RegisterSucceeded(); }

	private final LocationListener lstnr;
}
