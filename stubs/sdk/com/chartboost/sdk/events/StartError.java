/*
 * Stand-in for the Chartboost SDK: why Chartboost.startWithAppId failed.
 */
package com.chartboost.sdk.events;

public class StartError {
    public enum Code {
        /**
         * One code only; the SDK's StartError.Code has more.
         */
        NETWORK_FAILURE
    }

    private final Code code;

    public StartError(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "StartError " + code;
    }
}
