package com.mivaren.context;

public interface LocationListener
{
	/**
	 * Integer result codes shared by implementations of this listener.
	 */
	int NONE = 0;
	int ENGINE_NOT_STARTED = 1;

	/**
	 * Callback when success in registering with the mivaren engine.
	 */
	void RegisterSucceeded();

	/**
	 * Callback when registering with the mivaren engine fails.
	 *
	 * @param returnCode Reason for failure.
	 */
	void RegisterFailed(int returnCode);

	/***
	 * Callback when the mivaren engine has a new location update to give.
	 *
	 * @param loc Location info for this cycle.
	 */
	void OnLocationUpdated(Location loc);
}
