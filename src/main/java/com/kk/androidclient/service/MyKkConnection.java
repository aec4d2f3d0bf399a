/*
 * Starts one native VPN session through the JNI adaptor and builds the Android tunnel interface
 * that the session asks for. The run() method calls run(""), which calls startKk(). startKk()
 * passes device and app details to the native startKkConnection(), sets mConnectionEstablished,
 * then starts a high-priority session thread and an API thread that block in native loops, and
 * tells the service to show the connected state. The API thread needs the session thread and the
 * established flag to exist first. The tunnel is built later through establish(), which calls
 * configure() with a space-separated parameter string and hands back the raw descriptor number, or
 * 0 on failure.
 */
package com.kk.androidclient.service;

import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.kk.androidclient.R;
import com.kk.androidclient.util.JniAdaptorSingleton;
import com.kk.androidclient.util.kkPersistentKeyValuePairs;

import java.io.IOException;
import java.util.Set;

public class MyKkConnection implements Runnable {
    /**
     * Set by casting the VpnService passed to the constructor, so that constructor throws
     * ClassCastException for any service that is not a MyKkService.
     */
    public final MyKkService mService;

    private final int mConnectionId;

    private final String mServerDisplayName;
    private final String mUseThisServerCode;
    private final Set<String> mPackages;
    private final boolean mAllow;
    private PendingIntent mConfigureIntent;
    private static final String TAG = MyKkConnection.class.getSimpleName();

    private OnEstablishListener mOnEstablishListener;

    /**
     * Field initializers run before the constructor body, so mJni is already set when the
     * constructor reads the store from it.
     */
    public JniAdaptorSingleton mJni =
            JniAdaptorSingleton.getInstance(this);
    /**
     * startKk() refuses to start while this is still null, which happens if the adaptor returned
     * no store in the constructor.
     */
    private kkPersistentKeyValuePairs mStore = null;

    /**
     * Assigned only after the native start succeeds, and nothing in this class clears it, so later
     * startKk() calls on this object return false.
     */
    public boolean mConnectionEstablished = false;
    /**
     * Volatile so that a check from another thread sees the latest Thread reference.
     */
    private volatile Thread mApiThread = null;
    private volatile Thread mSessionThread = null;

    public static final int KK_STATUS_CONNECTED_TO_CONTROLLER = 10;
    public static final int KK_STATUS_CONNECTED_TO_MEMBER_SERVER = 11;
    public static final int KK_STATUS_ESTABLISHED = 14;

    /**
     * Called from configure() with the new tunnel while the service's lock is held.
     */
    public interface OnEstablishListener {
        void onEstablish(ParcelFileDescriptor tunInterface);
    }

    public MyKkConnection(VpnService service, int connectionId,
                          String serverDisplayName, String useThisServerCode,
                          String proxyHostName, int proxyPort,
                          boolean allow, Set<String> packages) {
        mService = (MyKkService) service;
        mConnectionId = connectionId;
        mServerDisplayName = serverDisplayName;
        mUseThisServerCode = useThisServerCode;
        Log.i(getTag(), "mUseThisServerCode:" + mUseThisServerCode);
        mAllow = allow;
        mPackages = packages;

        if (null == mStore) {
            mStore = mJni.getStore();
        }
    }

    public void setConfigureIntent(PendingIntent intent) {
        mConfigureIntent = intent;
    }

    public void setOnEstablishListener(OnEstablishListener listener) {
        mOnEstablishListener = listener;
    }

