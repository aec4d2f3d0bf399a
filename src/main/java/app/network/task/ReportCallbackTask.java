/*
 * A runnable that hands a successful result's status code and message to a payment callback.
 */
package app.network.task;

public final class ReportCallbackTask implements Runnable {
    public final int code;
    public final String message;
    public final PaymentResponses.PaymentCallback callback;

    public ReportCallbackTask(PaymentResponses.PaymentCallback callback, int code, String message) {
        this.callback = callback;
        this.code = code;
        this.message = message;
    }

    public void run() {
        // onRequestCompleted comes first and onSuccess second, the same order the error task uses.
        callback.onRequestCompleted();
        callback.onSuccess(code, message);
    }
}
