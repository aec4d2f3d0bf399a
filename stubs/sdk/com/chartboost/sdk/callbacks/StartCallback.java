/*
 * Stand-in for the Chartboost SDK: answer of Chartboost.startWithAppId (null error = started).
 */
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.StartError;

public interface StartCallback {
    void onStartCompleted(StartError error);
}
