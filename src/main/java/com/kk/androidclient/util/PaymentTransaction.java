package com.kk.androidclient.util;

/**
 * One payment record, filled by JniAdaptorSingleton.getPaymentTransaction. created_ts is in
 * seconds since the epoch.
 */
public class PaymentTransaction {
    public long created_ts;
    /**
     * The amount is in the currency named by currency_code.
     */
    public double payment;
    public String currency_code = "";
    public int points_bought;
    public int service_id;
}
