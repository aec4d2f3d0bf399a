/*
 * Sends one payment request as a URL-encoded HTTPS POST and passes the outcome, with the given
 * callback and handler, to PaymentResponses helpers. run first reports the start, then sets the
 * process-wide DNS cache time to zero, and then builds, sends and reads the request. A status from
 * 200 to 299 goes to postSuccess. Any other status goes to postError, and so does any thrown
 * error, with code 0. The finally block closes the output stream and restores the DNS setting,
 * which stays shared by every thread while this request runs.
 */
package app.network.task;

import android.content.Context;
import android.os.Handler;

import com.paymentwall.pwunifiedsdk.util.PwUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Security;

import javax.net.ssl.HttpsURLConnection;

import app.payment.core.network.model.PaymentRequest;

public final class PaymentRequestTask implements Runnable {
    public final PaymentResponses.PaymentCallback callback;
    public final PaymentRequest request;
    public final Context context;
    public final Handler handler;


    /**
     * Stores the arguments only; all the work happens in run.
     */
    public PaymentRequestTask(final PaymentResponses.PaymentCallback callback, Handler handler, final PaymentRequest request, final Context context) {
        this.callback = callback;
        this.handler = handler;
        this.request = request;
        this.context = context;
    }

    public void run() {
        String savedDnsCacheTtl = null;
        boolean dnsCacheTtlChanged = false;
        OutputStream outputStream = null;
        try {
            PaymentResponses.notifyRequestStarted(this.callback, handler);
            try {
                // Saves the current DNS cache TTL and sets it to 0 so this request resolves the
                // host afresh. dnsCacheTtlChanged is set only when both calls succeed, so the
                // finally block restores the value only if it was changed.
                savedDnsCacheTtl = Security.getProperty("networkaddress.cache.ttl");
                Security.setProperty("networkaddress.cache.ttl", "0");
                dnsCacheTtlChanged = true;
            } catch (SecurityException e) {
                // DNS cache setting cannot be changed; it is left as it is
            }
            try {
                HttpsURLConnection connection = (HttpsURLConnection) (new URL("https://api.paymentwall.com/api/pure-mint/payment")).openConnection();
                String requestString = PaymentResponses.buildQuery(request.getParams());
                // The body length is fixed in advance from the query string's length, so the
                // connection sends the body with a known length and without chunked encoding.
                connection.setFixedLengthStreamingMode(requestString.length());
                // Timeouts are in milliseconds: 20 seconds to connect and 10 seconds for each
                // read.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(20000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // addExtraHeaders returns the connection to use, so its result replaces the local
                // reference before configuration continues.
                connection = PwUtils.addExtraHeaders(context, connection);
                PaymentResponses.configureConnection(connection);
                outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(requestString);
                writer.flush();
                writer.close();
                // getResponseCode waits for the server's reply, and the status decides whether the
                // body is read from the input stream or the error stream.
                int status = connection.getResponseCode();
                if (status >= 200 && status < 300) {

                    try {
                        PaymentResponses.postSuccess(status, PaymentResponses.readStream(connection.getInputStream()), callback, handler);
                    } catch (IOException e) {
                        // If the body cannot be read, success is still reported with the status
                        // and a null body.
                        PaymentResponses.postSuccess(status, null, callback, handler);
                    }

                } else {

                    try {
                        PaymentResponses.postError(status, PaymentResponses.readStream(connection.getErrorStream()), null, callback, handler);
                    } catch (IOException e) {
                        // In the same way, a non-2xx status is reported with a null body when the
                        // error stream cannot be read.
                        PaymentResponses.postError(status, null, null, callback, handler);
                    }
                }
            } catch (MalformedURLException malformedurlexception) {
                // Failures before or during the exchange have no HTTP status, so they are reported
                // with code 0 and the caught throwable.
                PaymentResponses.postError(0, null, malformedurlexception, callback, handler);
            } catch (IOException ioexception) {
                PaymentResponses.postError(0, null, ioexception, callback, handler);
            } catch (Exception exception) {
                exception.printStackTrace();
                PaymentResponses.postError(0, null, exception, callback, handler);
            } catch (Throwable throwable) {
                PaymentResponses.postError(0, null, throwable, callback, handler);
            }

        } finally {
            if (outputStream != null) {
                //noinspection TryFinallyCanBeTryWithResources
                try {
                    outputStream.close();
                } catch (IOException closeException) {
                    // A failure while closing is passed to postError as its own report, with code
                    // 0.
                    PaymentResponses.postError(0, null, closeException, callback, handler);
                }
            }
            if (dnsCacheTtlChanged) {
                // With no earlier value to put back, the property is set to -1, which the Java
                // networking properties define as caching successful lookups forever.
                if (savedDnsCacheTtl == null) {
                    Security.setProperty("networkaddress.cache.ttl", "-1");
                } else {
                    Security.setProperty("networkaddress.cache.ttl", savedDnsCacheTtl);
                }
            }
        }
    }
}
