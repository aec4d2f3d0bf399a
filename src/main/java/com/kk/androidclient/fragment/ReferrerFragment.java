/*
 * Lets the user enter the code of the account that referred them. The field is prefilled from the
 * native layer's stored referred-by code or, failing that, from a positive "defaultValue"
 * argument. The next-step button runs saveReferrerCode: an entry equal to the stored code just
 * pops back, while any other entry must pass the check-digit test and must not be the user's own
 * account code before it is stored through the native adaptor and the screen pops back. Losing
 * focus on the field runs the same validation only to mark an error, and does nothing once a
 * nonzero code is stored.
 */
package com.kk.androidclient.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.JniAdaptorSingleton;
import com.kk.androidclient.util.SharedViewModel;

public class ReferrerFragment extends Fragment implements View.OnFocusChangeListener {

    JniAdaptorSingleton mJni = JniAdaptorSingleton.getInstance(null);

    View mMyView;

    EditText referrerCodeEdit;

    private Button nextStepButton;

    private static final String TAG = ReferrerFragment.class.getSimpleName();

    SharedViewModel mModel;

    /**
     * Fallback referrer code read from the arguments; 0 means none, since only positive values are
     * used to prefill the field.
     */
    long mDefaultValue = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            // Scoped to MainActivity so this fragment shares one SharedViewModel with the
            // activity's other fragments; left null when getInstance returns null.
            mModel = new ViewModelProvider(mainActivity).get(SharedViewModel.class);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.setToolbarTitle(getString(R.string.enter_referrer_code_prompt));
        }
        mMyView = inflater.inflate(R.layout.fragment_referrer, container, false);
        TextView referrerCodeHeader = mMyView.findViewById(R.id.referrer_code_header);
        referrerCodeHeader.setText(getString(R.string.referrer_code_header));
        TextView referrerCodeFooter = mMyView.findViewById(R.id.referrer_code_footer);
        // The footer text comes from the native layer as HTML and is rendered with its markup.
        referrerCodeFooter.setText(Html.fromHtml(mJni.getMyReferrerInstruction()));

        Bundle arguments = getArguments();
        if (arguments == null) {
            Log.e(TAG, "getArguments returned null");
            // Without arguments no view is returned, so the edit field and the next-step button
            // are never set up.
            return null;
        }
        // Bundle.getLong yields 0 when the key is absent, which counts as no default.
        mDefaultValue = arguments.getLong("defaultValue");
        Log.d(TAG, "Got DEFAULT argument:" + mDefaultValue);

        referrerCodeEdit = mMyView.findViewById(R.id.referrer_code);

        long referrerCode = mJni.getReferredByCode();
        // Example: stored code 0 and default 12345 shows "12345"; stored code 678 shows "678"
        // whatever the default; if neither is positive the field starts empty.
        if (referrerCode <= 0 && mDefaultValue > 0)
            referrerCode = mDefaultValue;
        String entryString =
                (referrerCode > 0) ?
                        String.valueOf(referrerCode) : "";
        referrerCodeEdit.setText(entryString);

        referrerCodeEdit.setOnFocusChangeListener(this);
        nextStepButton = mMyView.findViewById(R.id.button_next_step);
        nextStepButton.setOnClickListener((View v) -> {
            Log.d(TAG, "Next step button clicked.");
            saveReferrerCode();
        });
        return mMyView;
    }

    public void saveReferrerCode() {
        String referrerCodeEntered = referrerCodeEdit.getText().toString().trim();
        //compare the current stored referredByCode and this referrerCode
        //call into kknet library : isCodeWithCheckDigitsValid via isValidReferredByCode
        //with new or same referredByCode
        if (referrerCodeEntered.equalsIgnoreCase(String.valueOf(mJni.getReferredByCode()))) {
            Log.d(TAG, "same referer code - entered code: " +
                    referrerCodeEntered + " current email: " + mJni.getReferredByCode());
            // showSettingReferrerCode repeats the same equality test and only pops back, so
            // nothing is written and no toast is shown.
            showSettingReferrerCode(referrerCodeEntered); //cheating - call the lower level routine
        } else if (isValidReferredByCode(referrerCodeEntered)) {
            // The keyboard is hidden before the toast and navigation so it does not stay over the
            // previous screen.
            hideKeyboard(referrerCodeEdit);
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null)
                Toast.makeText(mainActivity, R.string.referred_by_saved, Toast.LENGTH_LONG).show();
            // The entry differs from the stored code here, so showSettingReferrerCode stores it
            // rather than popping back; the pop back follows on the next line.
            showSettingReferrerCode(referrerCodeEntered);
            goBackToPreviousFragment(mMyView);
        } else {
            // An empty entry fails validation but gets no toast, so the user stays on this screen
            // with nothing shown.
            if (referrerCodeEntered.isEmpty()) {
                Log.i(TAG, "Empty referrerCode entered");
            } else {
                Log.i(TAG, "Invalid referrerCode [" + referrerCodeEntered + "]");
                if (MainActivity.getInstance() != null) {
                    Toast.makeText(MainActivity.getInstance(), R.string.invalid_referrer_code,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void showSettingReferrerCode(String referrerCodeEntered) {
        Log.i(TAG, "showSettingReferrerCode for [" + referrerCodeEntered + "]");
        // The stored long is compared in string form, so a stored 0 only matches an entry of "0".
        if (referrerCodeEntered.equalsIgnoreCase(String.valueOf(mJni.getReferredByCode()))) {
            Log.d(TAG, "same referer code - entered code: " +
                    referrerCodeEntered + " current email: " + mJni.getReferredByCode());
            goBackToPreviousFragment(mMyView);
        } else {
            // Stores the code in the native layer without navigating; callers pop back themselves.
            mJni.setReferredByCode(referrerCodeEntered);
        }
    }

    private void hideKeyboard(TextView textView) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            InputMethodManager imm = (InputMethodManager)
                    mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the field's window token; when no activity instance exists, nothing is hidden.
            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
        }
    }

    /**
     * Pop back to the previous fragment from code that's not on a click
     */
    public void goBackToPreviousFragment(View view) {
        hideKeyboard(referrerCodeEdit);
        NavController navController = Navigation.findNavController(view);

        // A false result means nothing was popped; it is only logged.
        if (!navController.popBackStack()) {
            Log.e(TAG, "navController.popBackStack returned false - something is wrong. ");
            return;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            // Looking up the view's own id on the view returns the view itself, cast to EditText.
            EditText editText = view.findViewById(view.getId());
            if (view.getId() == R.id.referrer_code) {
                String newContent = editText.getText().toString();
                long currentReferredBy = mJni.getReferredByCode();
                Log.d(TAG,"existing Referredby:"+currentReferredBy);
                // Any nonzero stored code, negative included, stops the check, so the field gets
                // no error mark.
                if(currentReferredBy!=0){
                    Log.d(TAG,
                            "we already have a referred by code - not allowed to enter a new one.");
                    return;
                }
                // A valid entry is only logged here; storing happens in saveReferrerCode.
                if (isValidReferredByCode(newContent)) {
                    Log.i(TAG, "My referredby updated on native side [" + newContent + "]");
                } else {
                    Log.i(TAG, "Invalid referredby [" + newContent + "]");
                    editText.setError(getString(R.string.invalid_referredby_retry));
                }
            } else {
                Log.e(TAG, "Unexpected id only expecting referrer_code [" + view.getId() + "]");
            }
        }
    }

    public boolean isValidReferredByCode(String input) {
        // The native check-digit test runs on every input, and an empty input is rejected whatever
        // it returns.
        boolean valid = mJni.isCodeWithCheckDigitsValid(input);
        if (input.isEmpty() || !valid) {
            // Both a failed check and an empty input land here; the own-code test is only reached
            // for well-formed codes.
            return false;
        } else if (input.contentEquals(mJni.getKkAccountCode())) {
            //the user's own account code cannot be used as referrer
            Log.e(TAG,"Attempting to enter user's own referrer code - rejected.");
            return false;
        } else {
            return true;
        }
    }
}
