package com.kk.androidclient.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * The application. It keeps the application context for code that has no Context of its own
 * (the JNI adaptor, the view model, the VPN service's threads) and tracks whether any activity of
 * the app is started, which the ads use to run only in the foreground.
 */
public class KkApp extends Application {

    private static final String TAG = KkApp.class.getSimpleName();

    /**
     * Volatile so threads other than the main one see the context once onCreate has stored it.
     */
    private static volatile Context sContext = null;

    // Activities between onStart and onStop.
    private volatile int mStartedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before initNativeSide, so getContext is already non-null for anything that call
        // reaches.
        sContext = getApplicationContext();
        // Once a process: the native engine loads its stored state before any screen reads it.
        boolean initiated = JniAdaptorSingleton.getInstance(null).initNativeSide();
        Log.i(TAG, "initNativeSide returned " + initiated);

        // During a switch between screens the new activity starts before the old one stops, so the
        // count stays above 0 across it.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mStartedActivities++;
                Log.d(TAG, "onActivityStarted - started activities: " + mStartedActivities);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mStartedActivities--;
                Log.d(TAG, "onActivityStopped - started activities: " + mStartedActivities);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The application context, or null before the application is created.
     */
    public static Context getContext() {
        return sContext;
    }

    public boolean isInForeground() {
        // After one start and one stop the count is back to 0, which reads as background.
        return mStartedActivities > 0;
    }
}
