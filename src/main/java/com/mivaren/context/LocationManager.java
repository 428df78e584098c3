package com.mivaren.context;

import java.util.ArrayList;
import java.util.List;

public class LocationManager
{
	/**
	 * The constants are reasons passed to Failed; NONE is 0.
	 */
	interface LocationQueryResultHandler
	{
		int NONE = 0;
		int ENGINE_NOT_STARTED = 1;
		int UNKOWN_ERROR = 2;
		int BAD_REQUEST = 3;
		int NETWORK_ERROR = 4;

		void Results(List<Location> alerts);
		void Failed(int reason);
	};

	private static final String TAG = "LocationManager";

	/**
	 * Register a listener for location updates.
	 *  @param listener Where updates from this class are passed to.
	 *
	 * */
	public static void RegisterLocationListener(LocationListener listener)
	{
		// Rejected here, before reaching EngineManager, so a null listener is never registered.
		if (listener == null)
			throw new IllegalArgumentException("Listener is null");

		EngineManager.RegisterLocationListener(listener);
	}

	/**
	 * Stop being notified of location updates.
	 *
	 * @param listener The object that should be removed from callback list.
	 */
	public static void UnregisterLocationListener(LocationListener listener)
	{
		// Same null rule as registration, checked before EngineManager is called.
		if (listener == null)
			throw new IllegalArgumentException("Listener is null");

		EngineManager.UnregisterLocationListener(listener);
	}

	/**
	 * Query for locations within the requested bounds.
	 *
	 * @param beginMsec Beginning time range for locations.  Milliseconds since epoch.
	 * @param endMsec Ending time range for locations. Milliseconds since epoch.
	 * @param resultLimit Limit on the number of results returned
	 * @param handler Asynchronous callback for query results.
	 */
	public static void QueryLocations(long beginMsec,
			long endMsec,
			int resultLimit,
			final QueryHandler<ArrayList<Location>> handler)
	{
		// Only the handler is checked. The time bounds and resultLimit pass through unvalidated.
		if (handler == null)
			throw new IllegalArgumentException("Handler is null");

		EngineManager.QueryLocations(beginMsec, endMsec, resultLimit, handler);
	}
}
