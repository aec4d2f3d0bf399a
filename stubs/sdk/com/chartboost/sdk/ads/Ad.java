/*
 * Stand-in for the Chartboost SDK: what every ad unit tells about itself.
 */
package com.chartboost.sdk.ads;

public interface Ad {
    String getLocation();
}
