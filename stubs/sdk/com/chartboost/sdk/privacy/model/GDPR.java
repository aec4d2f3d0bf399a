/*
 * Stand-in for the Chartboost SDK: the GDPR consent (behavioral or non-behavioral ads).
 */
package com.chartboost.sdk.privacy.model;

public class GDPR extends DataUseConsent {
    public enum GDPR_CONSENT {
        NON_BEHAVIORAL("non_behavioral"),
        BEHAVIORAL("behavioral");

        private final String value;

        GDPR_CONSENT(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public GDPR(GDPR_CONSENT consent) {
        super("gdpr", consent.getValue());
    }
}
