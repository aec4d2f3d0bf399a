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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.AnnouncementMessage;
import com.kk.androidclient.util.JniAdaptorSingleton;
import com.kk.androidclient.util.SharedViewModel;

import net.rimoto.intlphoneinput.IntlPhoneInput;

/**
 * Screen for entering the profile mobile number. It saves a changed number through the JNI
 * adaptor, clears it when empty, and pops back to the previous screen when done.
 */
public class MobileFragment extends Fragment implements View.OnFocusChangeListener
{

    private static final String TAG = MobileFragment.class.getSimpleName();

    /**
     * Shared adaptor instance. It is fetched with a null argument, so it must already have been
     * initialised elsewhere.
     */
    JniAdaptorSingleton       mJni = JniAdaptorSingleton.getInstance(null);
    private IntlPhoneInput mobileEditInput;
    private Button         nextStepButton;
    SharedViewModel mModel;

    /** the mobile the user last confirmed as correctly entered */
    String confirmedMobile ="";
    /**
     * Root view kept so that navigation can find the NavController after a button or dialog
     * callback.
     */
    View mMyView; // this will be the view for the root

    /**
     * The view model is scoped to the main activity, so every fragment using it shares the same
     * flags and return codes. If the activity is missing, mModel stays null and later observers
     * would fail.
     */
    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState);

        MainActivity mainAct = MainActivity.getInstance();

        if ( mainAct == null ) { Log.e( TAG, "null main activity" ); return; }

        ViewModelProvider viewModelProvider = new ViewModelProvider( mainAct );
        mModel = viewModelProvider.get( SharedViewModel.class );
    } // onCreate

    /**
     * Handles the verification return code from the shared model. 1 means saved, 2 and 3 mean not
     * saved and the mobile is cleared. Any other value, such as a value already reset, returns
     * without touching the model.
     */
    public void didFinishVerification()
    {
        // A null value means no result has arrived yet, so nothing is done.
        Integer returnCode = mModel.getMobileVerificationReturned().getValue();
        if ( returnCode == null ) { Log.e( TAG, "getMobileVerificationReturned() returned null " ); return; }
        MainActivity mainAct = MainActivity.getInstance();
        if ( mainAct == null ) { Log.e( TAG, "null main activity" ); return; }

        Log.i( TAG, "getMobileVerificationReturned().observe called - value: " + returnCode );

        switch( returnCode )
        {
            case SharedViewModel.VERFICATION_SUCCESS:
                // mobile verified!
                Log.i( TAG, "getMobileVerificationReturned().observe called - mobile verified " );

                hideKeyboard();
                showSettingMobile( confirmedMobile );
                mModel.clearAllOperationFlags();
                mModel.clearRequestSentFlags();
                break;

            case SharedViewModel.VERFICATION_FAILURE:
            case SharedViewModel.VERFICATION_ABORT:
                // taken or failure - reset mobile
                Log.i( TAG, "getMobileVerificationReturned().observe called - mobile verification abort/failure - reset mobile, clear flags " );

                hideKeyboard();
                Toast.makeText( mainAct, R.string.mobile_didnot_save, Toast.LENGTH_LONG).show();
                // Clearing routes through showSettingMobile with an empty string. That sets the
                // empty mobile and pops this screen, unless the stored mobile is already empty.
                clearMobile();
                break;

            default:
                Log.i( TAG, "getMobileVerificationReturned().observe called - value: " + returnCode );
                // Unknown codes return before the reset below, so they stay in the model for
                // whoever handles them.
                return;
        }

        // Reset the code so a later observer callback, for example after view re-creation, does
        // not replay this result.
        mModel.resetMobileVerificationReturnedNotifyObservers(); // clears the old return code
    } // didFinishVerification

    /**
     * Passes an empty string, which showSettingMobile treats as a request to delete the stored
     * mobile.
     */
    public void clearMobile()
    {
        showSettingMobile( "" );
    } // clearMobile

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    } // onDestroyView

    public void showSnackbarMessege( String message )
    {
        MainActivity mainAct = MainActivity.getInstance();

        if ( mainAct == null ) { Log.e( TAG, "null main activity" ); return; }

        mainAct.checkWaitShowSnackbarMessege( new AnnouncementMessage( message ) );
    } // showSnackbarMessege

    /**
     * Returns null when the main activity is missing, which leaves the fragment without a view.
     */
    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        MainActivity mainAct = MainActivity.getInstance();

        if ( mainAct == null ) { Log.e( TAG, "null main activity" ); return null; }

        mainAct.setToolbarTitle( getString( R.string.enter_mobile_title ) );

        mMyView = inflater.inflate( R.layout.fragment_mobile, container, false );

        TextView headerView = mMyView.findViewById( R.id.mobile_header );
        headerView.setText( getString( R.string. mobile_header ) );

        mobileEditInput = mMyView.findViewById( R.id.mobile );
        // The stored mobile is trimmed before the emptiness check, so a whitespace-only value
        // shows the widget default instead.
        String mobileText = mJni.getMyMobile().trim();
        if ( ! mobileText.isEmpty() )  mobileEditInput.setNumber( mobileText );
        else                           mobileEditInput.setDefault();

        TextView footerView = mMyView.findViewById( R.id.mobile_footer );
        // The instruction text from the adaptor is rendered as HTML, so markup in it is shown
        // formatted.
        footerView.setText( Html.fromHtml( mJni.getMyMobileInstruction() ) );

        mobileEditInput.setOnFocusChangeListener( this );

        nextStepButton = mMyView.findViewById( R.id.button_next_step );
        nextStepButton.setOnClickListener( v -> {
            Log.d( TAG, "Next step button clicked." );
            saveMobileAskUserInitially();
        } );

        return mMyView;
    } // onCreateView

    @Override
    public void onViewCreated( @NonNull View view, @Nullable Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        // Refresh handling runs only while RESUMED, so data that arrives while paused is not acted
        // on.
        mModel.getKkWebServerDataReady().observe( getViewLifecycleOwner(), entity -> {
            if ( getViewLifecycleOwner().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED ) {
                Log.i( TAG, "getKkWebServerDataReady().observe called" );
                doKkWebServerDataReady();
            } // in 'active' state
        } ); // onChanged

        // Unlike the data-ready observer, this also accepts STARTED and CREATED. A verification
        // result is therefore handled even if it arrives while the screen is not in front.
        mModel.getMobileVerificationReturned().observe( getViewLifecycleOwner(), entity -> {
            Lifecycle.State state = getViewLifecycleOwner().getLifecycle().getCurrentState();
            if ( ( state == Lifecycle.State.RESUMED ) || ( state == Lifecycle.State.STARTED ) || ( state == Lifecycle.State.CREATED ) )
            {
                didFinishVerification();
            }
        } );
    } // onViewCreated

    /** reached on interacting with the button on screen.
     * asks the user if sure of the intended mobile after verifying the input is valid, then saves it.
     */
    public void saveMobileAskUserInitially()
    {
        MainActivity mainAct = MainActivity.getInstance();
        if ( mainAct == null ) { Log.e( TAG, "null main activity" ); return; }

        String enteredMobile = mobileEditInput.getNumber();
        // getNumber yields null for text that is no number at all (an empty field gives ""); that
        // is an invalid mobile, not a request to clear it.
        if ( enteredMobile == null )
        {
            Log.i( TAG, "Unparsable mobile" );
            Toast.makeText( MainActivity.getInstance(), R.string.invalid_mobile, Toast.LENGTH_LONG).show();
            return;
        }

        // Comparison ignores case and is not trimmed, unlike the check in onFocusChange.
        Boolean hasChanged     = ! enteredMobile.equalsIgnoreCase( mJni.getMyMobile() );
        Boolean wasConfirmed   = enteredMobile.equalsIgnoreCase( confirmedMobile );
        Boolean validMobile    = mobileEditInput.isValid();

        if ( enteredMobile.isEmpty() ) // user wants to clear the current mobile
        {
            Log.i( TAG, "Empty mobile entered" );
            showSettingMobile( enteredMobile );
            return;
        }

        if ( ! hasChanged ) // same mobile as the current one
        {
            Log.i( TAG, "same mobile address - entered mobile: " + enteredMobile +  " current mobile: " + mJni.getMyMobile() );
            showSettingMobile( enteredMobile );
            return;
        }

        if ( wasConfirmed )
        {
            Log.d( TAG, "User already confirmed mobile previously - no need to confirm again - entered: " + enteredMobile + " confirmed: " + confirmedMobile );
            showSettingMobile( enteredMobile );
            return;
        }

        if ( ! validMobile ) // notify the user that the mobile telephone number is no good
        {
            Log.i( TAG, "Invalid mobile [" + enteredMobile + "]" );
            Toast.makeText( MainActivity.getInstance(), R.string.invalid_mobile, Toast.LENGTH_LONG).show();
            return;
        }

        // a valid changed mobile was entered - ask the user to confirm it before saving it

        final String tempMobileNumberSave = new String( enteredMobile );
        // Nothing is saved on this path until the user answers yes; a no answer leaves the screen
        // open.
        mainAct.userConfirmYesOrNot( getString( R.string.confirm_mobile ),
                                     "<center><b><big>" + enteredMobile + "</big></b><br><br>" + getString( R.string.is_this_correct ) + "</center>",
                                     () -> { // user said yes mobile is good and correctly entered.
                                         // Remembered so that pressing Next again with the same
                                         // number saves it without a second dialog.
                                         confirmedMobile = tempMobileNumberSave; // remember the confirmed mobile
                                         // It is saved once the code sent to it is verified.
                                         mModel.verifyByEmailOrMobile = SharedViewModel.VERIFY_BY_MOBILE;
                                         mModel.pendingVerification = true;
                                         mModel.sendVerificationCode( tempMobileNumberSave );
                                         Navigation.findNavController( mMyView ).navigate( R.id.navigation_verification );
                                     }  );
    } // saveMobileAskUserInitially

    /** leave the fragment and go back to the profile screen */
    public void gobackToProfileTab()
    {
        goBackToPreviousFragment( mMyView );
    } // gobackToProfileTab

    /** saves the mobile to the profile if it changed, clears it if empty,
     *  then leaves the fragment and goes back to the profile screen
     */
    public void showSettingMobile( String showSettingThis )
    {
        Log.i( TAG, "showSettingMobile for [" + showSettingThis + "]" );

        MainActivity mainAct = MainActivity.getInstance();
        if ( mainAct == null ) { Log.e( TAG, "null main activity" ); return; }


        // True when the requested value equals the stored mobile, ignoring case. An empty request
        // with an empty stored mobile lands here, so no delete toast is shown.
        if ( ! ( !showSettingThis.equalsIgnoreCase( mJni.getMyMobile() ) ) )
        {
            Log.d( TAG, "same mobile address - entered mobile: " + showSettingThis +  " current mobile: " + mJni.getMyMobile() );
            if ( ! showSettingThis.isEmpty() ) Toast.makeText(MainActivity.getInstance(), R.string.mobile_same, Toast.LENGTH_LONG).show();
            gobackToProfileTab();
            return;
        }

        if ( showSettingThis.isEmpty() ) // user wants to clear the current mobile
        {
            Log.i( TAG, "Empty mobile entered" );
            // Deletion goes through the shared model rather than the adaptor setter used for
            // non-empty numbers.
            mModel.setEmptyMobile();
            Toast.makeText( mainAct, R.string.mobile_deleted, Toast.LENGTH_LONG).show();
            gobackToProfileTab();
            return;
        }

        mJni.setMyMobile( showSettingThis );

        Toast.makeText( mainAct, R.string.mobile_saved, Toast.LENGTH_LONG).show();
        gobackToProfileTab();
    } // showSettingMobile


    /**
     * Hides the spinner once server data is ready, but only while connected. When disconnected,
     * the spinner is left as is.
     */
    public void doKkWebServerDataReady()
    {
        if ( ! mModel.getIsConnected() ) {
            Log.i( TAG, "doKkWebServerDataReady - not connected" );
            return;
        }

        MainActivity mainAct = MainActivity.getInstance();
        if ( mainAct == null ) { Log.e( TAG, "null main activity" ); return; }
        mainAct.spinningGearHide();

        // This only logs; no request is sent from here in either case.
        if ( ! mModel.pendingVerification ) {
            Log.i( TAG, "doKkWebServerDataReady - no pending request to send - just return" );
        }
    } // doKkWebServerDataReady

    /** user just confirmed the mobile entered is correctly entered, now remember to set the profile for this mobile entered */
    public void userConfirmedMobileCorrect()
    {
        String sendThis = mobileEditInput.getNumber();
        if ( sendThis == null ) // no number at all: invalid, nothing to save or clear
        {
            Toast.makeText( MainActivity.getInstance(), R.string.invalid_mobile, Toast.LENGTH_LONG).show();
            return;
        }
        showSettingMobile( sendThis ); // save the mobile to the profile
    } // userConfirmedMobileCorrect

    /** ask the user this preformatted yes/no messege and handle the yes/noo messege */
    public void userChoice( String title, String doYouWantToContinue )
    {
        String yesAnswer = getString( R.string.yes_on_button );
        String noAnswer = getString( R.string.no_on_button );

        MainActivity mainAct = MainActivity.getInstance();
        if ( mainAct == null ) { Log.e( TAG, "null main activity" ); return; }

        // The dialog is posted to the UI thread, so this method may be called from another thread.
        // The no answer does nothing.
        mainAct.runOnUiThread(() -> mainAct.userChoice(title, doYouWantToContinue, yesAnswer, noAnswer,
                this::userConfirmedMobileCorrect, () -> {}));

    } // userChoice

    private void hideKeyboard()
    {
        MainActivity mainAct = MainActivity.getInstance();
        if ( mainAct == null ) { Log.e( TAG, "null main activity" ); return; }

        InputMethodManager imm = (InputMethodManager) mainAct.getSystemService( Context.INPUT_METHOD_SERVICE );
        // Uses the input widget's window token, so the field must have been created in
        // onCreateView before this runs.
        imm.hideSoftInputFromWindow( mobileEditInput.getWindowToken(), 0);
    }

    public void goBackToPreviousFragment(View view)
    {
        hideKeyboard();

        // The view must be attached to a navigation host. A false return from popBackStack means
        // there was nothing to pop and the screen stays.
        NavController navController = Navigation.findNavController( view) ;
        if ( ! navController.popBackStack() )
        {
            Log.e( TAG, "navController.popBackStack returned false - something is wrong. " ); // this should never happen
        }
    } // goBackToPreviousFragment

    /** what to do when the mobile input loses focus.
     * @param view
     * @param hasFocus has this view just got focus on this text widget
     */
    @Override
    public void onFocusChange( View view, boolean hasFocus)
    {
        // Only reacts when focus is lost; gaining focus does nothing.
        MainActivity mainAct = MainActivity.getInstance();   if ( mainAct == null ) { Log.e( TAG, "null main activity" ); return; }
        if ( !hasFocus )
        {
            // Looks up the view by its own id, which returns the view itself or a matching child,
            // and casts it to the phone widget.
            IntlPhoneInput phoneInputView = view.findViewById( view.getId() ); // get the id of this view from the view copy and get the IntlPhoneInput that matches that
            if ( view.getId() == R.id.mobile ) {
                final String phoneNumber = phoneInputView.getNumber();
                final String phoneNumberPrev = mJni.getMyMobile();
                // Trimmed, case-insensitive match with the stored mobile means no change, so no
                // toast. A null number falls through to the validity check.
                if ( phoneNumber != null && phoneNumber.trim().equalsIgnoreCase( phoneNumberPrev.trim() ) ) return; // same number no change - ignore
                // Validity is read from the fragment's field, not from phoneInputView. Both refer
                // to the same widget only when the id is R.id.mobile.
                if ( mobileEditInput.isValid() )
                {
                    Toast.makeText( MainActivity.getInstance(), R.string.mobile_accepted_connect_kk, Toast.LENGTH_LONG).show();
                    // This logs the widget object, not the number text.
                    Log.i( TAG, "My mobile entered [" + phoneInputView + "]" );
                } else {
                    Log.i( TAG, "Invalid mobile [" + phoneInputView + "]" );
                    Toast.makeText( MainActivity.getInstance(), R.string.invalid_mobile, Toast.LENGTH_LONG).show();

                } // valid phone number or not

            }  else {
                Log.e( TAG, "Unexpected id only ecpecting mobile [" + view.getId() + "]" );
            }
        } // focus left this widget
    } // onFocusChange / text widget

} // class MobileFragment
