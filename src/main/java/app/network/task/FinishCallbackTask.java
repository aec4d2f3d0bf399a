/*
 * A runnable whose run calls only the payment callback's onFinish method.
 */
package app.network.task;

public final class FinishCallbackTask implements Runnable {
    public final PaymentResponses.PaymentCallback callback;

    public FinishCallbackTask(PaymentResponses.PaymentCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.onFinish();
    }
}
