/*
 * Read-only schedule override built from JSON, exposing its id, event type, time and organization
 * id.
 */
package com.mivaren.context;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleOverride extends CkBase
{
	private static final String TAG = "ScheduleOverride";

	private ScheduleOverride(String json)
	{
		super(json);
	}

	public UUID Id()
	{
		return GetUuid("id");
	}

	public int OrgId()
	{
		int orgId = 0;
		try
		{
			// Only the first element of "orgs" is read; a missing or empty array, or a missing
			// orgId, is logged and gives 0.
			JSONArray jsonArr = jsonObj.getJSONArray("orgs");
			JSONObject json = jsonArr.getJSONObject(0);
			orgId = json.getInt("orgId");
		}
		catch(JSONException e)
		{
			Diag.w(TAG, "Excpetion reading override org id");
		}
		return orgId;
	}

	public long Time()
	{
		return jsonObj.optLong("time", 0);
	}

	public String Type()
	{
		return jsonObj.optString("eventTypeId", "");
	}
}
