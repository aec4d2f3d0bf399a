/*
 * Stand-in for the Paymentwall unified SDK (not served by any registry here): the payment that
 * PwPayment.start is asked to take.
 */
package com.paymentwall.pwunifiedsdk.core;

public class UnifiedRequest {
    private String pwProjectKey;
    private String pwSecretKey;
    private double amount;
    private String currency;
    private String itemName;
    private String itemId;
    private String userId;
    private String pingbackUrl;
    private String widget;
    private String email;
    private String languageCode;

    public String getPwProjectKey() {
        return pwProjectKey;
    }

    public void setPwProjectKey(String pwProjectKey) {
        this.pwProjectKey = pwProjectKey;
    }

    public String getPwSecretKey() {
        return pwSecretKey;
    }

    public void setPwSecretKey(String pwSecretKey) {
        this.pwSecretKey = pwSecretKey;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPingbackUrl(String pingbackUrl) {
        this.pingbackUrl = pingbackUrl;
    }

    public void setWidget(String widget) {
        this.widget = widget;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }
}
