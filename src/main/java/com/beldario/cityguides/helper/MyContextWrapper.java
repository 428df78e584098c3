/*
 * wrap copies the context's configuration and sets the given language's locale on it. It also
 * makes that locale the process default, then returns a wrapper around the context created from
 * the copy.
 */
package com.beldario.cityguides.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Locale;

/**
 * Wraps an activity's base context so that its resources use the language the user chose.
 */
public class MyContextWrapper extends ContextWrapper {

    private static final String TAG = "MyContextWrapper";

    public MyContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String language) {
        Log.d(TAG, "wrap " + language);
        Locale locale = new Locale(language);
        // This changes the default locale for the whole process, not only for the wrapped context.
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return new MyContextWrapper(context.createConfigurationContext(config));
    }
}