    /**
     * Returns true when a new native session was started, or when an earlier session thread has
     * not terminated. Returns false when the store is missing, when a connection is already marked
     * established, or when the native start fails. The established check comes before the thread
     * check, so an established connection reports false even while its thread still runs.
     */
    private boolean startKk() {
        if (null == mStore) {
            Log.e("MyKkService", "empty mStore");
            return false;
        }    

        if (mConnectionEstablished) {
            // already established
            Log.e(getTag(), "Connection already established. No need to retry.");
            return false;
        }
 
        if (mSessionThread != null) {
            // check if it's still running
            Thread.State threadStatus = mSessionThread.getState();
            Log.d(getTag(), "Thread status:" + threadStatus);
            // Every state except TERMINATED, including NEW and WAITING, counts as still running,
            // so no second session is started.
            if (threadStatus != Thread.State.TERMINATED) {
                Log.d(getTag(), "Thread is still running. No need to restart - updaste UI to connected.");
                return true;
            } else {
                Log.d(getTag(), "Thread has been terminated");
            }
        } else {
            Log.d(getTag(), "mSessionThread is null. Let's start a new connection");
        }

        String andriodId =  mJni.getAndroidId();
        Log.d(getTag(), "AndroidId:" + andriodId);
        final String device = Build.DEVICE;
        final String model = Build.MODEL;
        final String product = Build.PRODUCT;
        final String release = Build.VERSION.RELEASE;
        Log.d(getTag(), "android info - device: " + device);
        Log.d(getTag(), "android info - model: " + model);
        Log.d(getTag(), "android info - product: " + product);
        Log.d(getTag(), "android info - release: " + release);

        String myPackageDir = mJni.getMyPackageDir();
        Log.d(getTag(), "my package dir:" + myPackageDir);

        String myAppVersion = mJni.getAppCurrentVersion();
        Log.d(getTag(), "my app version:" + myAppVersion);

        String myLanguageCode = mJni.getLanguageCode();
        String myCountryCode = mJni.getCountryCode();

        Log.i(getTag(), "mUseThisServerCode:" + mUseThisServerCode);
        Log.i(getTag(), "Calling C startKkConnection()");
        // Arguments are passed by position and must stay in the order the native method expects.
        boolean ret = mJni.startKkConnection(mUseThisServerCode,
                myPackageDir,
                myAppVersion,
                andriodId, release, device, model, product,
                myLanguageCode, myCountryCode);

        if (ret == false) {
            Log.w(getTag(), "startKkConnection failed.");
            return false;
        }

        // Must be set before the threads start, because both start methods return without starting
        // anything while this flag is false.
        mConnectionEstablished = ret;
    
        Log.i(getTag(), "latest app version: " + mJni.getLatestAppVersion() + " connection status:" + mJni.getConnectionStatusCode());

        Log.i(getTag(), "About to enter the session loop thread");
        // The session thread must start first, since startKkApiThread() returns early when
        // mSessionThread is null.
        startKkSessioinThread();
        Log.i(getTag(), "About to launch the API loop thread");
        startKkApiThread();

        // show the connected state in the notification, then send broadcast to UI
        mService.mHandler.sendEmptyMessage(R.string.connected);
        mService.sendBroadcastConnectedMsg();

        return true;
    }


    // get detailed error msg from KK
    public String getConnectionErrorMsg() {
        return getStrParam("connection_error_msg");
    }

    /**
     * Returns -1 when the native value is null or empty, 0 when it is not a number, and otherwise
     * the parsed value. For example, "14" gives 14, which equals KK_STATUS_ESTABLISHED, while
     * "abc" gives 0.
     */
    public int getConnectionStatus() {
        int status = -1;
        String status_str = getStrParam("connection_status_code");
        if (null == status_str || status_str.isEmpty()) {
            return status;
        }

        status = 0;
        try {
            status = Integer.parseInt(status_str);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Parsing CONNECTION_STATUS_CODE " + status_str + " NumberFormatException: " + e.getMessage());
        }
        return status;
    }

    /**
     * Passes the key to the adaptor, logs whether a value came back, and may return null.
     */
    public String getStrParam(String key) {
        String ret = mJni.getStrParam(key);
        if (null == ret) {
            Log.e(TAG, "getStrParam for " + key + " returned null");
        } else {
            Log.d(TAG, "getStrParam for " + key + " returned " + ret );
        }
        return ret;
    }

    // mConnectionEstablished to be true to call this
    public void startKkApiThread() {
        Log.i(getTag(), "startKkApiThread");
        // Returns early unless a session thread has been created and the connection is marked
        // established, so the API loop only runs alongside a session.
        if (mSessionThread == null) {
            Log.e(getTag(), "session thread not yet started, launch it first");
            return;
        }

        if (false == mConnectionEstablished) {
            Log.e(getTag(), "connection not yet established, launch session thread first");
            return;
        }

        Log.i(getTag(), "startKkApiThread - new Thread");
        mApiThread = new Thread (){
            @Override
            public void run() {
                Log.i(getTag(), "startKkApiThread - to call startKkApiLoop");
                // Blocks for as long as the native API loop runs, and the thread ends when it
                // returns.
                mJni.startKkApiLoop();
                Log.i(getTag(), "startKkApiLoop returned - thread ended.");
            }
        };

        // high level of priority
        mApiThread.setPriority(Thread.MAX_PRIORITY);
        mApiThread.start();
    }

