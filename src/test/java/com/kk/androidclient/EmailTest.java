/*
 * Walks the email screen reached from the profile. Typing checks the address, and sending opens
 * verification while the backend records the target and a six-digit code. In the first test the
 * right code returns to the profile and saves the address as verified, and the backend and profile
 * row then show it. In the second, four wrong codes each show a count of tries, the fifth goes
 * back to the email screen unsaved, and an emptied field returns to the profile without deleting
 * anything.
 */
package com.kk.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raycoarana.codeinputview.CodeInputView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The email is checked as typed, a code is sent, verified, and the verified email saved. */
public class EmailTest extends AppTest {

    /**
     * Mixed case on purpose: the backend and the profile row are expected to keep the address
     * exactly as typed.
     */
    private static final String EMAIL = "Bob@Example.com";

    @Test
    public void emailIsCheckedSentVerifiedAndSaved() {
        openFromProfile(R.id.email, R.id.navigation_email);
        EditText field = activity.findViewById(R.id.email_edit_text);
        View send = activity.findViewById(R.id.email_send_button);
        // An address without a dot in its domain sets the field error and keeps the send button
        // disabled.
        field.setText("bob@example");
        assertEquals(activity.getString(R.string.invalid_email), String.valueOf(field.getError()));
        assertFalse(send.isEnabled());
        field.setText(EMAIL);
        assertTrue(send.isEnabled());

        click(R.id.email_send_button);
        assertEquals(R.id.navigation_verification, destination());
        assertEquals(activity.getString(R.string.verification_header_email), text(R.id.verification_header));
        // The code is generated on the backend, so the test waits until it is recorded there
        // before reading it.
        assertTrue(waitUntil(() -> EMAIL.equals(server.accountState("").get("recorded.verification_target")), 10000));
        String code = server.accountState("").get("recorded.verification_code");

        typeCode(code);
        assertEquals(R.id.navigation_profile, destination());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.email_saved)));
        // The toast and the screen change happen first; the verified flag on the backend may
        // arrive later, so it is polled.
        assertTrue(waitUntil(() -> "1".equals(server.accountState("").get("email_verified")), 10000));
        assertEquals(EMAIL, server.accountState("").get("my_email"));
        assertTrue(waitUntil(() -> text(R.id.email_verified).equals(activity.getString(R.string.verified)), 10000));
        assertEquals(EMAIL + " >", text(R.id.email_more));
    }

    /** A wrong code shows the tries so far; the fifth ends the verification and nothing is saved. */
    @Test
    public void fiveWrongCodesLeaveTheEmailUnsaved() {
        openFromProfile(R.id.email, R.id.navigation_email);
        ((EditText) activity.findViewById(R.id.email_edit_text)).setText(EMAIL);
        click(R.id.email_send_button);
        assertTrue(waitUntil(() -> EMAIL.equals(server.accountState("").get("recorded.verification_target")), 10000));
        // Takes whichever of two fixed codes differs from the expected one, so every try is wrong.
        String wrong = model.verificationCode.equals("000000") ? "111111" : "000000";
        // Runs tries 1 to 4; each must show the incorrect-code text followed by "i/5".
        for (int i = 1; i < 5; i++) {
            typeCode(wrong);
            // Lets the app check the entry and update the label before it is read.
            idleFor(1100);
            CodeInputView input = activity.findViewById(R.id.verification_code);
            // Child 1 of the CodeInputView holds the error text, and child 0 is the field typed
            // into.
            assertEquals(activity.getString(R.string.incorrect_code) + " " + i + "/5",
                    ((TextView) input.getChildAt(1)).getText().toString());
        }
        // The fifth wrong try ends verification and returns to the email screen.
        typeCode(wrong);
        assertEquals(R.id.navigation_email, destination());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.email_didnot_save)));
        idleFor(1000);
        // After the wait, the backend still has the email unverified and the native side holds no
        // email.
        assertEquals("0", server.accountState("").get("email_verified"));
        assertEquals("", activity.mJni.getMyEmail());

        // Emptied, with no email stored: back to the profile, nothing deleted.
        ((EditText) activity.findViewById(R.id.email_edit_text)).setText("");
        // Sending an empty field with no stored email goes straight back to the profile, with no
        // "deleted" toast.
        click(R.id.email_send_button);
        assertEquals(R.id.navigation_profile, destination());
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.email_deleted)));
    }

    /**
     * Sets the whole code at once in the hidden field, then idles 200 ms so the input can react.
     */
    private void typeCode(String code) {
        CodeInputView input = activity.findViewById(R.id.verification_code);
        ((EditText) input.getChildAt(0)).setText(code);
        idleFor(200);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
