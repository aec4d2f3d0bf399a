package app.network.task;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Helpers of PaymentRequestTask: the request body, the connection setup, reading the answer, and
 * posting the results to the callback's handler. A result is posted as its callback task
 * followed by a FinishCallbackTask.
 */
public final class PaymentResponses {

    /**
     * Told on the handler's thread: onRequestStarted, then onRequestCompleted with onSuccess or
     * onError, then onFinish.
     */
    public interface PaymentCallback {
        void onRequestStarted();

        void onRequestCompleted();

        void onSuccess(int code, String message);

        void onError(int errorCode, String message, Throwable throwable);

        void onFinish();
    }

    private PaymentResponses() {
    }

    public static void notifyRequestStarted(final PaymentCallback callback, Handler handler) {
        // Posted, so onRequestStarted runs on the handler's thread after whatever is already
        // queued there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRequestStarted();
            }
        });
    }

    /** x-www-form-urlencoded body: key=value pairs joined by '&', both sides UTF-8 encoded. */
    public static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // '&' goes only between pairs; an empty map gives an empty body.
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            query.append('=');
            // A null value is sent as "key=". E.g. {amount=4.99, description=1 month premium}
            // gives "amount=4.99&description=1+month+premium".
            query.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    /** The answer is JSON; redirects are not followed, so a redirect is reported as its status. */
    public static void configureConnection(HttpsURLConnection connection) {
        connection.setRequestProperty("Accept", "application/json");
        connection.setInstanceFollowRedirects(false);
    }

    /** Reads the whole stream as UTF-8 and closes it; a missing stream gives null. */
    public static String readStream(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded once at the end, so a character whose bytes span two reads stays whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public static void postSuccess(int status, String body, PaymentCallback callback, Handler handler) {
        // Both posts go to the same handler and run in that order, so onFinish always follows the
        // result.
        handler.post(new ReportCallbackTask(callback, status, body));
        handler.post(new FinishCallbackTask(callback));
    }

    public static void postError(int status, String body, Throwable throwable, PaymentCallback callback, Handler handler) {
        handler.post(new ErrorCallbackTask(callback, status, body, throwable));
        handler.post(new FinishCallbackTask(callback));
    }
}
