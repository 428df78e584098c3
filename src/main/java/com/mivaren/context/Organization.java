/*
 * Organization record held in the inherited jsonObj: one constructor fills the fields and the
 * other hands raw JSON to the base. The getters read the keys back, returning "" or 0 when a key
 * is absent.
 */
package com.mivaren.context;

import org.json.JSONException;

public class Organization extends CkBase
{
	private static final String TAG = "Organization";

	public String ContactEmail()
	{
		return jsonObj.optString("contactEmail");
	}

	public String ContactName()
	{
		return jsonObj.optString("contactName");
	}

	public String ContactPhone()
	{
		return jsonObj.optString("contactPhone");
	}

	public int Id()
	{
		return jsonObj.optInt("id");
	}

	public String Name()
	{
		return jsonObj.optString("name");
	}

	public Organization(int id, String name, String contactName, String contactPhone, String contactEmail)
	{
		try
		{
			jsonObj.put("id", id);
			jsonObj.put("name", name);
			jsonObj.put("contactName", contactName);
			jsonObj.put("contactPhone", contactPhone);
			jsonObj.put("contactEmail", contactEmail);
		}
		catch(JSONException e)
		{
			// A failed put is only logged, so the object may be left holding just some of the
			// fields.
			Diag.d(TAG, "Exception in ctor", e);
		}
	}

	public Organization(String json)
	{
		super(json);
	}
}
