/*
 * Read-only statistics record over JSON holding distance-weighted weekly sums. The double getters
 * return 0.0 for a missing key, while GroupId returns -1, which keeps an absent group apart from
 * group 0.
 */
package com.mivaren.context;

import org.json.JSONObject;

public class Stat extends CkBase
{
	private Stat(String json) { super(json); }

	/**
	 * Package-visible constructor that takes an already parsed JSONObject; the String constructor
	 * is private.
	 */
	Stat(JSONObject json)
	{
		super(json);
	}

	public double AlertSumWeightedByTripDistanceMetersWeeklySum()
	{
		return jsonObj.optDouble("alertSumWeightedByTripDistanceMetersWeeklySum", 0.0);
	}

	public double CoolSumWeightedByTripDistanceMetersWeeklySum()
	{
		return jsonObj.optDouble("coolSumWeightedByTripDistanceMetersWeeklySum", 0.0);
	}

	public int GroupId()
	{
		return jsonObj.optInt("groupId", -1);
	}

	public double TotalSumWeightedByTripDistanceMetersWeeklySum()
	{
		return jsonObj.optDouble("totalSumWeightedByTripDistanceMetersWeeklySum", 0.0);
	}

	public double TripDistanceMetersSumSum()
	{
		return jsonObj.optDouble("tripDistanceMetersSumSum", 0.0);
	}

	public double TripDistanceMetersWeeklySumSum()
	{
		return jsonObj.optDouble("tripDistanceMetersWeeklySumSum", 0.0);
	}
}
