/*
 * Drives the screen that shows and changes the connection to the kk service. It draws the connect
 * button tint, the status text, a spinner, the free/premium switch, the current server and
 * service, and a data-used bar. The fragment keeps no connection state of its own: flags live in a
 * SharedViewModel scoped to MainActivity, and the real state is read from JniAdaptorSingleton.
 * onCreate obtains the model, onCreateView caches views and wires listeners, and onViewCreated
 * registers LiveData observers that route status messages through do* handlers to the show*
 * methods before redisplayView redraws everything. Most observers act only while the view is
 * RESUMED, and several cross-check the message against jni or model flags before acting.
 */
package com.kk.androidclient.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.JniAdaptorSingleton;
import com.kk.androidclient.util.KkApp;
import com.kk.androidclient.util.SharedViewModel;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

/**
 * ConnectFragment:  show the connection status. Also start or stop connecting to
 * kk service
 */
public class ConnectFragment extends Fragment {
    private static final String TAG = "ConnectFragment";

    /**
     * Minimum gap between two premium/free switches while connected; 5 s is 5000 ms, compared
     * against mModel.previousSwtichTimestamp in tooSoonToSwitch.
     */
    private static final long MIN_WAIT_TIME_MS_NEXT_SWITCH = TimeUnit.SECONDS.toMillis(5);

    private TextView mMsgAboveButton;
    private TextView mCurrentServerPrompt;
    private TextView mCurrentServerTextView;
    private ProgressBar mProgressSpinner;
    private TextView mCurrentServiceTextView;
    private ProgressBar mDataUsedProgressBar;
    private TextView mDataUsedProgressBarText;
    /**
     * Holds either JniAdaptorSingleton.DATA_PERCENT or DATA_FRACTION; onCreateView resets it to
     * percent whenever the view is recreated.
     */
    private int mDataUsedProgressBarTextPerCentOrFraction; // when click it toggle between the 2 display options

    private Button mOrderButton;

    private SharedViewModel mModel;

    /**
     * Every connection, region, service and data query in this fragment goes through this single
     * adaptor instance, fetched once at field initialisation.
     */
    JniAdaptorSingleton mJni = JniAdaptorSingleton.getInstance(null);

    View mConnectView;

    /**
     * Wraps the data-used bar and text; detached from parentLayout for the free service and
     * re-added for premium, so this reference is the only way back to it while it is detached.
     */
    LinearLayout premiumLayout;

    TextView service_desc_msg;

    /**
     * True shows service names and false shows service details in mCurrentServiceTextView; flipped
     * by toggleServiceNameDetails and reset to true in onCreateView and
     * displayFreeOrPremiumBasedOnSwitch.
     */
    boolean mCurrentServiceTextViewShowName = true;

    /**
     * Kept in a field so setPremiumSwitchCheckedNoListener can detach and reattach the same
     * instance; only user taps on the switch reach userSwitchedPremiumService.
     */
    private CompoundButton.OnCheckedChangeListener mSwitchListener = (btn, flag) -> userSwitchedPremiumService(flag);

    Switch premiumSwitch;

    /**
     * Static, so it is shared by every instance of this fragment;
     * startToggleServiceNameDetailTimer replaces it on each run, and onPause cancels whichever
     * timer is current.
     */
    static Timer toggleServiceNameDetailTimer;

    // the layout holding the current service. Needed for the GUI adjustment when adding/removing
    // the premium layout
    ConstraintLayout parentLayout;

    FloatingActionButton mConnectButton;

    /**
     * Writes the model's connected flag into the bundle under "IsConnected"; onActivityCreated
     * reads it back with the same key, so both places must change together. It relies on mModel
     * having been set in onCreate.
     */
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save connected status in savedInstanceState, so it can be restored after the view is recreated
        // - for example, when switching landscape/portrait mode
        if (savedInstanceState == null) {
            Log.d(TAG, "onSaveInstanceState - null outState");
            return;
        }

        savedInstanceState.putBoolean("IsConnected", mModel.getIsConnected());

