package app.payment.core.network.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The form fields of one payment request, in the order they are sent.
 */
public class PaymentRequest {
    private final Map<String, String> params;

    public PaymentRequest(Map<String, String> params) {
        // A copy, so later changes to the caller's map are not sent; insertion order is kept.
        this.params = new LinkedHashMap<>(params);
    }

    public Map<String, String> getParams() {
        return params;
    }
}
