/*
 * Renders the terms text read through the shared JNI adaptor as HTML and lets the user accept it.
 * Accepting records the agreement and the just-clicked flag in the activity-wide SharedViewModel,
 * then pops this screen off the navigation back stack.
 */
package com.kk.androidclient.fragment;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.JniAdaptorSingleton;
import com.kk.androidclient.util.SharedViewModel;

/**
 * Shows the terms of service. "I agree" stores the agreement and goes back; back on the connect
 * screen the flag set here starts the first connection.
 */
public class AgreementFragment extends Fragment {

    private static final String TAG = AgreementFragment.class.getSimpleName();

    JniAdaptorSingleton mJni = JniAdaptorSingleton.getInstance(null);

    SharedViewModel mModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }
        // Scoping the provider to the activity gives this screen the same SharedViewModel instance
        // as the activity's other screens, so the flags set below are seen after navigating back.
        mModel = new ViewModelProvider(mainActivity).get(SharedViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            // Returning null leaves the fragment without a view.
            return null;
        }
        mainActivity.setToolbarTitle(getString(R.string.title_agreement));

        View view = inflater.inflate(R.layout.fragment_agreement, container, false);

        TextView agreementText = view.findViewById(R.id.agreement_text);
        // Html.fromHtml turns the file's markup into styled text for the TextView.
        agreementText.setText(Html.fromHtml(mJni.readTermsFile()));

        Button agreeButton = view.findViewById(R.id.agree_button);
        agreeButton.setOnClickListener(v -> {
            Log.i(TAG, "I agree clicked");
            // Both values are stored before the back stack is popped, so they are already set when
            // the previous screen resumes.
            mModel.saveTosAgreed();
            mModel.setIAgreeClickedJustNow(true);
            goBackToPreviousFragment(v);
        });

        return view;
    }

    public void goBackToPreviousFragment(View view) {
        NavController navController = Navigation.findNavController(view);

        // popBackStack returns false when there is nothing to pop; that case is only logged and
        // this screen stays shown.
        if (!navController.popBackStack()) {
            Log.e(TAG, "navController.popBackStack returned false - something is wrong. ");
        }
    }
}
