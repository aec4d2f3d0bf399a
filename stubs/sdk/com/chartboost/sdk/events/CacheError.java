/*
 * Stand-in for the Chartboost SDK: why an ad could not be cached.
 */
package com.chartboost.sdk.events;

public class CacheError {
    public enum Code {
        /**
         * Two codes only; the SDK's CacheError.Code has more.
         */
        SESSION_NOT_STARTED,
        INTERNET_UNAVAILABLE
    }

    private final Code code;

    public CacheError(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
