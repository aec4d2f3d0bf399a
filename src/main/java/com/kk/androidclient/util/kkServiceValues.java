package com.kk.androidclient.util;

/**
 * Values of one orderable service, filled by JniAdaptorSingleton.getKkServiceValues.
 */
public class kkServiceValues {
    public long promotion_starts;
    public long promotion_ends;
    public String promotion_msg = "";
    public int index;
    public long serviceId;
    public int servicceLength;
    public String servicceLengthUnit = "";
    public int serviceType;
    public int paymentProcessorRejects;
    public String serviceName = "";
    public double promPrice;
    public double listPrice;
    public String servicePriceStr = "";
    /**
     * These two have no default and stay null until filled, unlike the other strings.
     */
    public String servicePriceLocalCurrencyStr;
    public String servicePriceAveragedMonthlyLocalCurrencyStr;
    public String servicePriceSavingsStr = "";
    public String serviceDetailsStr = "";

    /**
     * True when the payment processor refuses this service, so it can only be paid with points.
     */
    public boolean paymentProcessorRejectsThisService() {
        // Any non-zero value counts, 2 as well as 1.
        return paymentProcessorRejects != 0;
    }
}
