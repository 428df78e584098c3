/*
 * Region with a string label and id kept in the inherited jsonObj; the getters return "" for
 * missing keys, and a failed put in the constructor is only logged.
 */
package com.mivaren.context;

import org.json.JSONException;

public class Region extends CkBase
{
	private static final String TAG = "Region";

	private Region(String json) { super(json); }

	public Region(String label, String id)
	{
		try
		{
			jsonObj.put("label", label);
			jsonObj.put("id", id);
		}
		catch(JSONException e)
		{
			Diag.d(TAG, "Exception in ctor", e);
		}
	}

	public String Id()
	{
		return jsonObj.optString("id");
	}

	public String Label()
	{
		return jsonObj.optString("label");
	}
}
