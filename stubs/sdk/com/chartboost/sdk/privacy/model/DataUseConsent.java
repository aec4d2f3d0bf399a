/*
 * Stand-in for the Chartboost SDK: a privacy consent kept by Chartboost.addDataUseConsent under
 * its privacy standard ("gdpr", "ccpa").
 */
package com.chartboost.sdk.privacy.model;

public abstract class DataUseConsent {
    private final String privacyStandard;
    private final String consent;

    protected DataUseConsent(String privacyStandard, String consent) {
        this.privacyStandard = privacyStandard;
        this.consent = consent;
    }

    public String getPrivacyStandard() {
        return privacyStandard;
    }

    public String getConsent() {
        return consent;
    }
}
