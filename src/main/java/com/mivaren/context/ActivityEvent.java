/*
 * Pairs one Activity with an integer code for what happened to it: start, stop, update, removal or
 * finalization. Equality and hash combine that code with the activity's own equals and hashCode.
 * The activity must therefore be non-null for equals, hashCode and toString.
 */
package com.mivaren.context;

/**
 * An event that occurs to an activity. Includes starts,
 *    stops, updates to maps, or states, or removal.
 */
public class ActivityEvent {

  /**
   * Codes are positional from 0; TypeStr returns an empty string for any other value.
   */
  public static final int ACTIVITY_STARTED = 0;
  public static final int ACTIVITY_STOPPED = 1;
  public static final int ACTIVITY_UPDATED = 2;
  public static final int ACTIVITY_REMOVED = 3;
  public static final int ACTIVITY_FINALIZED = 4;
  private Activity activity;
  private int type;

  public ActivityEvent(int _type, Activity _d){

    this.type = _type;
    this.activity = _d;

  }

  public Activity Activity(){

    return this.activity;

  }

  /**
   * @return Return the type of event that occurred to the activity.
   */
  public int Type(){

    return this.type;

  }

  public String TypeStr(){

    switch (this.type){

      case ACTIVITY_STARTED:
        return "ACTIVITY_STARTED";

      case ACTIVITY_STOPPED:
        return "ACTIVITY_STOPPED";

      case ACTIVITY_UPDATED:
        return "ACTIVITY_UPDATED";

      case ACTIVITY_REMOVED:
        return "ACTIVITY_REMOVED";

      case ACTIVITY_FINALIZED:
        return "ACTIVITY_FINALIZED";

      default:
        return "";

    }
  }

  public boolean equals(Object o){

    if (this == o)
      return true;

    if (!(o instanceof ActivityEvent))
      return false;

    ActivityEvent e = (ActivityEvent) o;

    if (this.type != e.type){

      return false;

    }

    return this.activity.equals(e.activity);

  }

  public int hashCode(){

    // Matches equals: equal type and equal activity always give the same hash.
    return 31*this.type + this.activity.hashCode();

  }

  public String toString(){

    return "ActivityEvent{activity=" + this.activity.toString() + ", type=" + this.TypeStr() + "}";

  }

}
