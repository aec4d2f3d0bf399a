/*
 * Hosts the app's screens and connects them to the VPN service and the native side: onCreate
 * registers one local broadcast receiver for connection, check-in and data-usage messages, builds
 * the navigation, starts and binds MyKkService, and in free mode schedules ads. Each broadcast
 * updates the SharedViewModel's connecting, disconnecting and connected flags and notifies its
 * observers, while one-shot Timer threads guard connects and disconnects with 30 s and 10 s
 * time-outs that post back to the UI thread. A connect request passes checks for waiting time, a
 * busy state, an existing connection and the VPN permission before an intent with the selected
 * region code goes to the service. The remaining methods turn screen requests into toasts, queued
 * snackbars, dialogs, a payment flow and the SMS code retriever.
 */
package com.kk.androidclient.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.chartboost.sdk.ads.Banner;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.kk.androidclient.R;
import com.kk.androidclient.ad.AdIntegration;
import com.kk.androidclient.fragment.WebViewFragment;
import com.kk.androidclient.service.MyKkService;
import com.kk.androidclient.util.AnnouncementMessage;
import com.kk.androidclient.util.BackHandledFragment;
import com.kk.androidclient.util.JniAdaptorSingleton;
import com.kk.androidclient.util.KkLink;
import com.kk.androidclient.util.SharedViewModel;
import com.kk.androidclient.util.SmsBroadcastReceiver;
import com.paymentwall.pwunifiedsdk.core.PwPayment;
import com.paymentwall.pwunifiedsdk.core.UnifiedRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * The only activity. It hosts the screens (navigation host, toolbar, bottom navigation, ad
 * container), starts and binds MyKkService, passes the service's and the native side's local
 * broadcasts on to the SharedViewModel, and shows the messages and dialogs the screens ask for.
 */
