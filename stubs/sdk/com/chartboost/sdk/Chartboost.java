/*
 * Stand-in for the Chartboost SDK (not served by any registry here): plain ad stand-in with the
 * members the app calls. startWithAppId starts the session (it needs a network, as fetching ads
 * does), consents are kept in memory, and the ads (Banner, Interstitial) report through their
 * callbacks on the main looper. No ad server is contacted: the ads are plain "Ad" placeholders.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.StartError;
import com.chartboost.sdk.privacy.model.DataUseConsent;

import java.util.HashMap;
import java.util.Map;

public final class Chartboost {
    private static final String TAG = Chartboost.class.getSimpleName();

    private static final Map<String, DataUseConsent> consents = new HashMap<>();
    private static LoggingLevel loggingLevel = LoggingLevel.NONE;
    private static Context appContext;
    private static Application trackedApplication;
    private static Activity currentActivity;
    private static boolean started;

    private static final long START_FAILURE_MS = 1000;

    private Chartboost() {
    }

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
        consents.put(consent.getPrivacyStandard(), consent);
        log("addDataUseConsent " + consent.getPrivacyStandard() + "=" + consent.getConsent());
    }

    public static DataUseConsent getDataUseConsent(Context context, String privacyStandard) {
        return consents.get(privacyStandard);
    }

    public static void setLoggingLevel(LoggingLevel level) {
        loggingLevel = level;
    }

    public static String getSDKVersion() {
        // A fixed text, where the SDK gives its version number.
        return "stand-in";
    }

    /**
     * Starts the session and answers on the main looper: null on success, a StartError when the
     * device has no network.
     */
    public static void startWithAppId(Context context, String appId, String appSignature, StartCallback callback) {
        // appSignature is never checked here; the SDK sends it with appId and fails bad
        // credentials with a StartError.
        appContext = context.getApplicationContext();
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        trackActivities((Application) appContext);
        if (!isNetworkAvailable()) {
            // As on a device, a start that can't reach the network fails after a while.
            started = false;
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> callback.onStartCompleted(new StartError(StartError.Code.NETWORK_FAILURE)), START_FAILURE_MS);
            return;
        }
        post(() -> {
            started = true;
            log("startWithAppId - started, appId:" + appId);
            callback.onStartCompleted(null);
        });
    }

    /** Activity in front, where an interstitial is shown; null when there is none. */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Why an ad can't be cached now (no started session, no network), or null when it can. */
    public static CacheError cacheError() {
        if (!started) {
            return new CacheError(CacheError.Code.SESSION_NOT_STARTED);
        }
        return isNetworkAvailable() ? null : new CacheError(CacheError.Code.INTERNET_UNAVAILABLE);
    }

    private static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Ad events reach the app on the main looper. */
    public static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    public static void log(String message) {
        if (loggingLevel == LoggingLevel.ALL) {
            Log.i(TAG, message);
        }
    }

    private static void trackActivities(Application application) {
        if (application == trackedApplication) {
            return;
        }
        trackedApplication = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }
}
