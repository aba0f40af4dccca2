/*
 * Every getter and setter opens the same private preferences file through FlashlightApplication's
 * context, so they work anywhere once that context exists. Writes use apply, which returns at once
 * and saves to disk in the background.
 */
package com.brinedor.flashlight.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinedor.flashlight.FlashlightApplication;

/**
 * The app's settings, read and written through the application context so callers need none.
 */
public class PrefUtils {
    private static final String PREFS_NAME = "flashlight_prefs";

    private static SharedPreferences prefs() {
        // getSharedPreferences returns a cached instance for the same name, so calling it on every
        // access does not reread the file.
        return FlashlightApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}
