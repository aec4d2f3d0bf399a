/*
 * Stand-in for the Chartboost SDK: why an ad could not be shown.
 */
package com.chartboost.sdk.events;

public class ShowError {
    public enum Code {
        /**
         * Two codes only; the SDK's ShowError.Code has more.
         */
        NO_CACHED_AD,
        PRESENTATION_FAILURE
    }

    private final Code code;

    public ShowError(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