    // mConnectionEstablished to be true to call this
    public void startKkSessioinThread() {
        if (false == mConnectionEstablished) {
            Log.e(getTag(), "connection not yet established, can't launch sessionMain");
            return;
        }

        // Replaces any earlier thread reference, which startKk() only allows once that thread has
        // terminated.
        mSessionThread = new Thread (){
            @Override
            public void run() {
                mJni.startKkSessioinLoop();
                Log.i(getTag(), "startKkSessioinLoop returned - thread ended.");
            }
        };

        // high level of priority
        mSessionThread.setPriority(Thread.MAX_PRIORITY);
        mSessionThread.start();
    }

    public boolean stopKk() {
        boolean ret = mJni.stopKk();
        if (!ret) {
            Log.i("MyKkConnection", "stopKk failed.");
            return false;
        }
        Log.i("MyKkConnection", "KK stopped");
        return true;
    }

    @Override
    public void run() {
        // The loop makes a single attempt because maxAttempts is 1. A failed attempt still sleeps
        // 3 seconds before the loop ends. An interrupt during either sleep only logs, while the
        // listed runtime or IO exceptions disconnect the service.
        try {
            Log.d(getTag(), "Starting");

            // Attempt the connection at most once.
            final int maxAttempts = 1;

            // Wait a bit before starting the first attempt.
            Thread.sleep(10);

            //Try connecting the to the server
            for (int attempt = 0; attempt < maxAttempts; ++attempt) {
                // True means startKk() reported success, so no retry is needed.
                if (run("")) {
                    break;
                }

                Log.i(getTag(), "Sleep for 3s and then retry run()");
                Thread.sleep(3000);
            }
            Log.d(getTag(), "MyKkConnection::run() end - not an issue for KK - the real thread is in C. ");
        } catch (InterruptedException e) {
            //if sleep is interrupted
            Log.d(getTag(), "Connection interrupted - likely disconnected by user or app.");
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            mService.disconnectKk();
            Log.e(getTag(), "Connection failed, exiting", e);
        }
    }

    /**
     * On failure this tells the service it is disconnected before returning false, so run() has
     * nothing more to clean up.
     */
    private boolean run(String server) throws IOException, InterruptedException,
            IllegalArgumentException, IllegalStateException {

        boolean connection_established = startKk();
        String msg = (connection_established) ? "KK connection established." : "KK failed to establish.";
        Log.d(getTag(), msg);
        if (!connection_established) {
            mService.disconnected();
            return false;
        } else {
            Log.d(getTag(), "startkk done");
            return true;
        }
    }

    private String getTag() {
        // Includes the connection id so that logs from several connections can be told apart. For
        // example, id 3 gives "MyKkConnection[3]".
        return MyKkConnection.class.getSimpleName() + "[" + mConnectionId + "]";
    }

    // gives the VPN service the chance to bypass the socket from VPN
    public final boolean protectSocketFD(int fd) {
        try {
            // VpnService.protect() keeps this socket's traffic outside the tunnel, so the native
            // client's own link to its server does not loop back into the VPN. Both a false result
            // and an exception are reported as false.
            if (!mService.protect(fd)) {
                Log.d("JniAdaptor", "protect VPN socket FD failed - fd:"+fd);
                return false;
            }
        } catch (IllegalArgumentException | NullPointerException ex) {
            Log.e("JniAdaptor", "Failed to retrieve fd from socket (" + fd + ") - " + ex.getLocalizedMessage());
            Log.d("JniAdaptor", "Failed to get fd from socket: " + fd);
            return false;
        }

        return true;
    }

