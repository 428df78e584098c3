/*
 * Read-only ranking record over the inherited JSON; the group id, rank and driver count each read
 * as 0 when missing.
 */
package com.mivaren.context;

import org.json.JSONObject;

public class Rank extends CkBase
{
	private Rank(String json)
	{
		super(json);
	}

	/*package*/ Rank(JSONObject json)
	{
		super(json);
	}

	public int GroupId()
	{
		return jsonObj.optInt("groupId", 0);
	}

	public int RankPosition()
	{
		return jsonObj.optInt("rank", 0);
	}

	public int TotalDrivers()
	{
		return jsonObj.optInt("totalDrivers", 0);
	}
}
