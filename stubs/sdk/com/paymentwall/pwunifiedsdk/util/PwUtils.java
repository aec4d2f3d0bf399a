/*
 * Stand-in for the Paymentwall unified SDK: adds the headers that tell the payment endpoint which
 * app and SDK send the request.
 */
package com.paymentwall.pwunifiedsdk.util;

import android.content.Context;

import javax.net.ssl.HttpsURLConnection;

public final class PwUtils {
    private PwUtils() {
    }

    public static HttpsURLConnection addExtraHeaders(Context context, HttpsURLConnection connection) {
        connection.setRequestProperty("User-Agent", "pwunifiedsdk-stand-in");
        connection.setRequestProperty("X-App-Package", context.getPackageName());
        return connection;
    }
}