        Log.d(TAG, "onSaveInstanceState - IsConnected:" + mModel.getIsConnected() + " saved into savedInstanceState");
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null) {
            Log.d(TAG, "onActivityCreated - null savedInstanceState");
            return;
        }

        mModel.setIsConnected(savedInstanceState.getBoolean("IsConnected", false));
        Log.d(TAG, "onActivityCreated - IsConnected:" + mModel.getIsConnected() + " read from savedInstanceState");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "onResume() called");

        // always show actual connection status in case status from Kk and its display don't match - possible when rotating screen
        showConnectionStatus();

        // When MainActivity has no running instance, the deep-link navigation, the announcement
        // and the name/detail timer are all skipped for this resume.
        MainActivity runningActivity = MainActivity.getInstance();
        if (runningActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }
        runningActivity.deeplinkNavigateFromTabToFragment();

        showInitialSnackbarMsg();
        // Restarts the name/detail flipping that onPause cancelled.
        startToggleServiceNameDetailTimer();
    }

    public void onPause() {
        super.onPause();
        // the name/detail flips only while this screen is in front
        if (toggleServiceNameDetailTimer != null) toggleServiceNameDetailTimer.cancel();
    }

    /**
     * Inflates the layout and caches every view the show* methods later touch, so those methods
     * expect this to have run first.
     */
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for the fragment
        Log.w(TAG, "onCreateView");
        mConnectView =
                inflater.inflate(R.layout.fragment_connect, container, false);

        parentLayout = mConnectView.findViewById(R.id.current_service_layout);
        premiumLayout = mConnectView.findViewById(R.id.dataUsedProgressBar_layout);
        service_desc_msg = mConnectView.findViewById(R.id.free_or_premium_service_msg);

        premiumSwitch = mConnectView.findViewById(R.id.premium_switch);
        premiumSwitch.setText(R.string.go_premium);
        // Only this initial attachment is direct; every later programmatic change of the switch
        // goes through setPremiumSwitchCheckedNoListener so it is not mistaken for a user tap.
        premiumSwitch.setOnCheckedChangeListener(mSwitchListener);

        mMsgAboveButton = mConnectView.findViewById(R.id.connect_button_text);

        mCurrentServerPrompt = mConnectView.findViewById(R.id.current_server_prompt);

        mCurrentServerTextView = mConnectView.findViewById(R.id.current_server_name);
        // Tapping the server name opens the server list through the navigation graph.
        mCurrentServerTextView.setOnClickListener((v) -> Navigation.findNavController(v).navigate(R.id.navigation_server_list));

        mProgressSpinner = mConnectView.findViewById(R.id.progress_spinner);

        mConnectButton = mConnectView.findViewById(R.id.connect_fab);

        mOrderButton = mConnectView.findViewById(R.id.btnOrderService);

        // Must come after mConnectButton and mOrderButton are looked up, because setClickListener
        // dereferences both.
        setClickListener();  // push button listener

        mDataUsedProgressBar = mConnectView.findViewById(R.id.dataUsedProgressBar);
        mDataUsedProgressBarText = mConnectView.findViewById(R.id.dataUsedProgressBarText);
        // The data-used text starts as a percentage; taps on the text or the bar switch it to a
        // fraction and back.
        mDataUsedProgressBarTextPerCentOrFraction = JniAdaptorSingleton.DATA_PERCENT;

        // when click on the text, toggle between the 2 display options
        mDataUsedProgressBarText.setOnClickListener((v) -> toggleDataUsedDisplay());
        // same with when click on the progress bar
        mDataUsedProgressBar.setOnClickListener((v) -> toggleDataUsedDisplay());

        mCurrentServiceTextView = mConnectView.findViewById(R.id.current_service);
        mCurrentServiceTextViewShowName = true;

        // A tap flips the display at once and schedules a fresh automatic flip 6 s later.
        mCurrentServiceTextView.setOnClickListener((v) ->
                {
                    toggleServiceNameDetails();
                    startToggleServiceNameDetailTimer();
                });

        startToggleServiceNameDetailTimer();

        Log.w(TAG, "onCreateView - done ");
        return mConnectView;
    }

    /**
     * Inverts the name/detail flag and redraws; showCurrentService posts the update to the UI
     * thread, so this may be called from the timer callback.
     */
    private void toggleServiceNameDetails() {
        mCurrentServiceTextViewShowName = !mCurrentServiceTextViewShowName;
        showCurrentService();
    }

    /**
     * Registers the observers with the view lifecycle owner so they stop when the view is
     * destroyed, then draws the whole screen. If onCreate could not obtain the model, nothing is
     * registered and nothing is redrawn.
     */
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mModel == null) {
            Log.e(TAG, "onViewCreated - mModel null - just return");
            return;
        }

        // Only act on the premium flag when the view is resumed; otherwise there may be no view to redraw.
        LiveData<Boolean> premiumServiceFlag = mModel.getPremiumServiceFlag();
        // The callback re-reads the LiveData rather than using its argument; Boolean.TRUE.equals
        // turns a null value into false, so null selects the free service.
        premiumServiceFlag.observe(getViewLifecycleOwner(),
                (flag) ->
                {
                    Lifecycle.State lcstate = getViewLifecycleOwner().getLifecycle().getCurrentState();
                    if (lcstate == Lifecycle.State.RESUMED) {
                        Log.i(TAG, "getPremiumServiceFlag().observe called lifecycle state:" + lcstate
                                + " -- premiumFlag:" + premiumServiceFlag.getValue());

                        // For example, a value of true while resumed leads to
                        // switchPremiumService(true) and then displayServer.
                        doSwitchPremiumService(Boolean.TRUE.equals(premiumServiceFlag.getValue()));
                    } else
                        Log.i(TAG, "getPremiumServiceFlag().observe called with unexpected lifecycle state:" + lcstate
                                + " - premiumFlag:" + premiumServiceFlag.getValue());
                });

        // this is used to track Kk web server response
        mModel.getKkWebServerDataReady().observe(getViewLifecycleOwner(),
                (itDoesnMatter) ->
                {
                    // Web-server data is applied only while resumed; delivered while merely
                    // started, it is dropped.
                    if (getViewLifecycleOwner().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                        Log.i(TAG, "getKkWebServerDataReady().observe called");

                        doKkWebServerDataReady();
                    }
                });

        // Unlike most observers here, there is no RESUMED check, so the bar also refreshes while
        // the view is only started.
        mModel.getUsedDataReceived().observe(getViewLifecycleOwner(),
                (dataUsedBytes) ->
                {
                    Log.d(TAG, "getUsedDataReceived().observe called");

                    // The byte count passed in is ignored; showDataUsed reads the totals from jni
                    // again.
                    doUsedDataReceived(dataUsedBytes);
                });

        mModel.getNoNetworkMsgReceived().observe(getViewLifecycleOwner(),
                (flag) ->
                {
                    if (getViewLifecycleOwner().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                        Log.i(TAG, "getNoNetworkMsgReceived().observe called");

                        doNoNetworkMsgReceived();
                    }
                });

        // Ignore a spurious Disconnected message if Kk is really connected.
        mModel.getDisconnectedMsgReceived().observe(getViewLifecycleOwner(),
                (flag) ->
                {
                    if (getViewLifecycleOwner().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                        // The message is trusted only if jni also reports no connection; otherwise
                        // the screen keeps its connected look.
                        if (!mJni.isKkConnected()) {
                            Log.i(TAG, "getDisconnectedMsgReceived().observe called - doDisconnectedMsgReceived");

                            doDisconnectedMsgReceived();
                        } else {
                            Log.i(TAG, "getDisconnectedMsgReceived().observe called - false alarm");
                        }
                    }
                });

        // Disconnection with a reason code; only acted on if Kk is really not connected.
        mModel.getDisconnectedBecauseMsgReceived().observe(getViewLifecycleOwner(),
            (mReasonCode) ->
            {
                // The reason code is only logged, here and in doDisconnectedMsgReceived(int).
                if (getViewLifecycleOwner().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                    Log.i(TAG, "getDisconnectedBecauseMsgReceived().observe called because of " + mReasonCode);
                    if (!mJni.isKkConnected()) {
                        Log.i(TAG,
                                "getDisconnectedBecauseMsgReceived() - kk is really NOT connected - so this is real:  "
                                        + mReasonCode);

                        // This overload does not refresh the server-location visibility, unlike
                        // the no-argument one.
                        doDisconnectedMsgReceived(mReasonCode);
                    }
                }
            });


        mModel.getDisconnectingMsgReceived().observe(getViewLifecycleOwner(),
                (flag) ->
                {
                    // The model's disconnecting flag must still be set, otherwise the message is
                    // treated as stale.
                    if (getViewLifecycleOwner().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                        // Ignore a false "Disconnecting" message when not actually disconnecting.
                        if (mModel.getDisconnecting()) {
                            Log.i(TAG, "getDisconnectingMsgReceived().observe called - doDisconnectingMsgReceived");
                            doDisconnectingMsgReceived();
                        } else {
                            Log.i(TAG, "getDisconnectingMsgReceived().observe called - false alarm");
                        }
                    }
                });

        // No RESUMED check here, so the connecting display can also be drawn while the view is
        // only started, as long as the model says it is connecting.
        mModel.getConnectingMsgReceived().observe(getViewLifecycleOwner(),
                (flag) ->
                {
                    // no lifecycle state check here, unlike the other LiveDatas
                    Log.i(TAG, "getConnectingMsgReceived().observe called ");

                    // Ignore a false "Connecting" message when not actually connecting.
                    if (mModel.getConnecting()) {
                        Log.i(TAG, "getConnectingMsgReceived().observe called - doConnectingMsgReceived");
                        doConnectingMsgReceived();
                    } else {
                        Log.i(TAG, "getConnectingMsgReceived().observe called - false alarm");
                    }
                });

        mModel.getConnectedMsgReceived().observe(getViewLifecycleOwner(),
                (flag) ->
                {
                    // Connected is shown only if jni confirms the connection at the time the
                    // message is handled.
                    if (getViewLifecycleOwner().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                        // only act if Kk is really connected
                        if (mJni.isKkConnected()) {
                            Log.i(TAG, "getConnectedMsgReceived().observe called - doConnectedMsgReceived");

                            doConnectedMsgReceived();
                        } else {
                            Log.i(TAG, "getConnectedMsgReceived().observe called - false alarm");
                        }
                    }
                });


        // when kk doesn't respond for a while - change display so user can move on
        mModel.getKkDisconnecting().observe(getViewLifecycleOwner(),
                (flag) ->
                {
                    // Shows the disconnecting display after kk stops responding, but only if the
                    // model still says it is disconnecting.
                    if (getViewLifecycleOwner().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                        // Do nothing if kk is really disconnected by now
                        if (mModel.getDisconnecting()) {
                            Log.i(TAG, "getKkDisconnecting().observe called");

                            showDisconnecting();
                        } else {
                            Log.i(TAG, "getKkDisconnecting().observe called - false alarm");
                        }
                    }
                });

        mModel.getKkTimedOutShowNotConnected().observe(getViewLifecycleOwner(),
                (flag) ->
                {
                    // Unlike the disconnect messages, this timeout is not cross-checked with jni
                    // before the not-connected display is drawn.
                    if (getViewLifecycleOwner().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                        Log.i(TAG, "getKkTimedOutShowNotConnected().observe called");

                        showNotConnected();
                    }
                });

        // if Connection time out, may be Kk just take a little long. So retry display with
        // "connected" state
        mModel.getKkTimedOutShowConnected().observe(getViewLifecycleOwner(),
                (flag) ->
                {
                    // After a connection timeout the screen is drawn as connected, without
                    // checking jni first.
                    if (getViewLifecycleOwner().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                        Log.i(TAG, "getKkTimedOutShowConnected().observe called");

                        showConnected();
                    }
                });

        // Runs after every observer is registered, so the first redraw uses whatever the model and
        // jni hold now.
        redisplayView();
    }

    /**
     * Picks the go-premium or the premium message from jni depending on the switch, and renders it
     * as HTML.
     */
    private void setServiceDescription() {
        String freeServiceMessage = mJni.getGoPremiumMessage();
        String premiumServiceMessage = mJni.getPremiumMessage();

        String msg = freeServiceMessage;

        if (premiumSwitch.isChecked()) {
            msg = premiumServiceMessage;
        }
        service_desc_msg.setText(Html.fromHtml(msg));
    }

    /**
     * The order matters: the premium flag is synced from jni before the switch is set from it, and
     * the connection status is drawn before the initial connect is considered.
     */
    private void redisplayView() {
        // redraw everything on this screen from the current state, e.g. after the view is recreated
        showCurrentService();

        setServiceDescription();

        showDataUsed();

        showOrHideServerLocations();

        MainActivity runningActivity = MainActivity.getInstance();
        if (runningActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }
        // With no running MainActivity the method returns here, so region name, premium sync and
        // connection start are all skipped.
        runningActivity.setToolbarTitleWithVersion();

        setCurrentRegionName();

        boolean savedPremiumSvcFlag = mJni.getUsePremiumService();
        if (mModel.isPremium != savedPremiumSvcFlag) {
            doSwitchPremiumService(savedPremiumSvcFlag);
            mModel.isPremium = savedPremiumSvcFlag;
        }

        // when switching from other screens to the connect screen - use the flags in the model and update displays & states
        setPremiumSwitchCheckedNoListener(mModel.isPremium);

        // Reads the switch position just set from mModel.isPremium and redraws the free or premium
        // elements to match.
        displayFreeOrPremiumBasedOnSwitch(); // use the flag to display things on this screen

        // The flag is cleared before connecting, so a later redisplay does not start a second
        // connection from the same click.
        if (mModel.getIAgreeClickedJustNow()) {
            Log.w("ConnectFragment", "User just clicked I agree, let's start connecting kk");

            mModel.setIAgreeClickedJustNow(false);
            makeInitialConnect();
        }

        // Draws the button and message from the model's connecting, disconnecting and connected
        // flags at this point.
        showConnectionStatus();

        // do this last, after all final decisions have been made
        // and ready to kick off the initial connection
        if (mModel.getKkJustStarted()) {
            // Cleared first, so only the first redisplay after start-up can trigger the initial
            // connection, and only if not already connected.
            mModel.setKkJustStarted(false);

            if (!mModel.getIsConnected()) {
                Log.i(TAG, "about to start initial  kk  connection - makeInitialConnect()");
                makeInitialConnect();
            }
        }
    }

    /**
     * Obtains the SharedViewModel from a ViewModelProvider owned by MainActivity, so it is shared
     * with anything else that uses the same owner. If the activity is not running, mModel stays
     * null.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.w(TAG, "onCreate");
        MainActivity runningActivity = MainActivity.getInstance();
        if (runningActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }
        mModel = new ViewModelProvider(runningActivity).get(SharedViewModel.class);

        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "null context");
            return;
        }

        if (mJni.isKkConnected()) {
            Log.d(TAG, "onCreate: Kk was connected. Let's get the data used. ");
        } else if (!mModel.getIsConnected()) {
            Log.d(TAG, "onCreate: Kk was connected. calling tiggerDataCallback for the 2nd time. ");
        }

        Log.w(TAG, "onCreate - done ");
    }

    // ***********************  Kk library related *************************

    public void doDisconnectingMsgReceived() {
        showDisconnecting();
    }

    public void doConnectingMsgReceived() {
        showConnecting();
    }

    /**
     * Connected state: copies jni's current region index into both the selected and the prior
     * region fields of the model, then shows that server name and the server-location views.
     */
    public void doConnectedMsgReceived() {
        showConnected();

        int currentRegionIndex = mJni.getCurrentRegionIndex();
        mModel.setSelectedRegionIndex(currentRegionIndex);
        mModel.setPriorSelectedRegionPos(currentRegionIndex);

        displayServer();

        showOrHideServerLocations();
    }

    public void doNoNetworkMsgReceived() {
        showNoNetwork();
    }

    public void doDisconnectedMsgReceived(int reason) {
        Log.d(TAG, "doDisconnectedMsgReceived: reason - " + reason);

        showNotConnected();
    }

    /**
     * Besides drawing the not-connected state, it refreshes the server-location visibility, which
     * the reason-code overload does not.
     */
    public void doDisconnectedMsgReceived() {
        showNotConnected();

        showOrHideServerLocations();
    }

    /**
     * The argument is not used; the displayed totals always come from jni.
     */
    public void doUsedDataReceived(long newDataUsed) {
        showDataUsed();
    }

    /**
     * called after Kk web server responding and need to redisplay things on the view:
     * switches to the service stored in jni and updates the current service
     */
    public void doKkWebServerDataReady() {
        // Applies the service type stored in jni; switchPremiumService returns at once when the
        // model already matches.
        switchPremiumService(mJni.getUsePremiumService());

        // Update the redrawn view - use the appropriate free or premium info for the view elements
        redisplayView();

        // When connected, the service text and server-location views are refreshed again after the
        // full redraw.
        if (mModel.getIsConnected()) {
            showCurrentService();

            showOrHideServerLocations();
        } else
            Log.i(TAG, "doKkWebServerDataReady - not connected");
    }

    /**
     * The server name is redrawn even when switchPremiumService returns early because nothing
     * changed.
     */
    public void doSwitchPremiumService(boolean flag) {
        switchPremiumService(flag);

        displayServer();
    }

    /**
     * set the default region for the given service type and show it
     */
    public void selectDefaultRegion(boolean isPremium) {
        MainActivity runningActivity = MainActivity.getInstance();
        if (runningActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }
        // The activity stores the default region in the model; displayServer then reads the
        // model's selected index to show it.
        runningActivity.setDefaultRegionInModel(isPremium);

        // Show the default server name right away
        displayServer();
    }

    /**
     * When user tries to switch too often
     */
    public boolean tooSoonToSwitch() {
        // Checks the time and also records it. For example, with a previous switch at 10,000 ms, a
        // call at 13,000 ms gives a limit of 15,000 ms, so it is too soon; a call at 16,000 ms is
        // allowed and stores 16,000 as the new timestamp.
        long thisMoment = System.currentTimeMillis();
        long switchIsTooSoonAfterThisTime = mModel.previousSwtichTimestamp + MIN_WAIT_TIME_MS_NEXT_SWITCH;

        if (switchIsTooSoonAfterThisTime > thisMoment) {
            Log.i(TAG, "Too soon to switch again: " + TimeUnit.MILLISECONDS.toSeconds(MIN_WAIT_TIME_MS_NEXT_SWITCH)
                    + " previousSwtichTimestamp:" + mModel.previousSwtichTimestamp
                    + " now:" + thisMoment
                    );
            return true;
        }

        // now do switch
        mModel.previousSwtichTimestamp = thisMoment;
        return false;
    }

    /**
     * Called when the user changes the premium switch
     */
    public void userSwitchedPremiumService(boolean flag) {
        // The || and && short-circuit, so tooSoonToSwitch runs, and records a timestamp, only when
        // kk is connected and neither connecting nor disconnecting.
        if (mModel.getConnecting()              // too early to switch when connecting
                || mModel.getDisconnecting()    // too early to switch when disconnecting
                || (mJni.isKkConnected() && tooSoonToSwitch())) {  // can't switch too fast
            Log.w(TAG, "userSwitchedPremiumService rejected - kk connecting/disconnecting or too soon to switch");

            Toast.makeText(KkApp.getContext(), R.string.wait_a_little_to_retry,
                    Toast.LENGTH_LONG).show();

            // flag is the position the user just chose, so !flag puts the switch back without
            // firing this listener again.
            setPremiumSwitchCheckedNoListener(!flag); // reset switch to the previous position whether it is to go premium or to go free

            return;
        }
        switchPremiumService(flag);

        // Only a switch to free shows the activity's message, posted to the UI thread.
        if (!flag) {
            MainActivity runningActivity = MainActivity.getInstance();
            if (runningActivity == null) {
                Log.e(TAG, "userSwitchedPremiumService - null main activity");
                return;
            }
            runningActivity.runOnUiThread(() -> runningActivity.showMessageSwitchingToFreeMode());
        }
    }

    /**
     * Detaching the listener keeps programmatic changes from being treated as user switches, which
     * would rerun the checks and could start a reconnect.
     */
    private void setPremiumSwitchCheckedNoListener(boolean newValue) {
        // set switch position without calling its checked change listener
        premiumSwitch.setOnCheckedChangeListener(null); // remove the listener before changing the position
        premiumSwitch.setChecked(newValue);
        premiumSwitch.setOnCheckedChangeListener(mSwitchListener); // add the listener back
    }

    /**
     * Switch Premium service.
     * Free = !(premium service).
     */
    public void switchPremiumService(boolean flag) {
        // A repeated value stops here, before any region, display or reconnect work.
        if (mModel.isPremium == flag) {
            Log.i(TAG, "switchPremiumService - same value as before, no change - just return");
            return;
        }
        // The switch is set first because displayFreeOrPremiumBasedOnSwitch copies the switch
        // position into mModel.isPremium.
        setPremiumSwitchCheckedNoListener(flag);

        // The default region for the new service type is chosen before the screen is redrawn, so
        // the server name matches the new service.
        selectDefaultRegion(flag);

        displayFreeOrPremiumBasedOnSwitch();

        MainActivity runningActivity = MainActivity.getInstance();
        if (runningActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }

        runningActivity.prolongConnection();

        stopOrStartAdBasedOnSwitch();

        // When connected, the jni flag is written too, then a disconnect is started with the
        // reconnect flag set, so the reconnect uses the new mode. When not connected,
        // mModel.isPremium was already updated from the switch by
        // displayFreeOrPremiumBasedOnSwitch, or left unchanged if the initial checkin is not done.
        if (mModel.getIsConnected()) {
            mJni.setUsePremiumService(mModel.isPremium);
            disconnectReconnect();
        } else {
            // update flag value in jni here.
            mJni.setUsePremiumService(mModel.isPremium);
        }
    }

    public void stopOrStartAdBasedOnSwitch() {
        MainActivity runningActivity = MainActivity.getInstance();

        if (runningActivity == null) {
            Log.e(TAG, "stopOrStartAdBasedOnSwitch - null main activity");
            return;
        }
    }

    /**
     * Updates the screen for the free or premium service, according to the switch:
     * service name, data used, service description and the premium layout
     */
    public void displayFreeOrPremiumBasedOnSwitch() {
        // If the initial checkin is not done, the switch is hidden and mModel.isPremium and the
        // premium layout are left as they were.
        Log.i(TAG, "displayFreeOrPremiumBasedOnSwitch - start ");

        // must wait until initial checkin is done
        if (!mJni.initialKkCheckinDone()) {
            premiumSwitch.setVisibility(View.INVISIBLE);

            Log.i(TAG, "initial checkin with kk not yet done - about to auto start kk - toggleConnectDisconnectLater()");
            return;
        }

        MainActivity runningActivity = MainActivity.getInstance();

        if (runningActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }

        // The switch is shown again once checkin is done, even if it was hidden earlier.
        premiumSwitch.setVisibility(View.VISIBLE);

        runningActivity.showBottomNavigationBar(true);

        // After a change of service the service names are shown first, not the details.
        mCurrentServiceTextViewShowName = true;

        // This is the point where a switch change reaches mModel.isPremium, which
        // switchPremiumService then writes to jni.
        mModel.isPremium = premiumSwitch.isChecked();

        // Display changed service
        showCurrentService();
        Log.i(TAG, "displayFreeOrPremiumBasedOnSwitch - showCurrentService - called  ");

        // display changed services: data used and service description
        showDataUsed();

        setServiceDescription();

        if (premiumSwitch.isChecked()) {
            Log.i(TAG, "displayFreeOrPremiumBasedOnSwitch - premium service  ");

            // hasParent prevents adding a view that already has a parent, which addView rejects,
            // and removing a view that is already detached.
            if (!hasParent(premiumLayout)) {
                Log.i(TAG, "displayFreeOrPremiumBasedOnSwitch - add premium layout & its subviews  ");

                // add premium view back
                parentLayout.addView(premiumLayout);
            }
        } else {
            Log.i(TAG, "displayFreeOrPremiumBasedOnSwitch - free service  ");

            // remove premium view
            if (hasParent(premiumLayout)) {
                Log.i(TAG, "displayFreeOrPremiumBasedOnSwitch - remove premium layout & its subviews  ");

                parentLayout.removeView(premiumLayout);
            }
        }

        Log.i(TAG, "displayFreeOrPremiumBasedOnSwitch - done  ");
    }

    /**
     * Only acts when connected; the reconnect flag is set before the background disconnect starts,
     * so it is already in place when the disconnect runs.
     */
    public void disconnectReconnect() {
        Log.i(TAG, "disconnectReconnect - start  ");

        MainActivity runningActivity = MainActivity.getInstance();

        if (runningActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }

        if (!mModel.getIsConnected()) {
            Log.i(TAG, "disconnectReconnect - kk not connected - no need to disconnect "
                    + "& reconnect as a result switching between premium and free services  ");

            return;
        }

        // reconnect once the disconnection is done
        mModel.setConnectAfterDisconnectFlag(true);
        runningActivity.disconnectKkInBackground();
    }

    /**
     * A null view counts as having no parent.
     */
    public boolean hasParent(View view) {
        return view != null && view.getParent() != null;
    }

    /**
     * Shows the name at the model's selected index, falling back to the first name when the index
     * is out of range. For example, with 3 names, index 5 or -1 shows names[0], and an empty array
     * shows an empty string.
     */
    public void displayServer() {
        String[] regionDisplayNames = mJni.getRegionDisplayNames();
        String newRegionDisplayName = "";

        int regionIndex = mModel.getSelectedRegionIndex();
        if (regionIndex >= 0 && regionIndex < regionDisplayNames.length) {
            newRegionDisplayName = regionDisplayNames[regionIndex];
        } else if (regionDisplayNames.length > 0) {
            newRegionDisplayName = regionDisplayNames[0];
        }

        if (mCurrentServerTextView != null)
            mCurrentServerTextView.setText(newRegionDisplayName);
    }

    /**
     * Same fallback as displayServer, but based on the prior selected position and without a null
     * check, so it expects onCreateView to have run.
     */
    private void setCurrentRegionName() {
        String[] regionDisplayNames = mJni.getRegionDisplayNames();
        String newRegionDisplayName = "";

        int priorpos = mModel.getPriorSelectedRegionPos();
        if (priorpos >= 0 && priorpos < regionDisplayNames.length) {
            newRegionDisplayName = regionDisplayNames[priorpos];
        } else if (regionDisplayNames.length > 0) {
            newRegionDisplayName = regionDisplayNames[0];
        }
        mCurrentServerTextView.setText(newRegionDisplayName);
    }

    /**
     * The announcement appears only for the free service, and not right after start-up or while
     * connecting.
     */
    public void showInitialSnackbarMsg() {
        if (!mModel.getKkJustStarted() && !mModel.getConnecting()) {

            if (!mModel.isPremium) {
                MainActivity runningActivity = MainActivity.getInstance();

                if (runningActivity != null) {
                    runningActivity.showAnAnnouncement(true);
                }
            }
        } else {
            Log.i(TAG, "app just started, or connecting, don't show announcement yet");
        }
    }

    // **********************************  GUI related code **********************************

    /**
     * set actions of the connect button and the order service button
     */
    private void setClickListener() {
        Log.d(TAG, "setClickListener");

        // The request direction is taken from jni's actual state at tap time, not from the button
        // color, and is stored in the model before the toggle.
        mConnectButton.setOnClickListener((v) ->
        {
            if (mJni.isKkConnected()) {
                mModel.userRequestedDisconnect = true;
                mModel.userRequestedConnect = false;
            } else {
                mModel.userRequestedDisconnect = false;
                mModel.userRequestedConnect = true;
            }
            toggleConnectDisconnect();
        });

        mOrderButton.setOnClickListener((v) ->
        {
            Log.d(TAG, "Order Service button clicked.");
            Navigation.findNavController(v).navigate(R.id.navigation_service_list);
        });
    }

    // start the initial connection, or ask for the agreement first
    public void makeInitialConnect() {
        // Until the terms are agreed, this navigates to the agreement screen instead of
        // connecting; the I-agree flag later brings redisplayView back here.
        MainActivity runningActivity = MainActivity.getInstance();

        if (runningActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }

        if (!mModel.isTosAgreed()) {
            Log.i(TAG, "In Connect fragment, about to navigate to Agreement fragment ");
            NavController navController = Navigation.findNavController(runningActivity, R.id.nav_host_fragment);
            navController.navigate(R.id.action_navigation_connect_to_navigation_agreement);
        } else {
            runningActivity.makeInitialConnect();
        }
    }

    /**
     * Same agreement gate as makeInitialConnect; only after agreement does the activity toggle the
     * connection.
     */
    public void toggleConnectDisconnect() {
        MainActivity runningActivity = MainActivity.getInstance();

        if (runningActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }

        if (!mModel.isTosAgreed()) {
            NavController navController = Navigation.findNavController(runningActivity, R.id.nav_host_fragment);
            navController.navigate(R.id.action_navigation_connect_to_navigation_agreement);
        } else {
            runningActivity.toggleConnectDisconnect();
        }
    }

    /**
     * FRACTION becomes PERCENT and any other value becomes FRACTION, then the text is redrawn.
     */
    public void toggleDataUsedDisplay() {
        mDataUsedProgressBarTextPerCentOrFraction = mDataUsedProgressBarTextPerCentOrFraction == JniAdaptorSingleton.DATA_FRACTION
                ? JniAdaptorSingleton.DATA_PERCENT : JniAdaptorSingleton.DATA_FRACTION;
        showDataUsed();
    }

    public void showNoNetwork() {
        Log.d(TAG, "showNoNetwork");

        // there is no network. so kk was not started, or is already stopped
        showNotConnected();

        Toast.makeText(KkApp.getContext(), R.string.MsgNoNetwork,
                Toast.LENGTH_LONG).show();
    }

    /**
     * The text update is posted to the UI thread, and the switch is read when the posted code
     * runs. If jni reports no valid account number, the previous text stays.
     */
    public void showCurrentService() {
        Log.d(TAG, " showCurrentService");

        if (mCurrentServiceTextView == null) {
            Log.d("ConnectFeagment", "mCurrentServiceTextView null - idled for too long? Just return and continue.");
            return;
        }

        MainActivity runningActivity = MainActivity.getInstance();
        if (runningActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }
        runningActivity.runOnUiThread(() -> {
            Log.d(TAG, "showCurrentService - runOnUiThread");
            if (mJni.isAccountNumberValid()) {
                boolean usePremium = premiumSwitch.isChecked();

                String serviceMsg;
                if (mCurrentServiceTextViewShowName)
                    serviceMsg = mJni.getServiceNames(usePremium);
                else
                    serviceMsg = mJni.getServiceDetails(usePremium);

                mCurrentServiceTextView.setText(Html.fromHtml(serviceMsg));
            }
        });

        Log.d(TAG, " showCurrentService - done");
    }

    /**
     * Each run flips name and details and then calls this method again, so it repeats every 6000
     * ms until onPause cancels the current timer.
     */
    public void startToggleServiceNameDetailTimer() {
        long toggleIntervalMs = 6 * 1000;

        Log.d(TAG, "startToggleServiceNameDetailTimer - Timer set to fire in " + (toggleIntervalMs/1000) + " s");

        MainActivity runningActivity = MainActivity.getInstance();
        if (runningActivity == null) {
            Log.e(TAG, "null main activity");
            return;
        }

        // toggle between service names and details, then schedule the next toggle
        toggleServiceNameDetailTimer = runningActivity.runTaskInBackground(toggleIntervalMs, toggleServiceNameDetailTimer,
                () -> {
                    Log.d(TAG, "startToggleServiceNameDetailTimer - Timer fired - toggleServiceNameDetails");

                    toggleServiceNameDetails();

                    startToggleServiceNameDetailTimer();
                });
    }


    /**
     * Bytes become decimal gigabytes (divided by 10^9), and both values are scaled by 100 into
     * ints for the ProgressBar. For example, 2,500,000,000 bytes with a limit of "10" gives
     * progress 250 of max 1000; 12 GB used is clamped to 1000. An unparsable limit becomes 0,
     * giving max 0 and a hidden bar.
     */
    public void showDataUsed() {
        long newDataUsedBytes;
        // Free-trial service counts app data used; any other service counts premium data used.
        if (mJni.isFreeTrialService()) {
            newDataUsedBytes = mJni.getAppDataUsedLong();
        } else {
            newDataUsedBytes = mJni.getPremiumDataUsedLong();
        }
        double dataUsedGb = (double) newDataUsedBytes / (1000L * 1000L * 1000L);
        String dataLimitGbStr = mJni.getPremiumEffectiveDataLimitGB();
        double dataLimitGb;
        try {
            dataLimitGb =  Double.parseDouble(dataLimitGbStr);
        } catch (NumberFormatException nfe) {
            Log.d(TAG, " parseDouble exception for string: [" + dataLimitGbStr + "]; use 0 instead and continue. - " + nfe.getMessage());
            dataLimitGb = 0;
        }

        String dataUsedPercentStr = mJni.getDataUsedStr(newDataUsedBytes, JniAdaptorSingleton.DATA_PERCENT);
        String dataUsedFractionStr = mJni.getDataUsedStr(newDataUsedBytes, JniAdaptorSingleton.DATA_FRACTION);

        int progress = (int) (Math.min(dataUsedGb, dataLimitGb) * 100);
        int limit = (int) (dataLimitGb * 100);
        mDataUsedProgressBar.setMax(limit);

        mDataUsedProgressBar.setProgress(0); // reset before setting the new progress
        mDataUsedProgressBar.setProgress(progress);
        Log.d(TAG, "progress bar: progress/limit (*100): " + progress + "/" + limit);

        // toggleDataUsedDisplay flips between the two formats of getDataUsedStr.
        mDataUsedProgressBarText.setText(mDataUsedProgressBarTextPerCentOrFraction == JniAdaptorSingleton.DATA_PERCENT
                ? dataUsedPercentStr
                : dataUsedFractionStr);

        // show the progress bar only for premium service with a data limit
        mDataUsedProgressBar.setVisibility(premiumSwitch.isChecked() && dataLimitGb > 0 ? View.VISIBLE : View.INVISIBLE);
        // The text shows for premium even without a positive limit, while the bar needs both.
        mDataUsedProgressBarText.setVisibility(premiumSwitch.isChecked() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Priority order: connecting, then disconnecting, then not connected, and connected only when
     * no other flag applies.
     */
    public void showConnectionStatus() {
        if (mModel.getConnecting()) {
            showConnecting();
        } else if (mModel.getDisconnecting()) {
            showDisconnecting();
        }  else if (!mModel.getIsConnected()) {
            showNotConnected();
        } else {
            showConnected();
        }
    }

    /**
     * Returns when the service text view does not exist yet; otherwise the prompt and the server
     * name are shown only if jni returns at least one region code.
     */
    public void showOrHideServerLocations() {

        if (mCurrentServiceTextView == null) {
            Log.d("ConnectFeagment", "Region sippner null - idled for too long? Just return and continue.");
            return;
        }

        // Hide when there are no regions.
        String[] regionCodes = mJni.getRegionCodes();
        // The server prompt and name are hidden when jni returns no region codes.
        if (regionCodes.length <= 0) {
            mCurrentServerPrompt.setVisibility(View.INVISIBLE);
            mCurrentServerTextView.setVisibility(View.INVISIBLE);
        } else {
            mCurrentServerPrompt.setVisibility(View.VISIBLE);
            mCurrentServerTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While disconnecting, the button keeps the connected color and the spinner is shown.
     */
    private void showDisconnecting() {
        mMsgAboveButton.setText(getString(R.string.disconnecting));
        showButtonConnected();
        mProgressSpinner.setVisibility(View.VISIBLE); // show spinner while disconnecting
        Log.d(TAG, "showDisconnecting");
    }


    /**
     * While connecting, the button shows the not-connected color and the spinner is shown.
     */
    private void showConnecting() {
        mMsgAboveButton.setText(getString(R.string.connecting));
        showButtonNotConnected();
        mProgressSpinner.setVisibility(View.VISIBLE); // show spinner while connecting
        Log.i(TAG, "showConnecting");
    }

    /**
     * show the connected state: button color and message
     */
    private void showConnected() {
        mProgressSpinner.setVisibility(View.GONE); // hide spinner

        showButtonConnected();

        mMsgAboveButton.setText(getString(R.string.connected_tap_to_disconnect));

        Log.d(TAG, "showConnected");
    }

    /**
     * show the not connected state: button color and message
     */
    public void showNotConnected() {
        mProgressSpinner.setVisibility(View.GONE); // hide spinner

        mMsgAboveButton.setText(getString(R.string.disconnected_tap_to_connect));

        showButtonNotConnected();

        Log.d(TAG, "showNotConnected");
    }


    public void showButtonNotConnected() {
        // Grey tint marks the not-connected and connecting states.
        mConnectButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.medium_grey)));
    }

    public void showButtonConnected() {
        // Blue tint marks the connected and disconnecting states.
        mConnectButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_blue_dark)));
    }

    /**
     * CARD elements
     **/
    public static class ContentAdapter extends RecyclerView.Adapter<ViewHolder> {

        private static final int LENGTH = 0;

        public ContentAdapter(Context context) {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            // Reports no items, so a RecyclerView using this adapter shows nothing and never calls
            // onBindViewHolder.
            return 0;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            // Passes false for attachToRoot because RecyclerView attaches item views to the parent
            // itself.
            super(inflater.inflate(R.layout.item_card, parent, false));
        }
    }
}
