/*
 * Shows a code-entry screen that checks a typed code, or a code delivered by the Google OTP
 * LiveData, against the expected code held in the activity-scoped SharedViewModel. onCreate
 * fetches that shared model, onCreateView fills the header and instructions by verification type
 * and wires the input listener, and onViewCreated subscribes to the web-server-ready and OTP
 * LiveData. A match, or reaching the retry limit, records the outcome in verification_result,
 * reports it through setVerificationReturnedNotifyObservers and pops the navigation back stack. If
 * the view is torn down with no success or failure and not for a configuration change, an abort is
 * reported instead.
 */
package com.kk.androidclient.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.JniAdaptorSingleton;
import com.kk.androidclient.util.SharedViewModel;
import com.raycoarana.codeinputview.CodeInputView;
import com.raycoarana.codeinputview.OnDigitInputListener;

// Verification result: 1 = verified, 2 = verification failed, 3 = not verified / discarded.
// Verification type (mModel.verifyByEmailOrMobile): 1 = email, 2 = mobile.
public class VerificationFragment extends Fragment {
    private static final String TAG = VerificationFragment.class.getSimpleName();
    JniAdaptorSingleton mJni = JniAdaptorSingleton.getInstance(null);
    /**
     * Activity-scoped, so it is the same instance the requesting screen observes and it outlives
     * this fragment; it stays null if MainActivity.getInstance() returned null in onCreate.
     */
    SharedViewModel mModel;
    /**
     * Root of the inflated layout, kept so the complete listener and doGoogleOtpArrived can find
     * the NavController from it.
     */
    View mMyView;
    CodeInputView codeInputView;

    /**
     * Holds the delayed wrong-code message; onDestroyView removes everything still queued here.
     */
    private final Handler mHandler = new Handler();
    /**
     * With 5, wrong entries one to four show "1/5" to "4/5" and the fifth ends verification with
     * failure.
     */
    int maxRetries = 5;
    int retriedCount = 0;
    /**
     * Starts as abort, and only the complete listener and doGoogleOtpArrived change it, so leaving
     * the screen without a decision reports abort.
     */
    int verification_result = SharedViewModel.VERFICATION_ABORT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity activity = MainActivity.getInstance();
        if(activity == null) {
            Log.e(TAG, "null main activity");
            return;
        }

