package com.kk.androidclient.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = SmsBroadcastReceiver.class.getSimpleName();

    String otpString = "";
    String appHash = "";

    /**
     * Stays null until setOnOtpListeners is called; results arriving before then are only logged.
     */
    OtpReceivedInterface otpReceiveInterface = null;

    public interface OtpReceivedInterface {
        void onOtpReceived(String otp);
        void onOtpTimeout();
    }

    public void setOnOtpListeners(OtpReceivedInterface receiver) {
        this.otpReceiveInterface = receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive called ");

        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // Assumes the SMS Retriever intent always carries extras with a status; a missing one
            // throws here.
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // Get SMS message contents
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    // Extract one-time code from the message and pass it to the listener

                    Log.i(TAG, "onReceive - SUCCESS");
                    if (otpReceiveInterface != null) {
                        // A message without a code sends "", which the listener ignores.
                        getOtpHashFromGoogleSMS(message);
                        otpReceiveInterface.onOtpReceived(otpString);
                    } else {
                        Log.i(TAG, "onReceive - otpReceiveInterface null");
                    }

                    break;
                case CommonStatusCodes.TIMEOUT:
                    // Waiting for SMS timed out
                    Log.i(TAG, "onReceive - Timeout");

                    if (otpReceiveInterface != null) {
                        otpReceiveInterface.onOtpTimeout();
                    }
                    break;
            }
        }
    }

    public void getOtpHashFromGoogleSMS(String sms) {
        // "(\d{6,8})\s+(.*)\s*$" a 6 to 8 digit number followed by one or more
        // whitespace, followed by any text, optionally trailing whitespace, up to
        // the end of input

        String patternStr = "(\\d{6,8})\\s+(.*)\\s*$";

        otpString = ""; // no code from an earlier message
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(sms);
        if (matcher.find()) {
            Log.i(TAG,"Start index: " + matcher.start()
                    + " End index: " + matcher.end());

            // The pattern has exactly two groups, so this check holds for every match.
            if(matcher.groupCount() == 2) {
                otpString = matcher.group(1);
                appHash = matcher.group(2);

                Log.i(TAG,"hash:" + appHash);
                return;
            }
        }

        Log.i(TAG, "Couldn't find code and hash in message");
    }
}
