/*
 * Stand-in for the Chartboost SDK: the events of an Interstitial, which the user also dismisses.
 */
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.DismissEvent;

public interface InterstitialCallback extends AdCallback {
    void onAdDismiss(DismissEvent dismissEvent);
}