        mModel = new ViewModelProvider(activity).get(SharedViewModel.class);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Observer<Boolean> webServerDataReadyObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean b) {

                Lifecycle lifecycle = getViewLifecycleOwner().getLifecycle();
                // Acts only when the view is RESUMED; a value LiveData dispatches while the view
                // is merely STARTED, such as one already pending at start, is dropped and not
                // delivered again unless the value changes.
                if(lifecycle.getCurrentState() == Lifecycle.State.RESUMED) {

                    Log.i(TAG, "getKkWebServerDataReady().observe called");

                    doKkWebServerDataReady();
                }
            }
        };
        mModel.getKkWebServerDataReady().observe(getViewLifecycleOwner(), webServerDataReadyObserver);

        MutableLiveData<String>googleOtpLD =  mModel.getGoogleOtp();
        Observer<String> otpObserver = new Observer<String>() {
            @Override
            public void onChanged(@Nullable String otp) {
                Lifecycle lifecycle = getViewLifecycleOwner().getLifecycle();
                if(lifecycle.getCurrentState() == Lifecycle.State.RESUMED) {

                    Log.i(TAG, "getGoogleOtp().observe called");

                    // Reads the LiveData's current value instead of the callback argument; a null
                    // value stops here, before doGoogleOtpArrived.
                    String latestOtp = googleOtpLD.getValue();
                    if(latestOtp == null) {
                        Log.i(TAG, "getGoogleOtp() returned null");
                        return;
                    }
                    doGoogleOtpArrived(latestOtp);
                }
            }
        };
        // Bound to the view lifecycle, so both observers are removed when the view is destroyed.
        googleOtpLD.observe(getViewLifecycleOwner(), otpObserver);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacksAndMessages(null); // the wrong-code message needs the view

        MainActivity activity = MainActivity.getInstance();
        if(activity == null) {
            Log.e(TAG, "null main activity");
            return;
        }

        // Restores the bottom bar that onCreateView hid.
        activity.showBottomNavigationBar(true);

        // Success and failure were already reported where they were decided, so nothing more is
        // sent for them.
        if(verification_result == SharedViewModel.VERFICATION_SUCCESS ||
           verification_result == SharedViewModel.VERFICATION_FAILURE ) {
            // NOP
        } else if (!requireActivity().isChangingConfigurations()) { // a rotation keeps the screen
            // Any other value, including the initial one, is reported as abort so the observing
            // screen still gets an answer.
            verification_result = SharedViewModel.VERFICATION_ABORT;
            setVerificationReturnedNotifyObservers();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        MainActivity activity = MainActivity.getInstance();
        if(activity == null) {
            Log.e(TAG, "null main activity");
            // Returning null leaves the fragment without a view, so onViewCreated and its
            // observers are never set up.
            return null;
        }

        activity.setToolbarTitle(getString(R.string.verification_title));

        activity.showBottomNavigationBar(false); // make sure bottom menu is invisible

        // Inflate the layout for this fragment
        mMyView = inflater.inflate(R.layout.fragment_verification, container,
                                   false);

        Log.d(TAG, "Verfication code set");

        TextView headerTextView = mMyView.findViewById(R.id.verification_header);

        codeInputView = mMyView.findViewById(R.id.verification_code);
        // Focus lets digits go to the code field at once.
        codeInputView.requestFocus();

        TextView codeInstructionTextView = mMyView.findViewById(R.id.verification_footer);

        // Set header and footer according to varification type.
        if(mModel.verifyByEmailOrMobile == SharedViewModel.VERIFY_BY_MOBILE) {

            headerTextView.setText(getString(R.string.verification_header_mobile));

            codeInstructionTextView.setText(Html.fromHtml(mJni.getMobileVeriCodeInstruction()));
        }
        else if(mModel.verifyByEmailOrMobile == SharedViewModel.VERIFY_BY_EMAIL){

            headerTextView.setText(getString(R.string.verification_header_email));

            codeInstructionTextView.setText(Html.fromHtml(mJni.getEmailVeriCodeInstruction()));
        }
        else {
            Log.e(TAG, "Something is wrong - other than email and mobile verifications, we don't support any others - mModel.verifyByEmailOrMobile" + mModel.verifyByEmailOrMobile);
            headerTextView.setText("Invalid");
            codeInstructionTextView.setText("Invalid");
        }

        // Runs once all digits are entered; the comparison ignores case, so "ab12" matches "AB12".
        codeInputView.addOnCompleteListener(code -> {

                Log.i(TAG, "Code entry completed");

                if(code.equalsIgnoreCase(mModel.verificationCode)) {

                    verification_result = SharedViewModel.VERFICATION_SUCCESS;
                    setVerificationReturnedNotifyObservers();
                    goBackToPreviousFragment(mMyView);
                    return;
                }

                // The count survives across attempts only for this view; e.g. a third wrong code
                // makes it 3.
                retriedCount++;

                if(retriedCount >= maxRetries) {
                    verification_result = SharedViewModel.VERFICATION_FAILURE;
                    setVerificationReturnedNotifyObservers();
                    goBackToPreviousFragment(mMyView);
                    return;
                }

                // Show error
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        codeInputView.setEditable(true);
                        codeInputView.setError(getString(R.string.incorrect_code) + " "+retriedCount+"/"+maxRetries);
                    }
                }, 1000);
        });

        // Both callbacks only log.
        codeInputView.addOnDigitInputListener(new OnDigitInputListener() {
            @Override
            public void onInput(char c) {
                Log.i("CodeInputView", "Digit input: " + c);
            }

            @Override
            public void onDelete() {

                Log.i("CondeInputView", "Digit deleted");
            }
        });

        return mMyView;
    }

    /**
     * Sends verification_result to the mobile or email channel chosen by verifyByEmailOrMobile;
     * for any other type it only logs, so no observer receives the result.
     */
    public void setVerificationReturnedNotifyObservers() {
        if(mModel.verifyByEmailOrMobile == SharedViewModel.VERIFY_BY_MOBILE) {
            mModel.setMobileVerificationReturnedNotifyObservers(verification_result);
        }
        else if(mModel.verifyByEmailOrMobile == SharedViewModel.VERIFY_BY_EMAIL){
            mModel.setEmailVerificationReturnedNotifyObservers(verification_result);
        }
        else {
            Log.e(TAG, "unexpected verifyByEmailOrMobile: "+mModel.verifyByEmailOrMobile);
        }
    }

    public void goBackToPreviousFragment(View view) {

        NavController navController = Navigation.findNavController(view);

        // popBackStack returns false when nothing was popped; the screen then stays and only an
        // error is logged.
        if(!navController.popBackStack()) {
            Log.e(TAG, "navController.popBackStack returned false - something is wrong. ");
        }
        Log.d(TAG, "goBackToPreviousFragment - popBackStack() going back to the previous fragment");
    }

    // Google SMS OTP arrived; if it matches the expected code, verification completes automatically.
    public void doGoogleOtpArrived(String otp) {

        // An empty code is ignored without touching the retry count.
        if(otp.isEmpty()) {
            Log.i(TAG, "doGoogleOtpArrived - otp empty");
            return;
        }

        if(otp.equalsIgnoreCase(mModel.verificationCode)) {

            // Shows the received code in the field before reporting success.
            codeInputView.setCode(otp);

            verification_result = SharedViewModel.VERFICATION_SUCCESS;
            setVerificationReturnedNotifyObservers();

            String toastMsg = getString(R.string.text_otp_auto_verified);

            MainActivity activity = MainActivity.getInstance();
            // Success has already been reported to the model by this point; only the toast and the
            // return navigation need the activity.
            if(activity != null) {
                Toast.makeText(activity, toastMsg, Toast.LENGTH_LONG).show();
                goBackToPreviousFragment(mMyView);
            }

        }
        else {
            Log.i(TAG,"doGoogleOtpArrived - but otp code doesn't match the verification code");
        }
    }

    /**
     * Sends nothing; it only logs according to the connection state and pendingVerification, and
     * returns early when not connected.
     */
    public void doKkWebServerDataReady() {

        if(!mModel.getIsConnected()) {
            Log.i(TAG, "doKkWebServerDataReady - not connected");
            return;
        }

        if(!mModel.pendingVerification) {
            Log.i(TAG, "doKkWebServerDataReady - no pending request to send - just return");
        }
        else {
            Log.i(TAG, "VerficationFragment - doKkWebServerDataReady - pendingVerification");
        }
    }
}
