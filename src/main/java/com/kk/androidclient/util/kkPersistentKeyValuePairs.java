package com.kk.androidclient.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The app's own persistent key-value store, kept in the SharedPreferences of the application
 * context. get returns null for a missing key and getInt returns 0.
 */
public class kkPersistentKeyValuePairs {
    private static final String TAG = kkPersistentKeyValuePairs.class.getSimpleName();

    private static final String PREFS_NAME = "kk_persistent_key_value_pairs";

    /**
     * Made at class load, but getInstance hands it out only once the application context is known.
     */
    private static final kkPersistentKeyValuePairs sSoleInstance = new kkPersistentKeyValuePairs();

    /**
     * Returns null while the application context is not yet known.
     */
    public static kkPersistentKeyValuePairs getInstance() {
        if (KkApp.getContext() == null) {
            Log.e(TAG, "getInstance - null context");
            return null;
        }
        return sSoleInstance;
    }

    // The preferences of the application that runs now, looked up on each use.
    private static SharedPreferences prefs() {
        // Needs a non-null context; callers only get here through the instance getInstance
        // returned.
        return KkApp.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return prefs().getString(key, null);
    }

    public void put(String key, String value) {
        // apply writes to disk in the background; a get right after already sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        // A missing key and a stored 0 both read as 0.
        return prefs().getInt(key, 0);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
