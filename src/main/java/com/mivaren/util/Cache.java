/*
 * Wraps one private SharedPreferences store so callers can read and write typed values by key.
 * Each write goes through its own editor and is applied asynchronously. Reads return fixed
 * defaults when a key is absent.
 */
package com.mivaren.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Cache
{
    private SharedPreferences prefs;

    public Cache(Context c)
    {
        this.prefs =  c.getSharedPreferences("com.mivaren.util.store", Context.MODE_PRIVATE);
    }

    public void Clear(String key)
    {
        this.prefs.edit().remove(key).apply();
    }

    public void ClearString(String key)
    {
        this.prefs.edit().remove(key).apply();
    }

    public boolean GetBool(String key)
    {
        return this.prefs.getBoolean(key, false);
    }

    public int GetInt(String key)
    {
        // Returns -1 for a missing key, so a stored -1 cannot be told apart from an absent one.
        return this.prefs.getInt(key, -1);
    }

    public long GetLong(String key)
    {
        return this.prefs.getLong(key, -1);
    }

    public String GetString(String key)
    {
        return this.prefs.getString(key, null);
    }

    public void SetBool(String key, boolean val)
    {
       this.prefs.edit().putBoolean(key, val).apply();
    }

    public void SetInt(String key, int val)
    {
        this.prefs.edit().putInt(key, val).apply();
    }

    public void SetLong(String key, long val)
    {
        this.prefs.edit().putLong(key, val).apply();
    }

    public void SetString(String key, String val)
    {
        // A null value removes the key instead of storing null, so GetString then returns null for
        // it.
        if (val == null)
        {
            this.Clear(key);
        }
        else {
            this.prefs.edit().putString(key, val).apply();
        }
    }
}
