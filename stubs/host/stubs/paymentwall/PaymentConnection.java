/*
 * Stand-in for Paymentwall's payment server: one https exchange with it, answered in memory. It
 * takes a form-encoded POST (kept to a fixed length when one was set, as a real connection does)
 * and answers as the billing stand-in does: UNPAID (402, {"paid":false,"error":"not paid",...})
 * unless a test's own call to PwPayment.setAnswerPaid(true) made it answer paid (200,
 * {"paid":true,...}); the answer echoes the request's fields.
 */
package stubs.paymentwall;

import com.paymentwall.pwunifiedsdk.core.PwPayment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

public class PaymentConnection extends HttpsURLConnection {
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private String contentType;
    private byte[] answer;

    public PaymentConnection(URL url) {
        super(url);
    }

    @Override
    public void connect() {
        if (!connected) {
            // request properties can only be read before the connection is made
            contentType = getRequestProperty("Content-Type");
            connected = true;
        }
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    @Override
    public String getCipherSuite() {
        return "TLS_AES_128_GCM_SHA256";
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return null;
    }

    @Override
    public Certificate[] getServerCertificates() {
        return new Certificate[0];
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (!doOutput) {
            throw new ProtocolException("output not enabled (setDoOutput(true))");
        }
        if (answer != null) {
            throw new ProtocolException("cannot write the request after reading the answer");
        }
        connect();
        return body;
    }

    @Override
    public int getResponseCode() throws IOException {
        answer();
        return responseCode;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        answer();
        if (responseCode >= 400) {
            throw new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + url);
        }
        return new ByteArrayInputStream(answer);
    }

    @Override
    public InputStream getErrorStream() {
        return answer != null && responseCode >= 400 ? new ByteArrayInputStream(answer) : null;
    }

    private void answer() throws IOException {
        if (answer != null) {
            return;
        }
        connect();
        if (fixedContentLength >= 0 && body.size() != fixedContentLength) {
            throw new IOException("insufficient data written: " + body.size() + " of " + fixedContentLength + " bytes");
        }
        JSONObject json = new JSONObject();
        try {
            if (!"POST".equals(method) || contentType == null || !contentType.startsWith("application/x-www-form-urlencoded")) {
                responseCode = 400;
                json.put("error", "a form-encoded POST is expected");
            } else {
                JSONObject request = new JSONObject();
                for (String pair : body.toString(StandardCharsets.UTF_8.name()).split("&")) {
                    if (!pair.isEmpty()) {
                        int eq = pair.indexOf('=');
                        request.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                    }
                }
                boolean paid = PwPayment.isAnswerPaid();
                responseCode = paid ? 200 : 402;
                json.put("paid", paid);
                if (!paid) {
                    json.put("error", "not paid");
                }
                json.put("request", request);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        answer = json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
    }
}
