/*
 * Stand-in for the Chartboost SDK: an ad was seen by the user.
 */
package com.chartboost.sdk.events;

import com.chartboost.sdk.ads.Ad;

public class ImpressionEvent {
    private final Ad ad;

    public ImpressionEvent(Ad ad) {
        this.ad = ad;
    }

    public Ad getAd() {
        return ad;
    }
}