    public ParcelFileDescriptor configure(String parameters)
            throws IllegalArgumentException {
        Log.d(getTag(), "configure() - " + parameters);

        VpnService.Builder builder = mService.new Builder();
        // Parameters are space-separated.
        if (!parameters.isEmpty()) {
            for (String parameter : parameters.split(" ")) {

                // each para can begin with tag and the details as following parts.
                String[] fields = parameter.split(",");

                try {
                    switch (fields[0].charAt(0)) {
                        case 'm':
                            // Values outside the short range, such as 40000, throw
                            // NumberFormatException, which the catch below turns into
                            // IllegalArgumentException.
                            builder.setMtu(Short.parseShort(fields[1]));
                            break;
                        case 'a':
                            builder.addAddress(fields[1], Integer.parseInt(fields[2]));
                            break;
                        case 'r':
                            builder.addRoute(fields[1], Integer.parseInt(fields[2]));
                            // This runs once per route parameter, so the same package list is
                            // added again for every 'r' entry. A builder that allows listed
                            // packages takes no disallowed ones.
                            if (!mAllow || mPackages.isEmpty()) addExcludedApplications(builder);
                            break;
                        case 'd':
                            builder.addDnsServer(fields[1]);
                            break;
                        case 's':
                            builder.addSearchDomain(fields[1]);
                            break;
                    }
                } catch (NumberFormatException e) {
                    // Rethrown as IllegalArgumentException so that establish() catches it and
                    // returns 0.
                    throw new IllegalArgumentException("Bad parameter: " + parameter);
                }
            }
        }

        // When mAllow is true, only the listed packages use the tunnel. When it is false, the
        // listed packages bypass it. Packages that are not installed are logged and skipped.
        for (String packageName : mPackages) {
            try {
                if (mAllow) {
                    builder.addAllowedApplication(packageName);
                } else {
                    builder.addDisallowedApplication(packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(getTag(), "Package not available: " + packageName, e);
            }
        }

        // The session name is what the system shows for this VPN, and the configure intent is
        // whatever setConfigureIntent() last stored, possibly null.
        builder.setSession(mServerDisplayName).setConfigureIntent(mConfigureIntent);

        Log.d(getTag(), "configure() - before establish");
        ParcelFileDescriptor vpnInterface;

        // The tunnel is built and handed to the listener under the service's lock, so other code
        // that locks the service sees both steps together.
        synchronized (mService) {
            // Returns null when the app is not prepared as the VPN app, for example after the user
            // revokes permission.
            vpnInterface = builder.establish();
            if (vpnInterface == null) {
                Log.e(getTag(), "establish() failed - returned null");
                return null;
            }

            if (mOnEstablishListener != null) {
                mOnEstablishListener.onEstablish(vpnInterface);
            }
        }
        Log.d(getTag(), "New interface: " + vpnInterface + " (" + parameters + ")");
        return vpnInterface;
    }

    /**
     * Each listed package is added as disallowed so that it bypasses the tunnel. Packages not
     * installed on the device are skipped by excludeApplication().
     */
    private void addExcludedApplications(VpnService.Builder builder) {
        excludeApplication(builder, "com.tencent.mm");
        excludeApplication(builder, "com.tencent.qqlive");
        excludeApplication(builder, "com.tencent.mobileqq");
        excludeApplication(builder, "com.tencent.mtt");
        excludeApplication(builder, "com.tencent.android.qqdownloader");
        excludeApplication(builder, "com.sina.weibo");
        excludeApplication(builder, "com.taobao.taobao");
        excludeApplication(builder, "com.baidu.searchbox");
        excludeApplication(builder, "com.baidu.BaiduMap");

        // baidu input method
        excludeApplication(builder, "com.baidu.input_mi");
        excludeApplication(builder, "com.baidu.input_huawei");

        excludeApplication(builder, "com.sohu.inputmethod.sogou.xiaomi");
        excludeApplication(builder, "com.kuaishou.nebula");
        excludeApplication(builder, "com.qiyi.video");
        excludeApplication(builder, "com.xunmeng.pinduoduo");
        excludeApplication(builder, "com.xiangkan.android");
        excludeApplication(builder, "com.duokan.reader");
        excludeApplication(builder, "com.duokan.phone.remotecontroller");
        excludeApplication(builder, "com.xiaomi.youpin");
        excludeApplication(builder, "ctrip.android.view");
        excludeApplication(builder, "com.ss.android.ugc.aweme"); // douyin
        excludeApplication(builder, "com.ss.android.article.news"); // toutiao

        excludeApplication(builder, "com.lemon.lv");

        excludeApplication(builder, "io.dushu.fandengreader");

        excludeApplication(builder, "com.mf.monsterblast.nearme.gamecenter");

        excludeApplication(builder, "com.smile.gifmaker"); //kuaishou video
        excludeApplication(builder, "com.dianping.v1"); // DIANPING.com
        excludeApplication(builder, "com.zcbl.bjjj_driving");
    }

    private void excludeApplication(VpnService.Builder builder, String pkg) {
        // A package that is not installed throws NameNotFoundException, which is only logged at
        // debug level, so the list may name apps the device lacks.
        try {
            Log.d(getTag(), "Excluded package: " + pkg);
            builder.addDisallowedApplication(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(getTag(), "Not found application:" + pkg);
        }
    }

    /**
     * Returns the tunnel's descriptor number to the caller. 0 means failure, either because
     * configure() returned null or because a parameter was rejected.
     */
    public int establish(String parameters) {
        try {
            ParcelFileDescriptor vpn = configure(parameters);
            if (vpn == null) {
                Log.e(getTag(), "Empty file descriptor returned from establish()");
                return 0;
            }

            return vpn.getFd();
        } catch (IllegalArgumentException e) {
            Log.e(getTag(), "configure failed with exception: " + e);
        }

        return 0;
    }
}
