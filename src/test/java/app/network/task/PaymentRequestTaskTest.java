package app.network.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.paymentwall.pwunifiedsdk.core.PwPayment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.payment.core.network.model.PaymentRequest;
import stubs.paymentwall.PaymentwallStreamHandler;

/** PaymentRequestTask posts the form to the billing stand-in and reports on the handler, in order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentRequestTaskTest {

    private final List<String> events = new ArrayList<>();

    private final PaymentResponses.PaymentCallback callback = new PaymentResponses.PaymentCallback() {
        @Override
        public void onRequestStarted() {
            told("started");
        }

        @Override
        public void onRequestCompleted() {
            told("completed");
        }

        @Override
        public void onSuccess(int code, String message) {
            told("success " + code + " " + message);
        }

        @Override
        public void onError(int errorCode, String message, Throwable throwable) {
            told("error " + errorCode + " " + message + " " + throwable);
        }

        @Override
        public void onFinish() {
            told("finish");
        }
    };

    private void told(String event) {
        events.add(Looper.myLooper() == Looper.getMainLooper() ? event : event + " off the handler's thread");
    }

    /** Runs the task on a thread of its own, as a caller does, then lets the handler deliver. */
    private void request(Map<String, String> params) throws InterruptedException {
        PaymentwallStreamHandler.install();
        events.clear();
        Thread thread = new Thread(new PaymentRequestTask(callback, new Handler(Looper.getMainLooper()),
                new PaymentRequest(params), RuntimeEnvironment.getApplication()));
        thread.start();
        thread.join();
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postsTheFormAndReportsUnpaidThenPaid() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("amount", "4.99");
        params.put("description", "1 month premium");
        params.put("email", "user@example.com");

        request(params);
        assertEquals(4, events.size());
        assertEquals(Arrays.asList("started", "completed"), events.subList(0, 2));
        String error = events.get(2);
        assertTrue(error, error.startsWith("error 402 ") && error.endsWith(" null") && error.contains("not paid"));
        assertTrue(error, error.contains("\"description\":\"1 month premium\"") && error.contains("\"email\":\"user@example.com\""));
        assertEquals("finish", events.get(3));

        PwPayment.setAnswerPaid(true);
        try {
            request(params);
        } finally {
            PwPayment.setAnswerPaid(false);
        }
        assertEquals(4, events.size());
        assertEquals(Arrays.asList("started", "completed"), events.subList(0, 2));
        String success = events.get(2);
        assertTrue(success, success.startsWith("success 200 ") && success.contains("\"paid\":true") && success.contains("\"amount\":\"4.99\""));
        assertEquals("finish", events.get(3));
    }

    @Test
    public void failureBeforeSendingIsReportedOnceInOrderAndTheDnsSettingIsRestored() throws Exception {
        Security.setProperty("networkaddress.cache.ttl", "30");
        Map<String, String> params = new LinkedHashMap<>();
        params.put(null, "a field without a name cannot be encoded");

        request(params);
        assertEquals(4, events.size());
        assertEquals(Arrays.asList("started", "completed"), events.subList(0, 2));
        assertTrue(events.get(2), events.get(2).startsWith("error 0 null java.lang.NullPointerException"));
        assertEquals("finish", events.get(3));
        assertEquals("30", Security.getProperty("networkaddress.cache.ttl"));
    }
}
