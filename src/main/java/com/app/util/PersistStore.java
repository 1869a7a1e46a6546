package com.app.util;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

/**
 * The static block creates the single instance. All values live in one preferences file opened
 * with MODE_PRIVATE.
 */
public final class PersistStore
{
    private static String PREFS_NAME = "persistsharedpreferences";
    private static String defaultValue = "";
    public static PersistStore instance;

    // A missing or empty stored value reads as null.
    public final String readPref(Context context, String key)
    {
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String value = prefs.getString(key, defaultValue);
        return Intrinsics.areEqual(value, defaultValue) ? null : value;
    }

    public final void writePref(Context context, String key, String value)
    {
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit blocks until the write to disk finishes.
        editor.commit();
    }

    private PersistStore()
    {
        instance = this;
    }

    static
    {
        new PersistStore();
    }
}
