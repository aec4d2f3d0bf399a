/*
 * Stand-in for the Paymentwall unified SDK: the billing stand-in. start() answers asynchronously
 * on the main looper, and it answers UNPAID (onError(request, "not paid")) unless a test's own
 * call to setAnswerPaid(true) made it answer paid (onSuccess(request)). No purchase is checked
 * or bypassed: nothing is charged, nothing is granted here.
 */
package com.paymentwall.pwunifiedsdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class PwPayment {
    public interface Callback {
        void onSuccess(UnifiedRequest request);

        void onError(UnifiedRequest request, String message);

        void onCancel(UnifiedRequest request);
    }

    private static volatile boolean answerPaid;

    private PwPayment() {
    }

    /** For tests only: makes the stand-in answer paid (true) or unpaid (false, the default). */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    /** Whether the stand-in answers paid; read by the stand-in's payment endpoint too. */
    public static boolean isAnswerPaid() {
        return answerPaid;
    }

    public static void start(Activity activity, UnifiedRequest request, Callback callback) {
        final boolean paid = answerPaid;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) {
                callback.onSuccess(request);
            } else {
                callback.onError(request, "not paid");
            }
        });
    }
}
