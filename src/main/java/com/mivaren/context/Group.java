/*
 * Read-only view over a JSON object held by CkBase. The string and JSONObject constructors hand
 * the data to the base class, and the public constructor writes seven keys. Getters read with
 * optInt and optString, so a missing key yields 0 or an empty string instead of throwing.
 */
package com.mivaren.context;

import org.json.JSONException;
import org.json.JSONObject;

public class Group extends CkBase {
  private static final String TAG = "Group";

  private Group(String str) {
    super(str);
  }

  Group(JSONObject jsObj) {
    super(jsObj);
  }

  /**
   * A JSONException is logged and swallowed, so the object may hold only the keys written before
   * the failure.
   */
  public Group(int id, int orgId, String name,
               String organization, String contactName, String contactPhone,
               String contactEmail) {
    try {
      jsonObj.put("id", id);
      jsonObj.put("orgId", orgId);
      jsonObj.put("name", name);
      jsonObj.put("organization", organization);
      jsonObj.put("contactName", contactName);
      jsonObj.put("contactPhone", contactPhone);
      jsonObj.put("contactEmail", contactEmail);
    } catch (JSONException e) {
      Diag.d(TAG, "Exception in ctor", e);
    }
  }

  /**
   * Returns 0 when "id" is missing or not numeric.
   */
  public int Id() {
    return jsonObj.optInt("id");
  }

  public int OrgId() {
    return jsonObj.optInt("orgId");
  }

  public String Name() {
    return jsonObj.optString("name");
  }

  public String Organization() {
    return jsonObj.optString("organization");
  }

  public String ContactName() {
    return jsonObj.optString("contactName");
  }

  public String ContactPhone() {
    return jsonObj.optString("contactPhone");
  }

  public String ContactEmail() {
    return jsonObj.optString("contactEmail");
  }
}
