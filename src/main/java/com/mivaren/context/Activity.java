/*
 * Record of one tracked activity: id, type, progress state, analysis state, start and end times
 * with their time zones, and a list of map points. It is built either from JSON text or directly
 * from values. On the JSON path, missing or unknown state strings fall back to ANALYZED and
 * SUCCEEDED, and the type is always TRANSPORTATION. ToJson writes back id, times, zones and points
 * only. The Str methods turn the integer codes into names, and equals and hashCode cover every
 * field.
 */
package com.mivaren.context;

import com.mivaren.util.TZ;

import java.util.ArrayList;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Info about an activity.
 */
public class Activity extends CkBase {

  /**
   * Analysis-state codes; unrecognised strings from JSON map to ANALYSIS_SUCCEEDED.
   */
  public static final int ANALYSIS_PENDING = 0;
  public static final int ANALYSIS_SUCCEEDED = 1;
  public static final int ANALYSIS_FAILED = 2;

  /**
   * Progress-state codes; ANALYZED has the same value 2 as ANALYSIS_FAILED, so the two kinds of
   * code can't be told apart by value alone.
   */
  public static final int IN_PROGRESS = 0;

  public static final int COMPLETE = 1;
  public static final int ANALYZED = 2;

  /**
   * Type codes; TELEMATICS has package access, and TypeStr has no name for it, so it returns an
   * empty string.
   */
  public static final int OTHER = 0;
  public static final int TRANSPORTATION = 1;
  public static final int WALKING = 2;
  public static final int STILL = 3;
  public static final int HI_SPEED = 4;
  static final int TELEMATICS = 5;

  protected final UUID id;
  protected final int type;
  protected final int state;
  protected final int analysisState;
  protected final long startTime;
  protected final long endTime;
  protected final SimpleTimeZone startTZ;
  protected final SimpleTimeZone endTZ;
  /**
   * The value constructor keeps the caller's list and Locations returns it as is, so changes to
   * that list show up in this object.
   */
  protected final ArrayList<Point> locations;

  private static final String TAG = "Activity";
  
  /**
   * A missing or malformed id makes UUID.fromString throw IllegalArgumentException rather than
   * JSONException; missing times default to 0.
   */
  Activity(String s) throws JSONException {

    JSONObject obj = new JSONObject(s);

    Diag.d(TAG,
        "Start tz: '" + obj.optString("startTimeZone", "")
            + "', EndTz: '" + obj.optString("endTimeZone", "") + "'");

    this.id = UUID.fromString(obj.optString("id", ""));
    this.startTime = obj.optLong("startTime", 0);
    this.endTime = obj.optLong("endTime", 0);

    this.startTZ = TZ.ParseTz(obj.optString("startTimeZone", ""));
    this.endTZ = TZ.ParseTz(obj.optString("endTimeZone", ""));

    this.locations = new ArrayList<>();

    // isNull is true both for an absent key and for a JSON null, so either case leaves locations
    // empty rather than null.
    if (!obj.isNull("mapPoints")) {

      JSONArray locs = obj.getJSONArray("mapPoints");

      for (int i = 0; i < locs.length(); ++i) {

        // Each point is a [lat, lng] array, e.g. [[51.5, -0.1]] yields one Point(51.5, -0.1); a
        // shorter or non-numeric entry throws JSONException out of the constructor.
        JSONArray l = locs.getJSONArray(i);

        double lat = l.getDouble(0);
        double lng = l.getDouble(1);

        this.locations.add(new Point(lat, lng));

      }
      
    }

    this.type = TRANSPORTATION;
    this.state = strToState(obj.optString("state", "ANALYZED"));
    this.analysisState = strToAnalysisState(obj.optString("analysisState", "SUCCEEDED"));

  }

  private int strToAnalysisState(String s){

    // Matching ignores case through toUpperCase, so "failed" gives ANALYSIS_FAILED, while
    // "unknown" falls through to ANALYSIS_SUCCEEDED.
    switch (s.toUpperCase()){

      case "PENDING":
        return ANALYSIS_PENDING;

      case "SUCCEEDED":
        return ANALYSIS_SUCCEEDED;

      case "FAILED":
        return ANALYSIS_FAILED;

      default:
        return ANALYSIS_SUCCEEDED;

    }

  }

  private int strToState(String s){

    // Expects "INPROGRESS" with no underscore; "IN_PROGRESS" does not match and becomes ANALYZED
    // like any unknown value.
    switch (s.toUpperCase()){

      case "INPROGRESS":
        return IN_PROGRESS;

      case "COMPLETE":
        return COMPLETE;

      case "ANALYZED":
        return ANALYZED;

      default:
        return ANALYZED;

    }

  }

  public int AnalysisState(){

    return this.analysisState;

  }

  public String AnalysisStateStr(){

    switch (this.analysisState){

      case ANALYSIS_PENDING:
        return "ANALYSIS_PENDING";

      case ANALYSIS_SUCCEEDED:
        return "ANALYSIS_SUCCEEDED";

      case ANALYSIS_FAILED:
        return "ANALYSIS_FAILED";

      default:
        return "";

    }

  }

