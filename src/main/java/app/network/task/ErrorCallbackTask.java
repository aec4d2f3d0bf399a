/*
 * A runnable that hands a failed request's status code, message and cause to a payment callback.
 */
package app.network.task;

public final class ErrorCallbackTask implements Runnable {
    public final int errorCode;
    public final String message;
    public final Throwable throwable;
    public final PaymentResponses.PaymentCallback callback;

    public ErrorCallbackTask(PaymentResponses.PaymentCallback callback, int errorCode, String message, Throwable throwable) {
        this.callback = callback;
        this.errorCode = errorCode;
        this.message = message;
        this.throwable = throwable;
    }

    public void run() {
        // onRequestCompleted is called before onError, so the callback learns the request has
        // ended before it gets the failure details.
        callback.onRequestCompleted();
        callback.onError(errorCode, message, throwable);
    }
}
