/*
 * Stand-in for the Chartboost SDK: the CCPA consent (sale of personal data).
 */
package com.chartboost.sdk.privacy.model;

public class CCPA extends DataUseConsent {
    public enum CCPA_CONSENT {
        /**
         * Only OPT_IN_SALE here; the SDK also has OPT_OUT_SALE.
         */
        OPT_IN_SALE("opt_in_sale");

        private final String value;

        CCPA_CONSENT(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public CCPA(CCPA_CONSENT consent) {
        super("ccpa", consent.getValue());
    }
}