  /**
   * Stores values unchecked. id and both zones must be non-null because hashCode dereferences all
   * three and equals and ToJson dereference id, and ToJson also iterates locations.
   */
  public Activity(
      UUID _id,
      int _type,
      int _state,
      int _analysisState,
      long startTime,
      long endTime,
      SimpleTimeZone startTimeZone,
      SimpleTimeZone endTimeZone,
      ArrayList<Point> locations) {

    this.id = _id;
    this.type = _type;
    this.state = _state;
    this.analysisState = _analysisState;

    this.startTime = startTime;
    this.endTime = endTime;

    this.startTZ = startTimeZone;
    this.endTZ = endTimeZone;

    this.locations = locations;

  }

  public long EndTime(){

    return this.endTime;

  }

  public TimeZone EndTimeZone(){

    return this.endTZ;

  }

  public UUID Id() {

    return id;

  }

  public ArrayList<Point> Locations() {

    return locations;

  }

  public long StartTime(){

    return this.startTime;

  }

  public TimeZone StartTimeZone(){

    return this.startTZ;

  }

  public int State(){

    return this.state;

  }

  public String StateStr(){

    switch (this.state){

      case IN_PROGRESS:
        return "IN_PROGRESS";

      case COMPLETE:
        return "COMPLETE";

      case ANALYZED:
        return "ANALYZED";

      default:
        return "";

    }

  }

  @Override
  JSONObject ToJson() {

    // Omits type and both states, so parsing the result back yields TRANSPORTATION, ANALYZED and
    // ANALYSIS_SUCCEEDED whatever this object held.
    JSONObject obj = new JSONObject();

    try {

      obj.put("id", this.id.toString());
      obj.put("startTime", this.startTime);
      obj.put("endTime", this.endTime);

      obj.put("startTimeZone", TZ.TzToStr(this.startTZ));
      obj.put("endTimeZone", TZ.TzToStr(this.endTZ));

      JSONArray mapPts = new JSONArray();

      for (Point p : this.locations) {

        // Same [lat, lng] shape the JSON constructor reads.
        JSONArray ll = new JSONArray();
        ll.put(p.Latitude());
        ll.put(p.Longitude());
        mapPts.put(ll);

      }

      obj.put("mapPoints", mapPts);

    } catch (JSONException e) {

      Diag.w(TAG, "Failed to convert drive to json " + e);

    }

    return obj;

  }

  public int Type(){

    return this.type;

  }

  public String TypeStr(){

    switch (this.type){

      case OTHER:
        return "OTHER";

      case TRANSPORTATION:
        return "TRANSPORTATION";

      case WALKING:
        return "WALKING";

      case STILL:
        return "STILL";

      case HI_SPEED:
        return "HI_SPEED";

      default:
        return "";

    }

  }

  /**
   * Equal when type, both states, both times, both time zones, id and the point list match.
   */
  public boolean equals(Object o){

    if (this == o)
      return true;

    if (!(o instanceof Activity))
      return false;

    Activity d = (Activity) o;

    if (this.type != d.type){

      return false;

    }

    if (this.state != d.state){

      return false;

    }

    if (this.analysisState != d.analysisState){

      return false;

    }

    if (this.startTime != d.startTime){

      return false;

    }

    if (this.endTime != d.endTime){

      return false;

    }

    if (!this.id.equals(d.id)){

      return false;

    }

    if (this.startTZ != null ? !this.startTZ.equals(d.startTZ) : d.startTZ != null){

      return false;

    }

    if (this.endTZ != null ? !this.endTZ.equals(d.endTZ) : d.endTZ != null){

      return false;

    }

    if (this.locations != null ? !this.locations.equals(d.locations) : d.locations != null){

      return false;

    }

    return true;

  }

  public int hashCode() {

    // Each long time folds its high half into its low half with XOR; e.g. startTime 0x100000001
    // contributes 0x100000000, which the int cast turns into 0.
    int result = this.id.hashCode();
    result = 31 * result + this.type;
    result = 31 * result + this.state;
    result = 31 * result + this.analysisState;
    result = 31 * result + (int)(this.startTime ^ (this.startTime >>> 32));
    result = 31 * result + (int)(this.endTime ^ (this.endTime >>> 32));
    result = 31 * result + this.startTZ.hashCode();
    result = 31 * result + this.endTZ.hashCode();
    result = 31 * result + (this.locations != null ? this.locations.hashCode() : 0);

    return result;

  }

  public String toString(){

    return
        "Activity{" + "id=" + this.id + ", type=" + this.type + ", state=" + this.StateStr()
            + ", analysisState=" + this.AnalysisStateStr() + ", startTime=" + this.startTime
            + ", endTime="
            + this.endTime + ", startTZ=" + this.startTZ + ", endTZ=" + this.endTZ
            + ", locations=" + this.locations + "}";

  }


}
