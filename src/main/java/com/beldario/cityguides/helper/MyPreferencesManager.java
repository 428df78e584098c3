/*
 * Reads and writes single values in the context's default shared preferences. One editor, made in
 * the constructor, is reused by every save, and each save commits it synchronously before
 * returning. Missing keys read as "", 0 or false, and string sets read as null. String sets are
 * handled only on API 11 and later.
 */
package com.beldario.cityguides.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Set;

public class MyPreferencesManager {
    Context context;
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    public MyPreferencesManager(Context context) {
        this.context = context;
        settings = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Made once and kept for the object's lifetime; each save puts its value into this shared
        // editor and commits it.
        editor = settings.edit();
    }

    public void saveStringSet(String key, Set<String> stringSet) {
        // Below API 11 the set is silently not stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            editor.putStringSet(key, stringSet);
            editor.commit();
        }
    }

    public Set<String> loadStringSet(String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Null when the key is absent, and also on API levels below 11.
            return settings.getStringSet(key, null);
        }
        return null;
    }

    public void saveStringPreferences(String key, String text) {

        editor.putString(key, text);
        editor.commit();
    }

    public String loadStringPreferences(String key) {
        String text = settings.getString(key, "");
        return text;
    }

    public void saveIntPreferences(String key, int text) {

        editor.putInt(key, text);
        editor.commit();
    }

    public long loadLongPreferences(String key) {
        long text = settings.getLong(key, 0);
        return text;
    }

    public void saveLongPreferences(String key, long text) {

        editor.putLong(key, text);
        editor.commit();
    }

    /**
     * The key must hold an int or be absent; reading a key written by saveLongPreferences throws
     * ClassCastException.
     */
    public int loadIntPreferences(String key) {
        int text = settings.getInt(key, 0);
        return text;
    }

    public void saveFloatPreferences(String key, float text) {

        editor.putFloat(key, text);
        editor.commit();
    }

    public float loadFloatPreferences(String key) {
        float text = settings.getFloat(key, 0);
        return text;
    }

    public void saveBooleanPreferences(String key, boolean b) {

        editor.putBoolean(key, b);
        editor.commit();
    }

    public boolean loadBooleanPreferences(String key) {
        boolean text = settings.getBoolean(key, false);
        return text;
    }

}
