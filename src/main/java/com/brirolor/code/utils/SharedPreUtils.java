/*
 * Reads and writes strings in one private SharedPreferences file, which is looked up on each call
 * through the Application stored in AppGlobal.
 */
package com.brirolor.code.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brirolor.code.app.AppGlobal;

/**
 * String values in the app's one private preferences file.
 */
public class SharedPreUtils {

    private static final String FILE_NAME = "wirelesstalk_prefs";

    private SharedPreUtils() {}

    /**
     * AppGlobal must already hold the Application before any call here; otherwise getApplication
     * returns null.
     */
    private static SharedPreferences prefs() {
        return AppGlobal.getApplication().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setString(String key, String value) {
        // apply writes to disk asynchronously, but a following getString already sees the new
        // value in memory.
        prefs().edit().putString(key, value).apply();
    }

    /** "" when the key is absent. */
    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }
}
