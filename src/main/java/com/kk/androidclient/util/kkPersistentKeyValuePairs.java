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

    private static volatile kkPersistentKeyValuePairs sSoleInstance;

    private final SharedPreferences mPrefs;

    private kkPersistentKeyValuePairs(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null while the application context is not yet known.
     */
    public static kkPersistentKeyValuePairs getInstance() {
        if (sSoleInstance == null) {
            synchronized (kkPersistentKeyValuePairs.class) {
                if (sSoleInstance == null) {
                    Context context = KkApp.getContext();
                    if (context == null) {
                        Log.e(TAG, "getInstance - null context");
                        return null;
                    }
                    sSoleInstance = new kkPersistentKeyValuePairs(context);
                }
            }
        }
        return sSoleInstance;
    }

    public String get(String key) {
        return mPrefs.getString(key, null);
    }

    public void put(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return mPrefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }
}
