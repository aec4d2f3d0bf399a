/*
 * Feeds SmsBroadcastReceiver hand-built SMS-retriever broadcasts and records what its listener
 * hears, in order. A message with a code of fewer digits or with none gives an empty code, a valid
 * one gives its digits, and a time-out status reaches the time-out callback.
 */
package com.kk.androidclient;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.kk.androidclient.util.SmsBroadcastReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** SmsBroadcastReceiver: the code taken from the retrieved SMS, a message without one, a time-out. */
public class SmsRulesTest extends AppTest {

    /**
     * Each callback appends one entry, so the list order is the order in which the receiver called
     * the listener.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void codeIsTakenFromTheMessageOrNotAndTimeOutIsTold() {
        SmsBroadcastReceiver receiver = new SmsBroadcastReceiver();
        receiver.setOnOtpListeners(new SmsBroadcastReceiver.OtpReceivedInterface() {
            @Override
            public void onOtpReceived(String otp) {
                heard.add("otp " + otp);
            }

            @Override
            public void onOtpTimeout() {
                heard.add("timeout");
            }
        });

        receive(receiver, CommonStatusCodes.SUCCESS, "12345 FA+9qCX9VSu"); // five digits: no code
        receive(receiver, CommonStatusCodes.SUCCESS, "<#> Your code: 12345678 FA+9qCX9VSu");
        receive(receiver, CommonStatusCodes.SUCCESS, "no code here"); // no code, not the last one again
        receive(receiver, CommonStatusCodes.TIMEOUT, null);
        // The expected list follows the four broadcasts one by one: empty, the eight digits, empty
        // again (the earlier code is not carried over), then the time-out.
        assertEquals(List.of("otp ", "otp 12345678", "otp ", "timeout"), heard);
    }

    /**
     * Builds the intent the SMS retriever broadcasts, with a Status object and the message as
     * extras, and hands it straight to onReceive with no broadcast registration in between; a null
     * message is allowed as an extra.
     */
    private static void receive(SmsBroadcastReceiver receiver, int status, String message) {
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        receiver.onReceive(RuntimeEnvironment.getApplication(), sms);
    }
}
