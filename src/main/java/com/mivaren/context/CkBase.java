package com.mivaren.context;

import com.mivaren.util.TZ;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for objects backed by a json object that is exchanged with the native layer.
 */
abstract class CkBase {
    private static final String TAG = "CkBase";

    /** The json object maintained by this base class */
    protected JSONObject jsonObj;

    /** Builds an empty base object */
    protected CkBase() {
        jsonObj = new JSONObject();
    }

    /**
     * Builds a base object using the passed in json string
     * @param jsonStr The json string to start with
     */
    protected CkBase(String jsonStr) {
        try {
            jsonObj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            Diag.w(TAG, "Failed to create vehicle", e);
            jsonObj = new JSONObject();
        }
    }

    /**
     * Builds a base object using the passed in json object
     * @param jObj The json object to use as the data store
     */
    protected CkBase(JSONObject jObj) {
        jsonObj = jObj;
    }

    /**
     * Used for fetching arrays of objects that exist in the json from the jni layer but have their own fields.
     * @param field The field to try to fetch an array from
     * @param cls The class to create this class from. Must have a constructor that takes a json object
     * @param <T> The type of the data we are returning.  It MUST have a visible constructor that takes a JSONObject
     * @return A hopefully filled array, or an empty array if the field is missing or is not an array.
     */
    protected <T extends CkBase> ArrayList<T> GetObjectArray(String field, Class<T> cls) {
        // Any failure below ends the whole fetch and returns what was built so far. A missing or
        // non-array field gives an empty list, and a bad element at index 3 returns only the three
        // elements before it.
        ArrayList<T> ret = new ArrayList<>();
        try {
            JSONArray arr = jsonObj.getJSONArray(field);
            int len = arr.length();

            // This lists only the public constructors, just for logging. The lookup below uses
            // getDeclaredConstructor, which also finds non-public constructors declared on cls
            // itself.
            Diag.d(TAG, "Available constructors for class " + cls.getName());
            Constructor<?>[] constructors = cls.getConstructors();
            for (Constructor<?> constructor : constructors) {
                Diag.d(TAG, constructor.toString());
            }

            // get the constructor for this class.  There should be one consisting of only a JSONObject
            Constructor<T> ctor = cls.getDeclaredConstructor(JSONObject.class);

            for (int i = 0; i < len; ++i) {
                JSONObject o = arr.getJSONObject(i);
                T tmp = ctor.newInstance(o);
                ret.add(tmp);
            }
        }
        catch (JSONException e) {
            Diag.w(TAG, "Failed to find field " + field, e);
        }
        catch (NoSuchMethodException e) {
            Diag.w(TAG, "Failed to find ctor class " + cls, e);
        }
        catch (IllegalAccessException e) {
            Diag.w(TAG, "Failed to construct object", e);
        }
        catch (InstantiationException e) {
            Diag.w(TAG, "Failed to instantiate", e);
        }
        catch (InvocationTargetException e) {
            Diag.w(TAG, "Failed to invoke constructor", e);
        }

        return ret;
    }

    /**
     * Used for fetching timezones that exist in the json
     * @param field The field to try to fetch an timezone from
     * @return A timezone object, or the device default if one did not load from the json object
     */
    protected TimeZone GetTimezone(String field) {
        TimeZone timeZone;
        try {
            // getString throws JSONException for a missing key, which selects the device default
            // below.
            String tmp = jsonObj.getString(field);
            timeZone = TZ.FromSvrFmt(tmp);
        }
        catch(JSONException e) {
            // not set, just set it to the default
            TimeZone dtTimeZone = TimeZone.getDefault();
            // The fallback keeps only the raw offset, so daylight saving is dropped. A default
            // zone at UTC-5 becomes a fixed -18000000 ms offset all year.
            timeZone = new SimpleTimeZone(dtTimeZone.getRawOffset(), dtTimeZone.getID());
        }

        return timeZone;
    }

    /**
     * Used for fetching uuids from the json object.  Throws if the field is missing or not a valid uuid
     * @param field The field to try to fetch a uuid from
     * @return The uuid from the json object
     */
    protected UUID GetUuid(String field) {
        UUID uuid;
        String tmp = jsonObj.optString(field, "");
        // UUID.fromString throws IllegalArgumentException for text that is not a uuid. It is not
        // caught here, so callers must expect it.
        uuid = UUID.fromString(tmp);
        return uuid;
    }

    /**
     * Sets a timezone into the json object
     * @param key The json key to store it under
     * @param val The timezone to set
     */
    protected void SetTimezone(String key, TimeZone val) {
        try {
            String tmp = TZ.ToSvrFmt(val);
            Diag.d(TAG, "Setting tz to " + tmp);
            jsonObj.put(key, tmp);

        }
        catch(JSONException e) {
            Diag.w(TAG, "Failed to set timezone for " + key, e);
        }
    }

    /**
     * Sets a uuid into the json object
     * @param key The json key to store it under
     * @param val The uuid to set
     */
    protected void SetUuid(String key, UUID val) {
        try {
            // val must not be null, because the NullPointerException from toString is not caught.
            jsonObj.put(key, val.toString());
        } catch (JSONException e) {
            Diag.w(TAG, "Failed to set uuid for " + key, e);
        }
    }

    JSONObject ToJson() {
        // This returns the live store, not a copy, so changes made through the result change this
        // object.
        return jsonObj;
    }
    String ToJsonStr() {
        return ToJson().toString();
    }
}
