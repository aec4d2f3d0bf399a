/*
 * Runs a VPN service that keeps at most one tunnel connection alive, reports its state to the UI
 * through local broadcasts, and shows it in a foreground notification. Intents sent to
 * onStartCommand, or calls from a bound client, drive connect, disconnect, reconnect and server
 * switching. connectKk builds a MyKkConnection from shared preferences and runs it on a thread
 * that startConnectionThread joins, so every connect blocks its caller until that thread ends.
 * Failed attempts and network loss feed an auto-reconnect chain: scheduleNextReconnect arms a
 * Timer that sends ACTION_RECONNECT back to the service, capped by mReconnectWaitSeconds. A
 * default-network callback sets volatile flags that either block connects or trigger a deferred
 * reconnect. These flags are shared by the main thread, timer threads and connectivity callbacks.
 */
package com.kk.androidclient.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.KkConnectionStatus;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class MyKkService extends VpnService implements Handler.Callback {

    /**
     * Static, so it is shared by every instance of the service. scheduleNextReconnect cancels it
     * before creating a new one, so at most one reconnect task is pending. disconnectKk cancels
     * it.
     */
    static Timer reconnectTimer;

    public static final String ACTION_CONNECT = "com.kk.androidclient.CONNECT";
    public static final String ACTION_DISCONNECT = "com.kk.androidclient.DISCONNECT";
    public static final String ACTION_RECONNECT = "com.kk.androidclient.RECONNECT";
    public static final String ACTION_SERVER_SWITCH = "com.kk.androidclient.SERVER_SWITCH";
    public static final String ACTION_START_SERVICE = "com.kk.androidclient.START_SERVICE";
    /**
     * Filled from the "selectedServerCode" intent extra, or "" when the extra is absent, and
     * handed to each new MyKkConnection.
     */
    public String mSelectedRegionCode = "";

    /**
     * While this is non-null, connectKk reuses it instead of creating another connection.
     * disconnectKk and disconnected set it back to null.
     */
    public MyKkConnection mMyKkConnection = null;

    /**
     * Pairs the thread running a MyKkConnection with the tunnel descriptor it established, so that
     * setConnection can interrupt and close both when the pair is replaced.
     */
    private static class Connection extends Pair<Thread, ParcelFileDescriptor> {
        public Connection(Thread thread, ParcelFileDescriptor pfd) {
            super(thread, pfd);
        }
    }
    final String NOTIFICATION_CHANNEL_ID = "MyKk";

    /**
     * Returned by getConnectionStatus when no connection object exists.
     */
    public static final int INVLIAD_CONNECTION_STATUS = -1;
    private static final int RECONNECTED_JUST_NOW_THRESHOLD = 3 * 60; // reconnects older than 3 mins reset the reconnect count.

    private static final String TAG = "MyKkService";
    /**
     * Epoch seconds at which a reconnect timer task last ran. It starts at 0, so the first
     * scheduleNextReconnect sees a gap far above the threshold and resets the count.
     */
    private volatile long mAutoReconnectTsInSeconds;
    private static final int PRIORITY_MAX = 2; // taken from Notification API.
    /**
     * Index of the next delay in mReconnectWaitSeconds. Its range is 0 up to that array's length,
     * and reaching the length stops further scheduling.
     */
    private volatile int mReconnectCount = 0;
    public static final int[] mReconnectWaitSeconds = new int[]{1, 2, 2}; // wait before each auto-reconnect attempt.

    /**
     * Set when a reconnect is deferred until the network returns, and read by onAvailable. It is
     * cleared by a user connect and when a tunnel is established.
     */
    private volatile boolean mReconnectWhenNetworkAvailable = false;

    /**
     * Set true by startConnectingUserRequested and set false by reconnectIfNotAlreadyTried and
     * onLost. autoReconnectKk stops early while it is true.
     */
    private volatile boolean mUserInitiatedConnection = false; // To avoid android automatically reconnect upon user manually disconnected KK.
    private volatile boolean mKkConnected = false;
    private volatile boolean mServerSwitching = false; // Indicate manual server switching in progress to exclude it from auto-reconnection.
    /**
     * Set by onLost and by an offline reconnectIfNotAlreadyTried, and cleared by onAvailable.
     * connectKk refuses to start while it is true.
     */
    private volatile boolean mNetworkConnectivityLost = false;

    /**
     * Holds the thread of an attempt that has not yet established a tunnel. The establish listener
     * clears it only if it still holds that same thread.
     */
    private final AtomicReference<Thread> mConnectingThread = new AtomicReference<>();
    /**
     * Holds the established thread and tunnel pair. Replacing it through setConnection tears down
     * the previous pair.
     */
    private final AtomicReference<Connection> mConnection = new AtomicReference<>();
    /**
     * Each new MyKkConnection receives the next id, starting at 1.
     */
    private final AtomicInteger mNextConnectionId = new AtomicInteger(1);

    private ConnectivityManager mConnectivityManager = null;
    private PendingIntent mConfigureIntent; // opens MainActivity.
    /**
     * Routes messages to handleMessage, where message.what is treated as a string resource id for
     * the notification text.
     */
    public Handler mHandler;

    private final IBinder mBinder;

    /**
     * Gives a client bound in the same process the service instance, so it can call methods such
     * as startConnectingUserRequested directly.
     */
    public class MyBinder extends Binder {
        public MyKkService getService() {
            return MyKkService.this;
        }
    }

    public MyKkService() {
        mBinder = new MyBinder();
    }

    /**
     * Only ACTION_START_SERVICE binds receive the local binder. Every other bind, such as the
     * system binding the VPN service, goes to VpnService.onBind.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("KkService:", "onBind()");
        String action = intent.getAction();
        if (action != null && action.equals(ACTION_START_SERVICE)) {
            return mBinder;
        } else {
            return super.onBind(intent);
        }
    }

    @Override
    public void onCreate() {
        // registerDefaultNetworkCallback needs API 24. On older devices the manager stays null, so
        // no callback is registered and onDestroy skips unregistering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            mConnectivityManager.registerDefaultNetworkCallback(networkCallback);
        } else {
            // Must set to null here
            mConnectivityManager = null;
        }
        // The handler is bound to the thread running onCreate and uses this service as its
        // callback.
        if (mHandler == null) {
            mHandler = new Handler(this);
        }
        // FLAG_IMMUTABLE exists only from API 23, so older devices use FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mConfigureIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            mConfigureIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Notification channels exist from API 26. showNotification sets this channel id only on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }
    }

    /**
     * Resets the retry cap, so a user connect gets a fresh set of auto-retries, and clears any
     * deferred reconnect. Marking the connection as user-initiated makes a pending timer reconnect
     * stop early. It blocks until the connection thread ends and returns whether a tunnel was
     * established.
     */
    public boolean startConnectingUserRequested() {
        mReconnectCount = 0;
        mReconnectWhenNetworkAvailable = false;
        mUserInitiatedConnection = true;
        sendBroadcastConnectingMsg();
        return connectKk();
    }

    /**
     * Intents with a known action return START_NOT_STICKY. Anything else, including a null intent,
     * is treated as a user connect and returns START_STICKY; a null intent yields region code "".
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_START_SERVICE.equals(intent.getAction())) {
            // nothing to do; the service is only being started.
        } else if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
            Log.i(getTag(), "ACTION_DISCONNECT - disconnectKk");
            disconnectKk();
        } else if (intent != null && ACTION_RECONNECT.equals(intent.getAction())) {
            // ACTION_RECONNECT is the intent sent by the reconnect timer task.
            autoReconnectKk();
        } else if (intent != null && ACTION_SERVER_SWITCH.equals(intent.getAction())) {
            mSelectedRegionCode = getSelectedServerCodeFromIntent(intent);
            serverSwitchKk();
        } else {
            mSelectedRegionCode = getSelectedServerCodeFromIntent(intent);
            if (!startConnectingUserRequested())
                Log.e(getTag(), "startConnectingUserRequested failed");
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * Never returns null: a null intent or a missing extra both give "".
     */
    private String getSelectedServerCodeFromIntent(Intent intent) {
        if (intent == null)
            return "";
        String selectedServerCode = intent.getStringExtra("selectedServerCode");
        Log.i(getTag(), "selectedServerCode from intent:" + selectedServerCode);
        return selectedServerCode != null ? selectedServerCode : "";
    }

    /**
     * Tears down the current tunnel and connects with the newly set region. Because
     * startConnectingUserRequested blocks, mServerSwitching stays true for the whole connect
     * attempt.
     */
    public void serverSwitchKk() {
        mServerSwitching = true;
        disconnectKk();
        startConnectingUserRequested();
        mServerSwitching = false;
    }

    /**
     * Disconnects first, then stops listening for network changes if a callback was registered.
     */
    @Override
    public void onDestroy() {
        Log.d(getTag(), "onDestroy()");
        disconnectKk();
        if (mConnectivityManager != null) {
            mConnectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    /**
     * Every message other than R.string.disconnected goes to updateForegroundNotification, which
     * calls startForeground again. Skipping the disconnected message keeps the notification from
     * being re-shown after stopForeground. Returning true marks the message as handled.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (message.what != R.string.disconnected) {
            updateForegroundNotification(message.what);
        }
        return true;
    }

    /**
     * The system withdrew the VPN permission. The UI is told the VPN is disconnected before
     * VpnService's default handling stops the service.
     */
    @Override
    public void onRevoke() {
        sendBroadcastDisconnectedMsg();
        Log.i(getTag(), "onRevoke() called. App will require asking user for vpn permission again later -  notification message sent to the activity. ");
        super.onRevoke();
    }

    /**
     * Clears state through disconnected, so the UI receives MSG_DISCONNECTED_INTENT followed by
     * the reason broadcast.
     */
    public void callbackAfterDisconnect( int disconnectReason) {
            disconnected();
            sendBroadcastMsgDisconnectedBecause(disconnectReason);
    }

    /**
     * Handles a dropped connection that the user did not ask for. Clearing
     * mUserInitiatedConnection lets autoReconnectKk proceed. When offline, the retry is deferred
     * to onAvailable; when online, the timer chain starts.
     */
    public void reconnectIfNotAlreadyTried() {
        disconnected();
        mUserInitiatedConnection = false;
        if (!isOnline()) { // Offline, so no retry now; reconnect once network is back.
            mNetworkConnectivityLost = true;
            mReconnectWhenNetworkAvailable = true;
            Log.e(getTag(),  "reconnectIfNotAlreadyTried - No network. No need to retry. But set the flag to reconnect when network is back. ");
        } else {
            Log.e(getTag(), "reconnectIfNotAlreadyTried - Lost connection to server. Device network is still on. We'll retry.  ");
            scheduleNextReconnect();
        }
    }

    /**
     * Runs for ACTION_RECONNECT and from onAvailable. The checks run in order: if already
     * connected, it stops; if offline, it arms the next timer and tells the UI; if the user has
     * started a connection, it stops. Otherwise it connects, and a failure arms the next timer, so
     * each failing attempt schedules the one after it until the cap is reached.
     */
    public boolean autoReconnectKk() {
        // Already connected, so skip trying.
        if (mKkConnected) {
            Log.d(getTag(), "mKkConnected flag is set. Let's break out of the auto-reconnect loop ");
            return false;
        }
        if ( !isOnline() ) {
            Log.e(getTag(), "No network. Please turn on wifi, cellular network first before trying connecting VPN.");
            scheduleNextReconnect();
            sendBroadcastNoNetworkMsg();
            return false;
        }
        if ( mUserInitiatedConnection ) {
            Log.e(getTag(), "User requested to connect VPN. Let's exit the auto-reconnect loop.");
            return false;
        }
        Log.i(getTag(), "Reconnecting...");
        boolean successfullyReconnected = connectKk();
        Log.i(getTag(), "connectKk() returned:" + successfullyReconnected);
        if (successfullyReconnected) {
            Log.i(getTag(), "autoReconnectKk a success - Tried " + mReconnectCount + "!");
            return true;
        } else {
            Log.i(getTag(), "Retry connection for " + mReconnectCount + " / " + mReconnectWaitSeconds.length + " times failed. ");
            this.scheduleNextReconnect();
            return false;
        }
    }

    public void scheduleNextReconnect() {
        // With mAutoReconnectTsInSeconds at 0 this gap is the current epoch time, far above 180,
        // so the count resets. Within one chain the gap is only a few seconds, so the count
        // carries over: delays of 1 s, 2 s and 2 s, then no more.
        long secondsSinceLastReconnect = System.currentTimeMillis() / 1000 - mAutoReconnectTsInSeconds;
        if(secondsSinceLastReconnect > RECONNECTED_JUST_NOW_THRESHOLD) {
            Log.i(getTag(),"scheduleNextReconnect - Previous auto-reconnect was a while ago - " +
                    secondsSinceLastReconnect + "s. Reset reconnect count to 0");
            mReconnectCount = 0;
        }
        // Attempts are capped by the length of mReconnectWaitSeconds. With {1, 2, 2}, at most
        // three timers are scheduled, waiting 1 s, then 2 s, then 2 s. A fourth call returns here
        // without scheduling anything. The cap can be lifted only by the reset above or by
        // startConnectingUserRequested.
        if (mReconnectCount == mReconnectWaitSeconds.length) {
            Log.i(getTag(), "scheduleNextReconnect - No more reconnect can be scheduled. Already done " + mReconnectCount + " maximum allowed " + mReconnectWaitSeconds.length);
            return;
        }
        Log.i(getTag(),"scheduleNextReconnect - Previous auto-reconnect was just now - " +
                secondsSinceLastReconnect + "s ago, we'll reconnect " + (mReconnectCount + 1) + "/" + mReconnectWaitSeconds.length + " times");

        // Keeps a reference to the service for use inside the anonymous TimerTask.
        final MyKkService myKkService = this;
        TimerTask reconnectTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The timestamp is recorded on the timer thread before the intent is sent, so the
                // next scheduleNextReconnect in the same chain sees a small gap and keeps
                // counting.
                mAutoReconnectTsInSeconds = System.currentTimeMillis() / 1000;
                // Sending an intent, rather than calling autoReconnectKk here, runs the reconnect
                // through onStartCommand on the main thread instead of on the timer thread.
                myKkService.startService(
                        new Intent(myKkService, MyKkService.class).setAction(ACTION_RECONNECT));
                Log.d(getTag(),"Done with startService within the service. ");
            }
        };

        // Timer.cancel discards the old timer's pending task and lets its thread end.
        if (reconnectTimer != null) {
            reconnectTimer.cancel(); // Cancel and replace the previous timer.
            reconnectTimer.purge();
            reconnectTimer = null;
        }
        reconnectTimer = new Timer();
        // The delay is read before the count is incremented. For example, a count of 0 gives 1 ×
        // 1000 = 1000 ms, and the count then becomes 1.
        int delayMs = mReconnectWaitSeconds[mReconnectCount] * 1000; // ms.
        reconnectTimer.schedule(reconnectTimerTask, delayMs);
        Log.d(getTag(),"Scheduled next reconnect in " + mReconnectWaitSeconds[mReconnectCount] + " seconds");
        incrementReconnectCount();
    }

    public synchronized void incrementReconnectCount() {
        mReconnectCount++;
    }

    /**
     * Checks the network-lost flag before asking the system, so a recent onLost blocks the attempt
     * even if an active network is still reported. An existing connection object makes this return
     * true without checking whether it is established.
     */
    private boolean connectKk() {

        if (mNetworkConnectivityLost) {
            Log.i(getTag(), "No network flag is set due to recent network change. No need to try to connect.");
            sendBroadcastNoNetworkMsg();
            return false;
        }
        if ( !isOnline() ) {
            Log.i(getTag(), "No network. No need to try to connect.");
            sendBroadcastNoNetworkMsg();
            return false;
        }
        // This also calls startForeground, so the service is in the foreground before the blocking
        // connect begins.
        updateForegroundNotification(R.string.connecting);

        // set the connection variables

        String serviceDisplayName = getString(R.string.kkServiceDisplayName);

        // Defaults when a key is absent: allow true, an empty package set, proxy host "" and port
        // 0.
        SharedPreferences prefs = getSharedPreferences("connection", MODE_PRIVATE);
        boolean allow = prefs.getBoolean("allow", true);
        Set<String> packages = prefs.getStringSet("packages", Collections.emptySet());
        String proxyhost = prefs.getString("proxyhost", "");
        int proxyport = prefs.getInt("proxyport", 0);

        Log.i(getTag(), "about to startConnectionThread - Selected server: " + mSelectedRegionCode);
        // startConnectingUserRequested also sends this broadcast, so a user connect signals
        // "connecting" twice.
        sendBroadcastConnectingMsg();

        // Only one connection at a time; keep an existing one.
        if (mMyKkConnection != null) {
            Log.e(getTag(), "There is already an existing connection - just return");
            return true;
        }
        mMyKkConnection = new MyKkConnection(this, mNextConnectionId.getAndIncrement(), serviceDisplayName, mSelectedRegionCode, proxyhost, proxyport, allow, packages);

        return startConnectionThread(mMyKkConnection);

    }

    /**
     * The parameter shadows the field. The establish listener clears the connecting slot only if
     * it still holds this thread, then stores the thread and tunnel pair, closing any previous
     * one, and cancels any deferred reconnect.
     */
    private boolean startConnectionThread(MyKkConnection mMyKkConnection) {
        // name thread to manage the MyKkConnection
        final Thread thread_lwip = new Thread(mMyKkConnection, "MyKkThread");
        // start a thread to manage the connection
        thread_lwip.setPriority(Thread.MAX_PRIORITY);
        // Interrupts any earlier connecting thread before this one takes its place.
        setConnectingThread(thread_lwip);
        mMyKkConnection.setConfigureIntent(mConfigureIntent);

        mMyKkConnection.setOnEstablishListener(tunInterface -> {
            mConnectingThread.compareAndSet(thread_lwip, null);
            setConnection(new Connection(thread_lwip, tunInterface));

            mReconnectWhenNetworkAvailable = false;
        });
        thread_lwip.start();

        try {
            // must block and wait for the thread to return before returning the call to the calling VPN thread.
            thread_lwip.join();

            // disconnectKk or disconnected may have nulled the field while the join waited; that
            // case counts as a failure.
            if (this.mMyKkConnection == null) {
                Log.i(getTag(), "null mMyKkConnection - just return false");
                return false;
            }

            mKkConnected = this.mMyKkConnection.mConnectionEstablished;
            Log.d(getTag(), "startConnectionThread thread completed with connection establshed status: " + mKkConnected);

            return mKkConnected; // returns the CONNECTED status.
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Swallows an interrupt after printing it, so the caller simply continues.
     */
    public void sleep(long timeInMs) {
        try {
            Thread.sleep(timeInMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered inside this app's process.
     */
    public void kkSendBroadcastMsg(final Intent intent) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * The reason code is sent in the "disconnect_reason" extra.
     */
    public void sendBroadcastMsgDisconnectedBecause(int because) {
        Intent intent = new Intent("INTENT_MSG_DISCONNECTED_BECAUSE");
        intent.putExtra("disconnect_reason", because);
        kkSendBroadcastMsg(intent);
        Log.d(TAG, "Notified UI on sendBroadcastMsgDisconnectedBecause:" + because);
    }

    /*
     * Purpose: orderly display the VPN disconnection message
     */
    public void sendBroadcastDisconnectingMsg() {
        kkSendBroadcastMsg(new Intent("MSG_DISCONNECTING_INTENT"));
        Log.d(TAG, "Notified UI on VPN disconnecting.");
    }

    public void sendBroadcastConnectingMsg() {
        Intent intent = new Intent("MSG_CONNECTING_INTENT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        kkSendBroadcastMsg(intent);
        Log.d(TAG, "Notified UI on VPN connecting.");
    }

    public void sendBroadcastConnectedMsg() {
        Intent intent = new Intent("MSG_CONNECTED_INTENT");
        // Blocks the calling thread for 11 ms before the UI is notified.
        sleep(11);
        kkSendBroadcastMsg(intent);
        Log.d(TAG, "Notified activity on VPN connected.");
    }

    public void sendBroadcastDisconnectedMsg() {
        kkSendBroadcastMsg(new Intent("MSG_DISCONNECTED_INTENT"));
        Log.d(TAG, "Notified activity on Kk disconnected.");
    }

    public void sendBroadcastNoNetworkMsg() {
        kkSendBroadcastMsg(new Intent("MSG_NO_NETWORK_INTENT"));
        Log.d(TAG, "Notified activity No Network.");
    }

    /**
     * Swaps in the new thread and interrupts the one it replaced. Passing null clears the slot and
     * interrupts the current thread.
     */
    private void setConnectingThread(final Thread thread) {
        final Thread oldThread = mConnectingThread.getAndSet(thread);
        if (oldThread != null) {
            Log.d(TAG, "About to interrupt old thread only.");
            oldThread.interrupt();
        }
    }

    /**
     * Swaps in the new pair, then interrupts the old thread and closes the old tunnel in that
     * order. An IOException on close is only logged; passing null tears down the current pair.
     */
    private void setConnection(final Connection connection) {
        final Connection oldConnection = mConnection.getAndSet(connection);
        if (oldConnection != null) {
            try {
                Log.i(TAG, "About to interrupt old thread.");
                if (oldConnection.first != null) {
                    oldConnection.first.interrupt();
                }

                Log.i(TAG, "About to close old tunnel.");
                if (oldConnection.second != null) {
                    oldConnection.second.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception in closing VPN interface", e);
            }
        }
    }

    /**
     * Cancelling the timer first keeps a pending reconnect from firing during teardown. stopKk
     * blocks until the connection stops. The UI sees "disconnecting" before "disconnected", and
     * stopForeground(true) also removes the notification.
     */
    public void disconnectKk() {
        sendBroadcastDisconnectingMsg();
        if (reconnectTimer != null) reconnectTimer.cancel(); // no auto-reconnect after this
        if (mMyKkConnection != null) {
            Log.i(TAG, "blocking call stopKk start");
            mMyKkConnection.stopKk();
            Log.i(TAG, "blocking call stopKk returned - set mMyKkConnection = null");
            mMyKkConnection = null;
        } else {
            Log.i(getTag(), "null mMyKkConnection");
        }

        mKkConnected = false;
        sendBroadcastDisconnectedMsg();
        setConnectingThread(null);
        setConnection(null);
        stopForeground(true);
        Log.d(TAG, "disconnectKk call = stopped the java thread and stopped forground service. ");
    }

    /**
     * Same teardown as disconnectKk, but it neither calls stopKk nor cancels the reconnect timer,
     * so a scheduled reconnect survives it.
     */
    public void disconnected() {

        // C thread alerting disconnection in its own thread.
        Log.i(TAG, "disconnected() called by C - setting mMyKkConnection = null");
        // UI disconnected notification

        sendBroadcastDisconnectedMsg();

        mKkConnected = false;
        setConnectingThread(null);
        setConnection(null);
        stopForeground(true);

        mMyKkConnection = null;
        Log.i(TAG, "disconnected() end");
    }

    /**
     * Delegates to the live connection, or returns -1 when none exists.
     */
    public int getConnectionStatus() {
        if (mMyKkConnection != null) {
            return mMyKkConnection.getConnectionStatus();
        }
        return INVLIAD_CONNECTION_STATUS;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Background Channel
        CharSequence name = getString(R.string.channel_name_background);
        // IMPORTANCE_MIN keeps the persistent notification as unobtrusive as the system allows.
        NotificationChannel channel = new NotificationChannel(this.NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_MIN);
        channel.setDescription(getString(R.string.channel_description_background));
        channel.enableLights(false);
        channel.setLightColor(Color.DKGRAY);
        manager.createNotificationChannel(channel);
    }

    /**
     * Always uses the L_CONNECTED status and the ticker "kk"; a time of 0 leaves the timestamp
     * unset.
     */
    private void updateForegroundNotification(int message) {
        // set default icon here.
        showNotification(getString(message), "kk", this.NOTIFICATION_CHANNEL_ID, 0, KkConnectionStatus.L_CONNECTED);
    }

    /**
     * The id is channelID.hashCode(), so every call replaces the same notification, and
     * startForeground reuses that id for the running service.
     */
    private void showNotification(String msg, String tickerText, String channelID, long when, KkConnectionStatus status) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = getIconByConnectionStatus(status);

        Notification.Builder nbuilder = new Notification.Builder(this);

        nbuilder.setContentTitle(getString(R.string.notificationTitle));
        nbuilder.setContentText(msg);
        nbuilder.setOnlyAlertOnce(true);
        nbuilder.setOngoing(true);

        nbuilder.setSmallIcon(icon);
        if (when != 0)
            nbuilder.setWhen(when);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            JellyBeanNotificationChanges(PRIORITY_MAX, nbuilder);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lpNotificationExtras(nbuilder, Notification.CATEGORY_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nbuilder.setChannelId(channelID);
        }

        if (tickerText != null && !tickerText.equals("")) {
            nbuilder.setTicker(tickerText);
        }

        Notification n = nbuilder.getNotification();

        int id = channelID.hashCode();
        mNotificationManager.notify(id, n);
        startForeground(id, n);
    }


    private void lpNotificationExtras(final Notification.Builder nbuilder, final String category) {
        nbuilder.setCategory(category);
        nbuilder.setLocalOnly(true);
    }

    /**
     * Uses reflection to call setPriority(2) and setUsesChronometer(true). Both calls share one
     * try block, so if the first method is missing the second is skipped, and every failure is
     * ignored. A priority of 0 skips both calls.
     */
    private void JellyBeanNotificationChanges(int priority, final Notification.Builder nbuilder) {
        if (priority != 0) {
            try {
                Method setpriority = nbuilder.getClass().getMethod("setPriority", int.class);
                setpriority.invoke(nbuilder, priority);
                Method setUsesChronometer = nbuilder.getClass().getMethod("setUsesChronometer", boolean.class);
                setUsesChronometer.invoke(nbuilder, true);
            } catch (NoSuchMethodException nsm) {
                //Ignore if not available
            } catch (IllegalArgumentException e) {
                //Ignore
            } catch (InvocationTargetException e) {
                //Ignore
            } catch (IllegalAccessException e) {
                //Ignore
            }
        }
    }

    /**
     * Reports whether the active network is connected, using a freshly fetched manager, so it also
     * works below API 24 where the field stays null.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    private final ConnectivityManager.NetworkCallback networkCallback;

    {
        // Created in an instance initializer, so it already exists when onCreate registers it.
        networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                // Runs on the connectivity callback thread, so a deferred reconnect blocks that
                // thread for the whole connect attempt. The lost flag is cleared first, otherwise
                // connectKk would refuse.
                super.onAvailable(network);
                // A metered network is reported as LTE, otherwise WIFI.
                Log.i(getTag(), "NetworkCallback - network available now - connected to "
                        + (mConnectivityManager.isActiveNetworkMetered() ? "LTE" : "WIFI"));
                mNetworkConnectivityLost = false;
                if (mReconnectWhenNetworkAvailable) {
                    Log.i(getTag(), "ReconnectWhenNetworkAvailable is on. So let's try reconnect");
                    autoReconnectKk();
                }
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                Log.i(getTag(), "NetworkCallback - network connectivity lost");
                mNetworkConnectivityLost = true;

                if (mKkConnected) {
                    Log.d(getTag(),
                            "mKkConnected is true while network is lost on device. Set the flag mReconnectWhenNetworkAvailable so later VPN is autoreconnected when network is back.");
                    disconnectKk();
                    mUserInitiatedConnection = false;
                    mReconnectWhenNetworkAvailable = true;
                }
            }
        };
    }

    /**
     * Returns the app icon whatever the status level.
     */
    private int getIconByConnectionStatus(KkConnectionStatus level) {
        return R.mipmap.kkappicon;
    }

    private String getTag() {
        return TAG;
    }
}
