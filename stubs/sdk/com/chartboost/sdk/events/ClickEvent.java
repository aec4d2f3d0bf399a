/*
 * Stand-in for the Chartboost SDK: event passed to an ad callback.
 */
package com.chartboost.sdk.events;

public class ClickEvent {
}
