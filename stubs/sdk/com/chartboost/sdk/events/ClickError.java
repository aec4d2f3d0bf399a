/*
 * Stand-in for the Chartboost SDK: a failed click (the stand-in's clicks always succeed, so it is
 * only the type of the callback parameter).
 */
package com.chartboost.sdk.events;

public class ClickError {
}
