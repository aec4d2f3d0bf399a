/*
 * Walks the mobile number screen reached from the profile. A number that is too short, or not a
 * number, shows a toast and stays on the screen. A valid one is confirmed in a dialog, opens
 * verification, and makes the backend record the target and a code. A wrong code shows "1/5". An
 * SMS broadcast with a different code is ignored, while one with the recorded code fills it in,
 * verifies and saves the number. The second test leaves the verification screen right after a
 * wrong code and expects nothing to be saved.
 */
package com.kk.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.raycoarana.codeinputview.CodeInputView;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The number is checked; a code sent to it (the backend stand-in prints it) is filled in
 * from the SMS on the verification screen; then the number is saved, verified.
 */
public class MobileTest extends AppTest {

    /**
     * The saved form expected for the ten digits entered below, with +1 in front.
     */
    private static final String NUMBER = "+12015550123";

    @Test
    public void numberCheckedCodeFilledInFromSmsNumberSaved() {
        openFromProfile(R.id.mobile, R.id.navigation_mobile);
        // Two digits are refused with a toast, and the screen stays.
        enterNumber("12");
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.invalid_mobile)));
        assertEquals(R.id.navigation_mobile, destination());

        enterNumber("2015550123");
        // A valid number first asks for confirmation in a dialog; verification opens only after
        // the positive button.
        confirm();
        assertEquals(R.id.navigation_verification, destination());
        assertEquals(activity.getString(R.string.verification_header_mobile),
                ((TextView) activity.findViewById(R.id.verification_header)).getText().toString());
        assertTrue(waitUntil(() -> NUMBER.equals(server.accountState("").get("recorded.verification_target")), 10000));
        String code = server.accountState("").get("recorded.verification_code");

        CodeInputView input = activity.findViewById(R.id.verification_code);
        ((EditText) input.getChildAt(0)).setText(code.equals("000000") ? "111111" : "000000");
        // Waits long enough for the wrong code to be checked and the error label to be filled in.
        idleFor(1300);
        assertEquals(activity.getString(R.string.incorrect_code) + " 1/5",
                ((TextView) input.getChildAt(1)).getText().toString());

        sms("999999 FA+9qCX9VSu"); // another code: ignored
        assertEquals(R.id.navigation_verification, destination());
        // The SMS carries the recorded code followed by other text. Only this one verifies, and it
        // saves the number and returns to the profile.
        sms(code + " FA+9qCX9VSu");
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.text_otp_auto_verified)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.mobile_saved)));
        assertEquals(R.id.navigation_profile, destination());
        assertTrue(waitUntil(() -> "1".equals(server.accountState("").get("mobile_verified")), 10000));
        assertEquals(NUMBER, server.accountState("").get("my_mobile"));
        assertEquals(NUMBER + " >", ((TextView) activity.findViewById(R.id.mobile_more)).getText().toString());

        // Text that is no number is refused; the saved number stays.
        ShadowToast.reset();
        // Toasts were cleared just above, so the invalid-number check can only match a toast from
        // this attempt.
        click(R.id.mobile);
        enterNumber("abc");
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.invalid_mobile)));
        assertEquals(R.id.navigation_mobile, destination());
        assertEquals(NUMBER, activity.mJni.getMyMobile());
    }

    /** Leaving the verification screen unverified, right after a wrong code, saves nothing and returns to the profile. */
    @Test
    public void verificationLeftUnfinishedSavesNothing() {
        openFromProfile(R.id.mobile, R.id.navigation_mobile);
        enterNumber("2015550123");
        confirm();
        assertEquals(R.id.navigation_verification, destination());
        CodeInputView input = activity.findViewById(R.id.verification_code);
        ((EditText) input.getChildAt(0)).setText("000000".equals(model.verificationCode) ? "111111" : "000000");
        // Back is pressed right after the wrong code, before it has been checked.
        activity.onBackPressed();
        idleFor(1300);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.mobile_didnot_save)));
        assertEquals(R.id.navigation_profile, destination());
        assertEquals("", activity.mJni.getMyMobile());
    }

    /**
     * Presses the positive button of the latest dialog, then idles so the app can move on to
     * verification.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(300);
    }

    /**
     * Child 1 of IntlPhoneInput is its text field; the number is typed there and then submitted
     * with the next-step button.
     */
    private void enterNumber(String number) {
        IntlPhoneInput phone = activity.findViewById(R.id.mobile);
        ((EditText) phone.getChildAt(1)).setText(number);
        click(R.id.button_next_step);
    }

    /**
     * Builds the broadcast the SMS Retriever delivers, with a SUCCESS status and the message text,
     * and sends it with the retriever's send permission.
     */
    private void sms(String message) {
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        activity.sendBroadcast(sms, SmsRetriever.SEND_PERMISSION);
        idleFor(200);
    }
}
