/*
 * Stand-in for the Chartboost SDK: how much the stand-in logs (ALL logs its work, NONE nothing).
 */
package com.chartboost.sdk;

public enum LoggingLevel {
    NONE,
    ALL
}
