package com.beldario.cityguides.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.beldario.cityguides.MyApplication;

import java.util.Collections;
import java.util.Set;

/**
 * Util for getting/writing preferences.
 */
public final class PrefsIoUtil {

    /**
     * Get string.
     * Key is declared as StringRes.
     *
     * @param key          Key.
     * @param defaultValue Default value.
     * @return String value by key or default value.
     */
    @Nullable
    public static String getString(@StringRes int key, @Nullable String defaultValue) {
        // Each int-key overload resolves a string resource to the real key. Changing that
        // resource's text changes the key, and values stored under the old text are no longer
        // found.
        return getString(getKey(key), defaultValue);
    }

    /**
     * Write string.
     * Key is declared as StringRes.
     *
     * @param key   Key.
     * @param value Value to write.
     */
    public static void setString(@StringRes int key, @Nullable String value) {
        setString(getKey(key), value);
    }

    /**
     * Get string set.
     * Key is declared as StringRes.
     *
     * @param key          Key.
     * @param defaultValue Default value.
     * @return String set.
     */
    @Nullable
    public static Set<String> getStringSet(@StringRes int key, @Nullable Set<String> defaultValue) {
        return getStringSet(getKey(key), defaultValue);
    }

    /**
     * Set string set.
     * Key is declared as StringRes.
     *
     * @param key    Key.
     * @param values Values to write.
     */
    public static void setStringSet(@StringRes int key, @Nullable Set<String> values) {
        setStringSet(getKey(key), values);
    }

    /**
     * Get long.
     * Key is declared as StringRes.
     *
     * @param key          Key.
     * @param defaultValue Default value.
     * @return Long value by key or default value.
     */
    public static long getLong(@StringRes int key, long defaultValue) {
        return getLong(getKey(key), defaultValue);
    }

    /**
     * Write long.
     * Key is declared as StringRes.
     *
     * @param key   Key.
     * @param value Value to write.
     */
    public static void setLong(@StringRes int key, long value) {
        setLong(getKey(key), value);
    }

    /**
     * Get int.
     * Key is declared as StringRes.
     *
     * @param key          Key.
     * @param defaultValue Default value.
     * @return Integer value by key or default value.
     */
    public static int getInt(@StringRes int key, int defaultValue) {
        return getInt(getKey(key), defaultValue);
    }

    /**
     * Write int.
     * Key is declared as StringRes.
     *
     * @param key   Key.
     * @param value Value to write.
     */
    public static void setInt(@StringRes int key, int value) {
        setInt(getKey(key), value);
    }

    /**
     * Get boolean.
     * Key is declared as StringRes.
     *
     * @param key          Key.
     * @param defaultValue Default value.
     * @return Boolean value by key or default value.
     */
    public static boolean getBoolean(@StringRes int key, boolean defaultValue) {
        return getBoolean(getKey(key), defaultValue);
    }

    /**
     * Write boolean.
     * Key is declared as StringRes.
     *
     * @param key   Key.
     * @param value Value to write.
     */
    public static void setBoolean(@StringRes int key, boolean value) {
        setBoolean(getKey(key), value);
    }

    /**
     * All String-key accessors use the application's default SharedPreferences. Reading a key with
     * a different type than it was stored with throws ClassCastException.
     */
    @Nullable
    public static String getString(String key, @Nullable String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void setString(String key, @Nullable String value) {
        // apply() updates memory at once and writes to disk in the background. Passing null
        // removes the key.
        edit().putString(key, value).apply();
    }

    @Nullable
    public static Set<String> getStringSet(String key, @Nullable Set<String> defaultValue) {
        final Set<String> stringSet = getPreferences().getStringSet(key, defaultValue);
        // The wrapper stops callers from altering the set instance SharedPreferences holds. A null
        // default stays null.
        return stringSet == null ? null : Collections.unmodifiableSet(stringSet);
    }

    public static void setStringSet(String key, @Nullable Set<String> values) {
        // A null set removes the key.
        edit().putStringSet(key, values).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static void setLong(String key, long value) {
        edit().putLong(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }

    /**
     * Remove preference.
     * Key is declared as StringRes.
     *
     * @param key Key.
     */
    public static void remove(@StringRes int key) {
        remove(getKey(key));
    }

    public static void remove(String key) {
        edit().remove(key).apply();
    }

    /**
     * Determine whether the shared preferences contain a preference.
     * Key is declared as StringRes.
     *
     * @param key Key.
     * @return Flag.
     */
    public static boolean contains(@StringRes int key) {
        return contains(getKey(key));
    }

    public static boolean contains(String key) {
        return getPreferences().contains(key);
    }

    @NonNull
    private static SharedPreferences.Editor edit() {
        // A fresh editor per call, so each setter is its own separate apply.
        return getPreferences().edit();
    }

    @NonNull
    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    /**
     * Get key from resource string.
     *
     * @param key  Key.
     * @param args Format arguments.
     * @return Formatted key from resource string.
     */
    @NonNull
    public static String getKey(@StringRes int key, Object... args) {
        // args fill format specifiers in the resource. For example, a resource "zim_%1$s" with arg
        // "abc" gives "zim_abc".
        return getResources().getString(key, args);
    }

    @NonNull
    private static Resources getResources() {
        return getContext().getResources();
    }

    @NonNull
    private static Context getContext() {
        // Every read and write depends on MyApplication.getInstance() returning a context.
        return MyApplication.getInstance();
    }

    /**
     * Only static methods; not meant to be instantiated.
     */
    private PrefsIoUtil() {
    }
}
