/*
 * Stand-in for the Chartboost SDK: the events of a Banner.
 */
package com.chartboost.sdk.callbacks;

public interface BannerCallback extends AdCallback {
}