public class MainActivity extends AppCompatActivity
        implements AdIntegration.AdIntegrationCallBack, SmsBroadcastReceiver.OtpReceivedInterface {

    /**
     * Also names the timer threads created by runTaskInBackground.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    // Local broadcasts sent by MyKkService and JniAdaptorSingleton, with their extras.
    private static final String MSG_CONNECTING_INTENT = "MSG_CONNECTING_INTENT";
    private static final String MSG_CONNECTED_INTENT = "MSG_CONNECTED_INTENT";
    private static final String MSG_DISCONNECTING_INTENT = "MSG_DISCONNECTING_INTENT";
    private static final String MSG_DISCONNECTED_INTENT = "MSG_DISCONNECTED_INTENT";
    private static final String MSG_NO_NETWORK_INTENT = "MSG_NO_NETWORK_INTENT";
    private static final String INTENT_MSG_DISCONNECTED_BECAUSE = "INTENT_MSG_DISCONNECTED_BECAUSE";
    /**
     * Extra read for INTENT_MSG_DISCONNECTED_BECAUSE; a missing extra reads as reason 0.
     */
    private static final String EXTRA_DISCONNECT_REASON = "disconnect_reason";
    /**
     * This action string doubles as its own extra key, holding the points gained; a missing extra
     * reads as 0.
     */
    private static final String KK_CHECKIN_DONE_INTENT = "KK_CHECKIN_DONE_INTENT";
    private static final String MSG_DATA_USAGE_UPDATE_INTENT = "MSG_DATA_USAGE_UPDATE_INTENT";
    /**
     * Extra key of the data-usage broadcast, read as a long; a missing extra reads as 0.
     */
    private static final String MSG_DATA_USAGE_UPDATE_NAME = "MSG_DATA_USAGE_UPDATE_NAME";

    // The intent extra MyKkService reads the region code from.
    private static final String EXTRA_SELECTED_SERVER_CODE = "selectedServerCode";

    /**
     * Matched in onActivityResult to recognise the answer to the permission screen from
     * VpnService.prepare.
     */
    private static final int REQUEST_CODE_VPN_PERMISSION = 1;

    // How long a connect or a disconnect may take before the connect screen stops waiting.
    private static final long KK_CONNECT_TIME_OUT_MS = TimeUnit.SECONDS.toMillis(30);
    private static final long KK_DISCONNECT_TIME_OUT_MS = TimeUnit.SECONDS.toMillis(10);

    // A premium/free switch disconnects and reconnects; the connection is prolonged by this much.
    private static final int PROLONG_CONNECTION_SECONDS = 60;

    // Ads start this long after launch (or after switching to free mode).
    private static final int START_AD_DELAY_MS = 3000;

    // Announcement audiences (AnnouncementMessage.getFreeOrPremium()); any other value means both.
    private static final int ANNOUNCEMENT_FOR_FREE = 0;
    /**
     * A message with audience 0 is skipped in premium mode and one with 1 in free mode;
     * showAnAnnouncement does the filtering.
     */
    private static final int ANNOUNCEMENT_FOR_PREMIUM = 1;

    // A deep link's query parameter holding a referrer code, as in the shared link "...?r=<code>".
    private static final String DEEP_LINK_REFERRER_PARAMETER = "r";
    /**
     * Turned into a navigation id by name through getIdFromRId, so it has to match an id resource.
     */
    private static final String DEEP_LINK_REFERRER_DESTINATION = "navigation_referrer";

    /**
     * Sent with every payment request; startPayment's amount is taken in this currency.
     */
    private static final String PAYMENT_CURRENCY = "USD";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object, so a
     * newer instance set first is not wiped; volatile so a read on another thread sees the latest
     * value.
     */
    private static volatile MainActivity instance = null;

    /**
     * Static, so it is shared by every instance and outlives any one activity.
     */
    public static Timer mL2tpAcctsPendingCheckTimer = null;

    public SharedViewModel mModel;
    public JniAdaptorSingleton mJni;
    /**
     * Set by mServiceConnection once the bind completes and back to null on disconnect or destroy,
     * so it is null for a while after onCreate.
     */
    public MyKkService mService = null;
    /**
     * Holds the ad banner; bannerAlreadyAddedIntoLayout looks among its children.
     */
    public ViewGroup mAdContainer;
    public TextView backTextView;
    public TextView forwardTextView;
    public TextView titleTextView;

    private AdIntegration mAdIntegration;
    private NavController mNavController;
    private Toolbar mToolbar;
    private BottomNavigationView mBottomNavigationView;
    private ProgressBar mSpinner;

    /**
     * Each timer is replaced through runTaskInBackground, which cancels the one passed in, so at
     * most one connect, one disconnect and one spinner time-out are pending at a time.
     */
    private Timer mConnectTimeOutTimer = null;
    private Timer mDisconnectTimeOutTimer = null;
    private Timer mSpinnerTimer = null;

    /**
     * True only when bindService succeeded, so onDestroy unbinds only what was bound.
     */
    private boolean mServiceBound = false;

    private SmsBroadcastReceiver mSmsBroadcastReceiver = null;

    /**
     * The snackbar on screen; non-null means new messages go to the queue below.
     */
    private Snackbar mCurrentSnackbar = null;
    /**
     * First in, first out: messages wait here until the current snackbar is dismissed.
     */
    private final LinkedList<AnnouncementMessage> mSnackbarQueue = new LinkedList<>();

    /**
     * Messages already toasted; HashSet.add returning false marks a repeat.
     */
    private final Set<String> mToastsShown = new HashSet<>();

    /**
     * Time of the last announcement shown, in ms; 0 means none yet and skips the gap check.
     */
    private long mAnnouncementShownTimestamp = 0;
    /**
     * Last-shown times keyed by message text, so two announcements with the same text share one
     * interval.
     */
    private final Map<String, Long> mAnnouncementShownTimestamps = new HashMap<>();

    /**
     * Kept so askUserReconnectNowOrLater can tell whether its dialog is still showing.
     */
    private AlertDialog mReconnectDialog = null;

    /**
     * LocalBroadcastManager delivers on the main looper, so these handlers run on the UI thread;
     * each action maps to one handler and unknown actions fall through to default.
     */
    private final BroadcastReceiver mKkBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive - " + action);
            // A switch on a null String throws NullPointerException, so an intent without an
            // action stops here.
            if (action == null) {
                return;
            }
            switch (action) {
                case MSG_CONNECTING_INTENT:
                    onKkConnecting();
                    break;
                case MSG_CONNECTED_INTENT:
                    onKkConnected();
                    break;
                case MSG_DISCONNECTING_INTENT:
                    onKkDisconnecting();
                    break;
                case MSG_DISCONNECTED_INTENT:
                    onKkDisconnected();
                    break;
                case MSG_NO_NETWORK_INTENT:
                    onKkNoNetwork();
                    break;
                case INTENT_MSG_DISCONNECTED_BECAUSE:
                    onKkDisconnectedBecause(intent.getIntExtra(EXTRA_DISCONNECT_REASON, 0));
                    break;
                case KK_CHECKIN_DONE_INTENT:
                    onKkCheckinDone(intent.getIntExtra(KK_CHECKIN_DONE_INTENT, 0));
                    break;
                case MSG_DATA_USAGE_UPDATE_INTENT:
                    // Used data comes from the extra as a long; a missing extra gives 0.
                    mModel.setUsedDataReceivedNotifyObservers(intent.getLongExtra(MSG_DATA_USAGE_UPDATE_NAME, 0));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The binder is cast to MyKkService.MyBinder; any other binder type makes the cast throw
     * ClassCastException.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(TAG, "onServiceConnected");
            mService = ((MyKkService.MyBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            // Android calls this when the service's process goes away, not on unbind, so onDestroy
            // clears mService itself.
            mService = null;
        }
    };

    /**
     * Null before the first onCreate and after the current instance is destroyed, so callers have
     * to check.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments restored by super.onCreate look the activity up through getInstance().
        instance = this;

        mJni = JniAdaptorSingleton.getInstance(null);

        super.onCreate(savedInstanceState);

        // The model is scoped to this activity and survives a configuration change, while the
        // connected flag is refreshed from the native side on every create.
        mModel = new ViewModelProvider(this).get(SharedViewModel.class);
        mModel.setIsConnected(mJni.isKkConnected());
        setThemeColorsInModel();
        // Stores the launch link's path and destination in the model before the layout exists; the
        // navigation itself happens later in deeplinkNavigateFromTabToFragment.
        readDeepLink(getIntent());

        IntentFilter filter = new IntentFilter();
        filter.addAction(MSG_CONNECTING_INTENT);
        filter.addAction(MSG_CONNECTED_INTENT);
        filter.addAction(MSG_DISCONNECTING_INTENT);
        filter.addAction(MSG_DISCONNECTED_INTENT);
        filter.addAction(MSG_NO_NETWORK_INTENT);
        filter.addAction(INTENT_MSG_DISCONNECTED_BECAUSE);
        filter.addAction(KK_CHECKIN_DONE_INTENT);
        filter.addAction(MSG_DATA_USAGE_UPDATE_INTENT);
        // Registered before the service is started below, so the service's first broadcasts find
        // the receiver; unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mKkBroadcastReceiver, filter);

        mAdIntegration = new AdIntegration(this);
        mAdIntegration.setViewModel();

        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.activity_main);

        mToolbar = findViewById(R.id.toolbar);
        backTextView = findViewById(R.id.toolbar_back);
        forwardTextView = findViewById(R.id.toolbar_forward);
        titleTextView = findViewById(R.id.toolbar_title);
        mAdContainer = findViewById(R.id.ad_container);
        mBottomNavigationView = findViewById(R.id.nav_view);
        mSpinner = findViewById(R.id.spinner);

        // Back and forward start hidden; screens that need them show them.
        showHideBackForwardButtons(false);
        // The tabs are offered once the first check-in has filled the account data.
        showBottomNavigationBar(mJni.initialKkCheckinDone());

        NavHostFragment navHostFragment =
                (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        mNavController = navHostFragment.getNavController();
        // Tab taps drive the navigation controller, which also selects the tab matching the
        // current destination.
        NavigationUI.setupWithNavController(mBottomNavigationView, mNavController);
        // Every arrival on the verification screen starts a new SMS listen.
        mNavController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            if (destination.getId() == R.id.navigation_verification) {
                startSmsRetriever();
            }
        });

        // The same intent is started and bound: the started service keeps running after unbind,
        // and BIND_AUTO_CREATE creates it when needed.
        Intent serviceIntent = new Intent(this, MyKkService.class).setAction(MyKkService.ACTION_START_SERVICE);
        startService(serviceIntent);
        // bindService returns false when binding fails; the flag then keeps onDestroy from
        // unbinding.
        mServiceBound = bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        registerSmsBroadcastReceiver();

        // Ads are scheduled only in free mode.
        if (!mJni.getUsePremiumService()) {
            mAdIntegration.startAdLater(START_AD_DELAY_MS);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Unregistered first so no broadcast reaches the model while the rest is torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mKkBroadcastReceiver);
        if (mSmsBroadcastReceiver != null) {
            unregisterReceiver(mSmsBroadcastReceiver);
            mSmsBroadcastReceiver = null;
        }
        if (mServiceBound) {
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
        mService = null;
        // The time-out timers are cancelled so none posts work for a destroyed activity.
        cancelTimer(mConnectTimeOutTimer);
        cancelTimer(mDisconnectTimeOutTimer);
        cancelTimer(mSpinnerTimer);

        super.onDestroy();

        // A newer activity may already have set instance in its own onCreate; only clear it while
        // it is still this one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the VPN permission answer is handled here.
        if (requestCode == REQUEST_CODE_VPN_PERMISSION) {
            if (resultCode == RESULT_OK) {
                Log.i(TAG, "onActivityResult - user granted the VPN permission");
                mModel.userGrantedVpnPermission = true;
                // The connect goes on from here, since connectWithChecksNoTimeCheck stopped at
                // prepare to wait for this answer.
                startKkConnecting();
            } else {
                Log.i(TAG, "onActivityResult - user denied the VPN permission");
                mModel.userGrantedVpnPermission = false;
                Toast.makeText(this, R.string.vpn_permission_needed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Back goes to the current screen first when it handles Back itself (a BackHandledFragment
     * such as the web view going back in its history).
     */
    @Override
    public void onBackPressed() {
        Fragment current = getCurrentFragment();
        // A fragment that returns false leaves Back to the default handling.
        if (current instanceof BackHandledFragment && ((BackHandledFragment) current).onBackPressed()) {
            Log.d(TAG, "onBackPressed - handled by the current fragment");
            return;
        }
        super.onBackPressed();
    }

    // ***************************** Infrastructure *****************************

    /**
     * Runs the task once, after delayMs, on a timer thread (not the UI thread). The previous timer
     * passed in is cancelled, and the caller keeps the returned one for the next call. Safe to call
     * from any thread, including from the task itself.
     */
    public Timer runTaskInBackground(long delayMs, Timer previous, Runnable task) {
        // The previous timer, which may be null, is cancelled before the new one is made, keeping
        // one pending task per caller field.
        cancelTimer(previous);
        // A daemon thread, so a pending time-out does not keep the process alive.
        final Timer timer = new Timer(TAG, true);
        // Timer.schedule throws IllegalArgumentException on a negative delay, so the delay is
        // clamped to 0, e.g. -5 ms runs at once; the task runs on the timer thread, which is why
        // callers wrap UI work in runOnUiThread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // One-shot: let the timer's thread end.
                    timer.cancel();
                }
            }
        }, Math.max(0, delayMs));
        return timer;
    }

    private void cancelTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
            // purge drops cancelled tasks from the queue; cancel also ends the timer thread once
            // any running task finishes.
            timer.purge();
        }
    }

    /**
     * Resolved once so screens can read colours from the model: colorPrimary comes from the theme
     * attribute, the others from colour resources.
     */
    private void setThemeColorsInModel() {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        mModel.colorPrimary = typedValue.data;
        mModel.kkBackgroundColor = ContextCompat.getColor(this, R.color.kkBackgroundColor);
        mModel.kkBackgroundColorSecondary = ContextCompat.getColor(this, R.color.kkBackgroundColorSecondary);
        mModel.textColorPrimary = ContextCompat.getColor(this, R.color.textColorPrimary);
        mModel.textColorSecondary = ContextCompat.getColor(this, R.color.textColorSecondary);
    }

    // ***************************** Broadcasts to the model *****************************

    private void onKkConnecting() {
        // The connect screen acts on the notification only while the model says connecting.
        mModel.setConnecting(true);
        // Restarts the 30 s guard even if startKkConnecting already started one, so it counts from
        // the service's own connecting message.
        startConnectTimeOut();
        mModel.setConnectingMsgReceivedNotifyObservers();
    }

    private void onKkConnected() {
        // A finished connect ends the guard so it cannot later report a time-out.
        cancelTimer(mConnectTimeOutTimer);
        mModel.setIsConnected(true);
        mModel.setConnecting(false);
        mModel.setConnectedMsgReceivedNotifyObservers();
    }

    private void onKkDisconnecting() {
        mModel.setDisconnecting(true);
        startDisconnectTimeOut();
        mModel.setDisconnectingMsgReceivedNotifyObservers();
    }

    private void onKkDisconnected() {
        // Both guards stop, since a disconnect ends either a connect or a disconnect.
        cancelTimer(mConnectTimeOutTimer);
        cancelTimer(mDisconnectTimeOutTimer);
        mModel.setIsConnected(false);
        mModel.setConnecting(false);
        mModel.setDisconnecting(false);
        mModel.setDisconnectedMsgReceivedNotifyObservers();

        // The ad break takes priority over a pending reconnect; in that case the reconnect flag
        // stays set.
        if (mModel.adWorkDoingDisconnecting) {
            Log.i(TAG, "onKkDisconnected - disconnected for the ad break - doAdWorkAfterDisconnect");
            mAdIntegration.doAdWorkAfterDisconnect();
        } else if (mModel.getConnectAfterDisconnectFlag()) {
            Log.i(TAG, "onKkDisconnected - connect after disconnect");
            mModel.setConnectAfterDisconnectFlag(false);
            // Reconnects without the waiting-time check, going straight to the busy, connected and
            // permission checks.
            connectWithChecksNoTimeCheck();
        }
    }

    private void onKkNoNetwork() {
        // No network ends a connect attempt only; the disconnecting flag is left as it is.
        cancelTimer(mConnectTimeOutTimer);
        mModel.setConnecting(false);
        mModel.setNoNetworkMsgReceivedNotifyObservers();
    }

    private void onKkDisconnectedBecause(int reason) {
        // Observers get the reason first; the ad break may follow.
        mModel.setDisconnectedBecauseMsgReceivedNotifyObservers(reason);

        if (mJni.disconnectedFreeBackgroundKkMaxTimeExceeded()) {
            Log.i(TAG, "onKkDisconnectedBecause - free background time exceeded - ad work");
            mAdIntegration.doAdWorkDueToBackgroundTimeExeeded();
        }
    }

    private void onKkCheckinDone(int pointIncrease) {
        mModel.setkkWebServerDataReadyNotifyObservers();

        // A zero or negative point increase shows no toast.
        if (pointIncrease > 0) {
            Toast.makeText(this, getString(R.string.points_gained, pointIncrease), Toast.LENGTH_LONG).show();
        }

        // Ads already running stop once a check-in shows premium service; ads not yet started are
        // left alone.
        if (mJni.getUsePremiumService() && mModel.adStarted) {
            Log.i(TAG, "onKkCheckinDone - premium service - stop ads");
            mAdIntegration.stopAd();
        }
    }

    private void startConnectTimeOut() {
        // Fires on the timer thread and moves to the UI thread, where the model is read and
        // written as in the broadcast handlers.
        mConnectTimeOutTimer = runTaskInBackground(KK_CONNECT_TIME_OUT_MS, mConnectTimeOutTimer,
                () -> runOnUiThread(() -> {
                    // A connected or no-network broadcast that came first has already cleared
                    // connecting, so a late time-out does nothing.
                    if (!mModel.getConnecting()) {
                        return;
                    }
                    Log.i(TAG, "connect timed out - connected:" + mJni.isKkConnected());
                    mModel.setConnecting(false);
                    // The native state decides the outcome: a connect that finished without its
                    // broadcast is reported as connected.
                    if (mJni.isKkConnected()) {
                        mModel.setIsConnected(true);
                        mModel.setKkTimedOutShowConnectedNotifyObservers();
                    } else {
                        mModel.setIsConnected(false);
                        mModel.setKkTimedOutShowNotConnectedNotifyObservers();
                    }
                }));
    }

    private void startDisconnectTimeOut() {
        mDisconnectTimeOutTimer = runTaskInBackground(KK_DISCONNECT_TIME_OUT_MS, mDisconnectTimeOutTimer,
                () -> runOnUiThread(() -> {
                    // A disconnected broadcast that came first has cleared the flag, so a late
                    // time-out does nothing.
                    if (!mModel.getDisconnecting()) {
                        return;
                    }
                    Log.i(TAG, "disconnect timed out - connected:" + mJni.isKkConnected());
                    // Still connected after 10 s: the disconnecting flag stays set and observers
                    // are notified through setKkDisconnectingNotifyObservers.
                    if (mJni.isKkConnected()) {
                        mModel.setKkDisconnectingNotifyObservers();
                    } else {
                        mModel.setDisconnecting(false);
                        mModel.setIsConnected(false);
                        mModel.setKkTimedOutShowNotConnectedNotifyObservers();
                    }
                }));
    }

    // ***************************** VPN connection control *****************************

    public void makeInitialConnect() {
        // Nothing to do while a connection exists or one is on its way.
        if (mJni.isKkConnected() || mModel.getConnecting()) {
            Log.i(TAG, "makeInitialConnect - already connected or connecting");
            return;
        }

        // The free background time ran out last time: the ad break comes first, and it ends by
        // asking the user to reconnect.
        if (!mJni.getUsePremiumService() && mModel.getShowAdOnStartup()) {
            Log.i(TAG, "makeInitialConnect - show ad on startup");
            mAdIntegration.doAdWork();
            return;
        }

        connectWithChecks();
    }

    public void toggleConnectDisconnect() {
        // The flag set means the button asks for a disconnect; clearing the reconnect flag keeps
        // onKkDisconnected from connecting again.
        if (mModel.userRequestedDisconnect) {
            mModel.setConnectAfterDisconnectFlag(false);
            disconnectKkInBackground();
        } else {
            connectWithChecks();
        }
    }

    private void connectWithChecks() {
        // The wait rounds down to whole seconds with a floor of 1, e.g. 4500 ms shows 4 and 300 ms
        // shows 1.
        if (mModel.tooSoonToConnect()) {
            long waitSeconds = Math.max(1, TimeUnit.MILLISECONDS.toSeconds(mModel.getRequiredWaitingRemaining()));
            Toast.makeText(this, getString(R.string.wait_seconds_to_connect, waitSeconds), Toast.LENGTH_LONG).show();
            return;
        }
        connectWithChecksNoTimeCheck();
    }

    public void connectWithChecksNoTimeCheck() {
        // A connect during another connect or disconnect is refused with a toast, not queued.
        if (mModel.getConnecting() || mModel.getDisconnecting()) {
            Log.i(TAG, "connectWithChecksNoTimeCheck - connecting or disconnecting now");
            Toast.makeText(this, R.string.wait_a_little_to_retry, Toast.LENGTH_LONG).show();
            return;
        }

        if (mJni.isKkConnected()) {
            Log.i(TAG, "connectWithChecksNoTimeCheck - already connected");
            return;
        }

        // The system asks the user for the VPN permission first; the connect follows in
        // onActivityResult.
        Intent vpnPermissionIntent = VpnService.prepare(this);
        // prepare returns null when the app already holds the VPN permission.
        if (vpnPermissionIntent != null) {
            Log.i(TAG, "connectWithChecksNoTimeCheck - ask for the VPN permission");
            startActivityForResult(vpnPermissionIntent, REQUEST_CODE_VPN_PERMISSION);
            return;
        }

        mModel.userGrantedVpnPermission = true;
        startKkConnecting();
    }

    public void connectKkInBackgroundIfNotConnected() {
        if (mJni.isKkConnected() || mModel.getConnecting()) {
            return;
        }
        // A disconnect is under way: the connect waits until onKkDisconnected sees the flag.
        if (mModel.getDisconnecting()) {
            mModel.setConnectAfterDisconnectFlag(true);
            return;
        }
        connectWithChecksNoTimeCheck();
    }

    public void disconnectKkInBackground() {
        // The disconnect guard starts here and restarts when the service's disconnecting message
        // arrives.
        mModel.setDisconnecting(true);
        startDisconnectTimeOut();
        startKkService(MyKkService.ACTION_DISCONNECT);
    }

    private void startKkConnecting() {
        mModel.setConnecting(true);
        startConnectTimeOut();
        startKkService(MyKkService.ACTION_CONNECT);
    }

    private void startKkService(String action) {
        Intent intent = new Intent(this, MyKkService.class).setAction(action);
        // Every service intent carries the selected region code, disconnects included.
        intent.putExtra(EXTRA_SELECTED_SERVER_CODE, mModel.getSelectedRegionCode());
        Log.i(TAG, "startKkService - " + action + " selectedServerCode:" + mModel.getSelectedRegionCode());
        startService(intent);
    }

    public void prolongConnection() {
        mJni.prolongConnectionBy(PROLONG_CONNECTION_SECONDS);
    }

    public void setDefaultRegionInModel(boolean isPremium) {
        // One index drives the selected index, the prior position and, through getRegionCode, the
        // selected code.
        int regionIndex = mJni.getDefaultRegionIndex(isPremium);
        mModel.setSelectedRegionIndex(regionIndex);
        mModel.setSelectedRegionCode(mJni.getRegionCode(regionIndex));
        mModel.setPriorSelectedRegionPos(regionIndex);
        Log.i(TAG, "setDefaultRegionInModel - premium:" + isPremium + " region index:" + regionIndex
                + " code:" + mModel.getSelectedRegionCode());
    }

    // ***************************** Navigation and chrome *****************************

    private Fragment getCurrentFragment() {
        NavHostFragment navHostFragment =
                (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        if (navHostFragment == null) {
            return null;
        }
        // The primary navigation fragment of the host's child manager is the screen now shown.
        return navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private boolean isCurrentDestination(int destinationId) {
        // Before onCreate has set up navigation, every destination check is false.
        if (mNavController == null) {
            return false;
        }
        NavDestination destination = mNavController.getCurrentDestination();
        return destination != null && destination.getId() == destinationId;
    }

    public boolean isCurrentFragmentContent() {
        return isCurrentDestination(R.id.navigation_content);
    }

    public boolean isCurrentFragmentEmail() {
        return isCurrentDestination(R.id.navigation_email);
    }

    public boolean isCurrentFragmentVerification() {
        return isCurrentDestination(R.id.navigation_verification);
    }

    public boolean isCurrentFragmentServiceList() {
        return isCurrentDestination(R.id.navigation_service_list);
    }

    public boolean isCurrentFragmentServiceDetail() {
        return isCurrentDestination(R.id.navigation_service_detail);
    }

    public void goBackToPreviousFragment() {
        // popBackStack returns false when there is nothing to pop; that case is only logged.
        if (!mNavController.popBackStack()) {
            Log.e(TAG, "goBackToPreviousFragment - popBackStack returned false");
        }
    }

    private void readDeepLink(Intent intent) {
        Uri data = (intent == null) ? null : intent.getData();
        // Opaque URIs such as mailto: have no path or query, so only hierarchical ones are read.
        if (data == null || !data.isHierarchical()) {
            return;
        }
        mModel.intentPath = data.getPath();
        String referrerCode = data.getQueryParameter(DEEP_LINK_REFERRER_PARAMETER);
        // Only links with an r parameter get a destination; the path is stored either way.
        if (referrerCode != null) {
            mModel.intentDestination = DEEP_LINK_REFERRER_DESTINATION;
            mModel.intentDefaultValue = referrerCode;
        }
        Log.i(TAG, "readDeepLink - " + data + " destination:" + mModel.intentDestination);
    }

    /**
     * Goes on from the current tab to the screen a deep link asked for, once.
     */
    public void deeplinkNavigateFromTabToFragment() {
        if (mModel.intentDestination == null) {
            return;
        }
        // getIdFromRId gives 0 when no id resource has that name; the link is still consumed
        // below.
        int destinationId = getIdFromRId(mModel.intentDestination);
        long defaultValue = 0;
        try {
            // Long.parseLong also throws NumberFormatException on null, so a missing or
            // non-numeric value leaves 0, e.g. r=abc navigates with 0 while r=42 passes 42.
            defaultValue = Long.parseLong(mModel.intentDefaultValue);
        } catch (NumberFormatException e) {
            Log.e(TAG, "deeplinkNavigateFromTabToFragment - default value " + mModel.intentDefaultValue + " NumberFormatException: " + e.getMessage());
        }
        // Cleared before navigating, so later calls return at the first check and the link is
        // acted on once.
        mModel.intentPath = null;
        mModel.intentDestination = null;
        mModel.intentDefaultValue = null;

        if (destinationId == 0) {
            return;
        }
        Bundle args = new Bundle();
        args.putLong("defaultValue", defaultValue);
        mNavController.navigate(destinationId, args);
    }

    public int getIdFromRId(String name) {
        // Looks the name up at run time among this package's id resources; 0 means not found.
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    public void setToolbarTitle(String title) {
        if (titleTextView == null) {
            return;
        }
        titleTextView.setText(title == null ? "" : title);
    }

    public void setToolbarTitleWithVersion() {
        // The format string from resources takes the version string from the native side,
        // formatted in the default locale.
        setToolbarTitle(String.format(Locale.getDefault(), getString(R.string.app_name_version_msg), mJni.getAppCurrentVersion()));
    }

    public void showHideBackForwardButtons(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        backTextView.setVisibility(visibility);
        forwardTextView.setVisibility(visibility);
    }

    public void showBottomNavigationBar(boolean show) {
        mBottomNavigationView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showNavbars(boolean show) {
        mToolbar.setVisibility(show ? View.VISIBLE : View.GONE);
        showBottomNavigationBar(show);
    }

    public void hideSystemUI() {
        // Hides the status and navigation bars; SYSTEM_UI_FLAG_IMMERSIVE keeps the navigation bar
        // from coming back on an ordinary touch.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public void showSystemUI() {
        // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every flag hideSystemUI set.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public void spinningGearShow() {
        mSpinner.setVisibility(View.VISIBLE);
        // Hidden at the latest after MAX_SPINNER_TIME, in case no answer comes.
        mSpinnerTimer = runTaskInBackground(TimeUnit.SECONDS.toMillis(SharedViewModel.MAX_SPINNER_TIME), mSpinnerTimer,
                () -> runOnUiThread(this::spinningGearHide));
    }

    public void spinningGearHide() {
        // Called directly or by the spinner timer; a second call finds the spinner already gone.
        mSpinner.setVisibility(View.GONE);
    }

    // ***************************** Messages, snackbars, dialogs *****************************

    /**
     * Shows each message as a toast at most once while this activity lives.
     */
    public void onetimeShowToastMessege(String message) {
        // Empty messages are ignored; add returns false for a text already shown, so the check and
        // the recording happen in one step.
        if (TextUtils.isEmpty(message) || !mToastsShown.add(message)) {
            return;
        }
        // The text is read as HTML, so tags such as b are rendered.
        Toast.makeText(this, Html.fromHtml(message), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the message as a snackbar now, or after the ones already showing or waiting.
     */
    public void checkWaitShowSnackbarMessege(AnnouncementMessage announcementMessage) {
        // One snackbar at a time: the onDismissed callback in showSnackbarMessage takes the next
        // message from the queue.
        if (mCurrentSnackbar != null) {
            mSnackbarQueue.add(announcementMessage);
            return;
        }
        showSnackbarMessage(announcementMessage);
    }

    private void showSnackbarMessage(AnnouncementMessage announcementMessage) {
        // A SpannableStringBuilder lets link lines with click spans be appended to the HTML text.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(announcementMessage.getMessage()));
        KkLink[] links = announcementMessage.getLinks();
        if (links != null) {
            for (KkLink link : links) {
                // Null entries in the links array are skipped.
                if (link == null) {
                    continue;
                }
                text.append("\n");
                // Taken after the newline so only the link's own text is clickable.
                int start = text.length();
                text.append(link.getDisplayText());
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        // Dismissing first lets the queue move on before the link's screen opens.
                        snackbarDismissCurrentMessage();
                        openLink(link);
                    }
                }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // A positive last is in seconds and becomes a custom duration, e.g. 8 gives 8000 ms; 0 or
        // less uses LENGTH_LONG.
        int duration = announcementMessage.getLast() > 0
                ? (int) TimeUnit.SECONDS.toMillis(announcementMessage.getLast())
                : Snackbar.LENGTH_LONG;
        Snackbar snackbar = Snackbar.make(findViewById(R.id.container), text, duration);
        TextView snackbarText = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Click spans receive taps only with LinkMovementMethod set on the text view.
        snackbarText.setMovementMethod(LinkMovementMethod.getInstance());
        // Up to 10 lines of message and links are shown.
        snackbarText.setMaxLines(10);

        String clickAway = announcementMessage.getMessageClickAway();
        if (!TextUtils.isEmpty(clickAway)) {
            // The action does nothing itself; a tap on it dismisses the snackbar, which moves the
            // queue on.
            snackbar.setAction(clickAway, v -> { });
        }
        if (mBottomNavigationView.getVisibility() == View.VISIBLE) {
            // Anchored above the bottom tabs while they are visible, so it does not cover them.
            snackbar.setAnchorView(mBottomNavigationView);
        }
        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // Only the tracked snackbar advances the queue, so a callback from an older one
                // cannot clear the current one.
                if (mCurrentSnackbar != transientBottomBar) {
                    return;
                }
                mCurrentSnackbar = null;
                AnnouncementMessage next = mSnackbarQueue.poll();
                // The queue head is taken even while finishing, but then it is not shown.
                if (next != null && !isFinishing()) {
                    showSnackbarMessage(next);
                }
            }
        });
        // Set before show so a message arriving meanwhile is queued.
        mCurrentSnackbar = snackbar;
        snackbar.show();
    }

    public void snackbarDismissCurrentMessage() {
        if (mCurrentSnackbar != null) {
            mCurrentSnackbar.dismiss();
        }
    }

    private void openLink(KkLink link) {
        // The content tab reopens the page it showed last; a link asks for its own page.
        mModel.savedContentTabLinkUrl = null;
        Bundle args = new Bundle();
        args.putString(WebViewFragment.BUNDLE_URL, link.getUrl());
        args.putString(WebViewFragment.BUNDLE_NAME, link.getDisplayText());
        mNavController.navigate(R.id.navigation_content, args);
    }

    /**
     * Shows the most important announcement for the mode that is due: at least the server's
     * announcement interval after the previous one, and at least the message's own interval after
     * it was shown last.
     */
    public void showAnAnnouncement(boolean freeMode) {
        long now = System.currentTimeMillis();
        long minimumGapMs = TimeUnit.SECONDS.toMillis(mJni.getAnnouncementIntervalSeconds());
        // The gap is the native interval in seconds, e.g. 600 s gives 600000 ms; a timestamp of 0
        // before the first announcement skips the check.
        if (mAnnouncementShownTimestamp > 0 && now - mAnnouncementShownTimestamp < minimumGapMs) {
            Log.i(TAG, "showAnAnnouncement - too soon after the previous announcement");
            return;
        }

        AnnouncementMessage chosen = null;
        for (AnnouncementMessage announcementMessage : mJni.getAllAnnouncementMessages()) {
            int audience = announcementMessage.getFreeOrPremium();
            // Free mode skips premium-only messages and premium mode skips free-only ones; any
            // other audience value passes in both.
            if ((freeMode && audience == ANNOUNCEMENT_FOR_PREMIUM) || (!freeMode && audience == ANNOUNCEMENT_FOR_FREE)) {
                continue;
            }
            if (TextUtils.isEmpty(announcementMessage.getMessage())) {
                continue;
            }
            // Last time this text was shown; a text not shown yet has none and passes.
            Long shownTimestamp = mAnnouncementShownTimestamps.get(announcementMessage.getMessage());
            if (shownTimestamp != null && now - shownTimestamp < TimeUnit.SECONDS.toMillis(announcementMessage.getInterval())) {
                continue;
            }
            // Strictly greater keeps the first of equally important messages in list order.
            if (chosen == null || announcementMessage.getImportance() > chosen.getImportance()) {
                chosen = announcementMessage;
            }
        }

        if (chosen == null) {
            Log.i(TAG, "showAnAnnouncement - nothing to show");
            return;
        }
        // Both times are recorded when the message is chosen, even if its snackbar then waits in
        // the queue.
        mAnnouncementShownTimestamp = now;
        mAnnouncementShownTimestamps.put(chosen.getMessage(), now);
        checkWaitShowSnackbarMessege(chosen);
    }

    public void checkToShowShareNotice() {
        String shareReminder = mJni.getShareReminderMsg();
        long now = System.currentTimeMillis();
        // No reminder text, or less than the minimum wait since the last notice, means no notice.
        if (TextUtils.isEmpty(shareReminder)
                || now - mModel.shareNoticePreviousTimestamp < SharedViewModel.MIN_WAIT_TIME_MS_NEXT_SHARE_NOTICE) {
            return;
        }
        mModel.shareNoticePreviousTimestamp = now;
        checkWaitShowSnackbarMessege(new AnnouncementMessage(shareReminder));
    }

    public void showMessageSwitchingToFreeMode() {
        // Falls back to the app's own string when the native side has no text.
        String message = mJni.getFreePremiumMOdesDetailsMsg();
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.switched_to_free_mode);
        }
        checkWaitShowSnackbarMessege(new AnnouncementMessage(message));

        // Switching to free mode schedules ads after the usual delay.
        mAdIntegration.startAdLater(START_AD_DELAY_MS);
    }

    public void userChoice(String title, String message, String positiveCaption, String negativeCaption,
                           Runnable onPositive, Runnable onNegative) {
        // The buttons call onPositive and onNegative without a null check, so both have to be
        // given; closing the dialog another way runs neither.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveCaption, (dialog, which) -> onPositive.run())
                .setNegativeButton(negativeCaption, (dialog, which) -> onNegative.run())
                .show();
    }

    public void userConfirmYesOrNot(String title, String htmlMessage, Runnable onYes) {
        // No has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(Html.fromHtml(htmlMessage))
                .setPositiveButton(R.string.yes_on_button, (dialog, which) -> onYes.run())
                .setNegativeButton(R.string.no_on_button, null)
                .show();
    }

    /**
     * A message with one OK button; after runs once the dialog is gone, however it is closed, or
     * at once when there is nothing to show.
     */
    private void showMessageThen(String title, String message, Runnable after) {
        // after runs on every path: at once when the dialog is skipped, otherwise from the dismiss
        // listener.
        if (TextUtils.isEmpty(message) || isFinishing()) {
            after.run();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(R.string.ok_on_button, null)
                .setOnDismissListener(dialog -> after.run())
                .show();
    }

    public void checkToRemindUserGoPremium(Runnable after) {
        long now = System.currentTimeMillis();
        // Premium users, and reminders within the minimum wait, go straight to after.
        if (mJni.getUsePremiumService()
                || now - mModel.showGoPremiumNoticePreviousTimestamp < SharedViewModel.MIN_WAIT_TIME_MS_NEXT_GO_PREMIUM_NOTICE) {
            after.run();
            return;
        }
        // Stored before the dialog, so an empty message still counts as a reminder shown.
        mModel.showGoPremiumNoticePreviousTimestamp = now;
        showMessageThen(getString(R.string.go_premium), mJni.getGoPremiumMessage(), after);
    }

    public void remindUserAppBackgroundBehavior(Runnable after) {
        // No title; an empty message runs after at once.
        showMessageThen(null, mJni.getAppBackgroundBehaviorMsg(), after);
    }

    public void callNotifyUserAdFailedForTooLongOrderData(Runnable after) {
        String message = mJni.getAdFailedForTooLongMsg();
        if (TextUtils.isEmpty(message) || isFinishing()) {
            after.run();
            return;
        }
        // Order data opens the service list; either button or any other dismissal then runs after.
        new AlertDialog.Builder(this)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(R.string.order_data, (dialog, which) -> mNavController.navigate(R.id.navigation_service_list))
                .setNegativeButton(R.string.cancel_on_button, null)
                .setOnDismissListener(dialog -> after.run())
                .show();
    }

    public void askUserToPurchaseDataToGetL2tpAccounts() {
        // Unlike the dialogs above, nothing is run once this one closes.
        new AlertDialog.Builder(this)
                .setMessage(R.string.purchase_data_to_get_l2tp_accts)
                .setPositiveButton(R.string.order_data, (dialog, which) -> mNavController.navigate(R.id.navigation_service_list))
                .setNegativeButton(R.string.cancel_on_button, null)
                .show();
    }

    /**
     * Asked at the end of an ad break, possibly twice; a dialog already up, or a VPN already
     * connected or connecting, makes it a no-op.
     */
    public void askUserReconnectNowOrLater() {
        if ((mReconnectDialog != null && mReconnectDialog.isShowing())
                || mJni.isKkConnected() || mModel.getConnecting() || isFinishing()) {
            return;
        }
        // Kept in the field so a second call while it shows returns early.
        mReconnectDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.reconnect_title)
                .setMessage(R.string.reconnect_message)
                .setPositiveButton(R.string.reconnect_now, (dialog, which) -> connectWithChecks())
                .setNegativeButton(R.string.reconnect_later, null)
                .show();
    }

    // ***************************** Ads *****************************

    public boolean longEnoughToShowAdForFullScreen() {
        return mAdIntegration.longEnoughToShowAdForFullScreen();
    }

    public void doAdWorkNowIfNotAlreadyDoing() {
        mAdIntegration.doAdWorkNowIfNotAlreadyDoing();
    }

    public void hideBanner() {
        mAdIntegration.hideBanner();
    }

    public boolean bannerAlreadyAddedIntoLayout(Banner banner) {
        // indexOfChild returns -1 for a view that is not a direct child.
        return mAdContainer != null && banner != null && mAdContainer.indexOfChild(banner) >= 0;
    }

    @Override
    public void onInitAdCompleted() {
        Log.i(TAG, "onInitAdCompleted - ad initiated:" + mModel.adInitiated);
    }

    @Override
    public void onAllAdsLoaded() {
        Log.i(TAG, "onAllAdsLoaded");
    }

    @Override
    public void onStartAdCompleted() {
        Log.i(TAG, "onStartAdCompleted - ad started:" + mModel.adStarted);
    }

    // ***************************** Payment *****************************

    /**
     * Hands the order to Paymentwall. When it is paid, the ordered service (the model's selected
     * service id) is switched to, or set as the backup service, and a check-in follows.
     */
    public boolean startPayment(int paymentMethod, String productName, String productId, String email,
                                double amount, int pointCount, boolean isOrderingBackupService) {
        Log.i(TAG, "startPayment - method:" + paymentMethod + " product:" + productName + " id:" + productId
                + " amount:" + amount + " points:" + pointCount + " backup:" + isOrderingBackupService);

        // The country code decides both whether a payment method exists and the language of the
        // payment widget.
        String countryCode = mJni.getCountryCode();
        if (mJni.countryNoPwPaymentMethodAvailable(countryCode)) {
            Toast.makeText(this, R.string.no_payment_method_in_country, Toast.LENGTH_LONG).show();
            return false;
        }

        UnifiedRequest request = new UnifiedRequest();
        request.setPwProjectKey(mJni.getPwProjectKey());
        request.setPwSecretKey(mJni.getPwSecretKey());
        request.setAmount(amount);
        request.setCurrency(PAYMENT_CURRENCY);
        request.setItemName(productName);
        request.setItemId(productId);
        request.setUserId(mJni.getKkAccountNumber());
        request.setPingbackUrl(mJni.getPwPingbackUrl());
        request.setWidget(mJni.getPwWidget());
        // An empty email falls back to the native default receipt address.
        request.setEmail(TextUtils.isEmpty(email) ? mJni.getPwDefaultReceiptEmail() : email);
        request.setLanguageCode(mJni.getPwLanguageCode(mJni.getLanguageCode2Letter(), countryCode));

        // Of the three outcomes only onSuccess changes the account; the other two show a toast.
        PwPayment.start(this, request, new PwPayment.Callback() {
            @Override
            public void onSuccess(UnifiedRequest r) {
                onPaymentPaid();
            }

            @Override
            public void onError(UnifiedRequest r, String message) {
                Log.i(TAG, "startPayment - not paid: " + message);
                Toast.makeText(MainActivity.this, getString(R.string.payment_not_completed, message), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel(UnifiedRequest r) {
                Log.i(TAG, "startPayment - cancelled");
                Toast.makeText(MainActivity.this, R.string.payment_cancelled, Toast.LENGTH_LONG).show();
            }
        });
        // true means the payment screen was started, not that the payment went through.
        return true;
    }

    private void onPaymentPaid() {
        // The model's selected service and backup flag are read at payment time, not the
        // startPayment arguments.
        long serviceId = mModel.getSelectedServiceId();
        boolean orderingBackupService = mModel.getOrderingBackupService();
        Log.i(TAG, "onPaymentPaid - service id:" + serviceId + " backup:" + orderingBackupService);

        if (orderingBackupService) {
            mJni.setBackupServiceId(serviceId);
        } else {
            mJni.switchToService(serviceId);
        }
        Toast.makeText(this, R.string.payment_completed, Toast.LENGTH_LONG).show();

        mModel.requestCheckin();

        // A data plan is used in premium mode; a point package only adds points.
        if (!mJni.isServiceIdPoints((int) serviceId)) {
            mModel.gotoConnectGoPremiumConnect();
        }
    }

    // ***************************** SMS code *****************************

    private void registerSmsBroadcastReceiver() {
        mSmsBroadcastReceiver = new SmsBroadcastReceiver();
        mSmsBroadcastReceiver.setOnOtpListeners(this);
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // From API 33 the exported flag is passed with the receiver; older versions use the
        // four-argument form, and SEND_PERMISSION limits senders either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mSmsBroadcastReceiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mSmsBroadcastReceiver, filter, SmsRetriever.SEND_PERMISSION, null);
        }
    }

    /**
     * Play services listen for the code's SMS for 5 minutes from here. Without Play services this
     * fails, and the code is typed in by hand.
     */
    private void startSmsRetriever() {
        try {
            Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
            // Success only means listening has begun; the code arrives through
            // SmsBroadcastReceiver and onOtpReceived.
            task.addOnSuccessListener(result -> Log.i(TAG, "startSmsRetriever - started"));
            task.addOnFailureListener(e -> Log.w(TAG, "startSmsRetriever - failed: " + e));
        } catch (RuntimeException e) {
            Log.w(TAG, "startSmsRetriever - failed: " + e);
        }
    }

    @Override
    public void onOtpReceived(String otp) {
        Log.i(TAG, "onOtpReceived");
        // The code goes to the model, whose observers receive it.
        mModel.setGoogleOtpNotifyObservers(otp);
    }

    @Override
    public void onOtpTimeout() {
        // A timeout is only logged.
        Log.i(TAG, "onOtpTimeout");
    }
}
