package com.kk.androidclient.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.JniAdaptorSingleton;
import com.kk.androidclient.util.SharedViewModel;
import com.kk.androidclient.util.TextValidator;

/**
 * Screen for entering the profile email. The entry is checked as it is typed; sending it asks
 * for a verification code by email and opens the verification screen. Once the code is verified
 * the email is saved as the verified email and the screen closes. An empty entry clears the
 * stored email.
 */
public class EmailFragment extends Fragment {

    private static final String TAG = EmailFragment.class.getSimpleName();

    JniAdaptorSingleton mJni = JniAdaptorSingleton.getInstance(null);
    SharedViewModel mModel;

    View mMyView;
    EditText emailEditText;
    Button sendButton;

    /** the email a verification code was last sent for; saved once it is verified */
    String mPendingEmail = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }
        mModel = new ViewModelProvider(mainActivity).get(SharedViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return null;
        }
        mainActivity.setToolbarTitle(getString(R.string.email));

        mMyView = inflater.inflate(R.layout.fragment_email, container, false);

        TextView instructionView = mMyView.findViewById(R.id.email_instruction);
        instructionView.setText(Html.fromHtml(mJni.getMyEmailInstruction()));

        sendButton = mMyView.findViewById(R.id.email_send_button);
        sendButton.setOnClickListener(v -> {
            Log.d(TAG, "Send button clicked.");
            sendEmail();
        });

        emailEditText = mMyView.findViewById(R.id.email_edit_text);
        emailEditText.addTextChangedListener(new TextValidator(emailEditText) {
            @Override
            public void validate(TextView textView, String text) {
                String email = text.trim();
                // An empty entry counts as valid so Send stays enabled. Sending an empty entry is
                // how the stored email is cleared.
                boolean valid = email.isEmpty() || isValidEmail(email);
                if (!valid) {
                    textView.setError(getString(R.string.invalid_email));
                }
                sendButton.setEnabled(valid);
            }
        });
        // This is set after the listener is attached so the stored email is checked at once. That
        // also puts Send in the right state before any typing.
        emailEditText.setText(mJni.getMyEmail());

        return mMyView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The result arrives while this screen is behind the verification screen, so it is
        // handled when this screen's view comes back.
        mModel.getEmailVerificationReturned().observe(getViewLifecycleOwner(), entity -> didFinishVerification());
    }

    public boolean isValidEmail(String email) {
        // matches() requires the whole string to be an address. Callers trim first, so surrounding
        // spaces are not rejected.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Clears the email when the entry is empty, leaves when it is the same verified email, and
     * otherwise asks for a verification code and opens the verification screen.
     */
    public void sendEmail() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }

        String email = emailEditText.getText().toString().trim();

        if (email.isEmpty()) {
            Log.i(TAG, "Empty email entered");
            // The clearing and its message happen only when an email is stored. An empty entry
            // with nothing stored just leaves.
            if (!mJni.getMyEmail().isEmpty()) {
                mModel.setEmptyEmail();
                Toast.makeText(mainActivity, R.string.email_deleted, Toast.LENGTH_LONG).show();
            }
            goBackToPreviousFragment(mMyView);
            return;
        }

        if (!isValidEmail(email)) {
            Log.i(TAG, "Invalid email [" + email + "]");
            Toast.makeText(mainActivity, R.string.invalid_email, Toast.LENGTH_LONG).show();
            return;
        }

        // The comparison ignores case. A matching address that is not yet verified goes on to
        // verification again.
        if (email.equalsIgnoreCase(mJni.getMyEmail()) && mJni.isEmailVerified()) {
            Log.i(TAG, "same verified email [" + email + "]");
            Toast.makeText(mainActivity, R.string.email_same, Toast.LENGTH_LONG).show();
            goBackToPreviousFragment(mMyView);
            return;
        }

        // The count is raised before the code is sent. A request therefore counts against the
        // limit even if verification later fails or is aborted.
        if (mModel.emailChange.changeTooFrequent()) {
            Log.i(TAG, "email changed too often today");
            Toast.makeText(mainActivity, R.string.email_change_too_frequent, Toast.LENGTH_LONG).show();
            return;
        }
        mModel.emailChange.incrementChangeCount();

        hideKeyboard();

        // The address is kept on the fragment rather than read back from the field later. The
        // email saved on success is then the one the code was sent for.
        mPendingEmail = email;
        mModel.pendingVerification = true;
        mModel.sendVerificationCodeByEmail(email);

        NavController navController = Navigation.findNavController(mMyView);
        navController.navigate(R.id.navigation_verification);
    }

    /**
     * Handles the verification result: 1 saves the verified email and closes the screen, 2 and 3
     * leave the email unsaved and the screen open for another try. Other values, such as the
     * reset value 0, are left alone.
     */
    public void didFinishVerification() {
        Integer result = mModel.getEmailVerificationReturned().getValue();
        if (result == null) {
            Log.e(TAG, "getEmailVerificationReturned() returned null ");
            return;
        }
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }

        Log.i(TAG, "getEmailVerificationReturned().observe called - value: " + result);

        switch (result) {
            case SharedViewModel.VERFICATION_SUCCESS:
                mModel.setMyVerifiedEmail(mPendingEmail);
                Toast.makeText(mainActivity, R.string.email_saved, Toast.LENGTH_LONG).show();
                break;

            case SharedViewModel.VERFICATION_FAILURE:
            case SharedViewModel.VERFICATION_ABORT:
                Toast.makeText(mainActivity, R.string.email_didnot_save, Toast.LENGTH_LONG).show();
                break;

            // Returning before the clean-up keeps a reset or unknown value from clearing flags or
            // closing the screen.
            default:
                return;
        }

        // The code request is over either way, so a new one may be asked for.
        mModel.clearAllOperationFlags();
        mModel.clearRequestSentFlags();
        // Reset so that the result is not handled again when the view is made again.
        mModel.resetEmailVerificationReturnedNotifyObservers();

        // The screen closes only on success. After failure or abort it stays open with the entry
        // intact for another try.
        if (result == SharedViewModel.VERFICATION_SUCCESS) {
            goBackToPreviousFragment(mMyView);
        }
    }

    private void hideKeyboard() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }

        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 means the keyboard is hidden with no extra conditions.
        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
    }

    public void goBackToPreviousFragment(View view) {
        NavController navController = Navigation.findNavController(view);

        // False means there was nothing to pop, so this screen stays shown.
        if (!navController.popBackStack()) {
            Log.e(TAG, "navController.popBackStack returned false - something is wrong. ");
        }
    }
}
