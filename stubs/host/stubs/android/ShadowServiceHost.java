/*
 * Stand-in for the part of Android's activity manager that runs an app's own services. Under
 * Robolectric, startService only records the intent and bindService answers with no binder. This
 * shadow of android.app.ContextImpl (Robolectric's ShadowContextImpl, extended) really runs a
 * service the app's manifest declares: the first startService or bindService creates it (onCreate),
 * each startService delivers onStartCommand, each bindService gets the service's onBind binder
 * through onServiceConnected, and stopService destroys it (onDestroy) when nothing is bound to it.
 * As on a device, these calls come back on the main looper. Intents for other apps' services are
 * left to Robolectric.
 */
package stubs.android;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceHost extends ShadowContextImpl {

    private static class Running {
        Service service;
        int lastStartId;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
    }

    // Touched on the main thread only. They belong to one test's application: Robolectric makes a
    // new one for each test and calls no @Resetter of a shadow that robolectric.properties adds.
    private static final Map<ComponentName, Running> sRunning = new HashMap<>();
    private static final Map<ServiceConnection, ComponentName> sBound = new HashMap<>();
    private static Application sApplication;

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName component = super.startService(intent);
        ComponentName own = ownService(intent);
        if (own != null) {
            Intent started = new Intent(intent);
            onMain(() -> {
                Running running = running(own);
                running.service.onStartCommand(started, 0, ++running.lastStartId);
            });
        }
        return component;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        ComponentName own = ownService(intent);
        if (own == null) {
            return super.stopService(intent);
        }
        super.stopService(intent);
        onMain(() -> {
            forgetEarlierTests();
            Running running = sRunning.get(own);
            if (running != null && !sBound.containsValue(own)) {
                sRunning.remove(own);
                running.service.onDestroy();
            }
        });
        // Always true for this app's services, even when none was running; Android returns false
        // then.
        return true;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // The flags are ignored: the service is created even without BIND_AUTO_CREATE, which
        // Android needs in order to create it.
        ComponentName own = ownService(intent);
        if (own == null) {
            return super.bindService(intent, connection, flags);
        }
        Intent.FilterComparison bindIntent = new Intent.FilterComparison(new Intent(intent));
        forgetEarlierTests();
        sBound.put(connection, own);
        onMain(() -> {
            if (!sBound.containsKey(connection)) {
                return; // unbound before it was connected
            }
            Running running = running(own);
            IBinder binder = running.binders.get(bindIntent);
            if (binder == null) {
                binder = running.service.onBind(bindIntent.getIntent());
                running.binders.put(bindIntent, binder);
            }
            connection.onServiceConnected(own, binder);
        });
        return true;
    }

    /**
     * Never calls onUnbind, and a service stopped while bound stays after its last unbind; Android
     * destroys it then.
     */
    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        // As on a device, unbinding does not call onServiceDisconnected.
        if (sBound.remove(connection) == null) {
            super.unbindService(connection);
        }
    }

    /** The component when the intent names a service of this app's manifest, else null. */
    private static ComponentName ownService(Intent intent) {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null || !packageName.equals(info.serviceInfo.packageName)) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static void forgetEarlierTests() {
        if (sApplication != RuntimeEnvironment.getApplication()) {
            sApplication = RuntimeEnvironment.getApplication();
            sRunning.clear();
            sBound.clear();
        }
    }

    private static Running running(ComponentName component) {
        forgetEarlierTests();
        Running running = sRunning.get(component);
        if (running == null) {
            Class<? extends Service> serviceClass;
            try {
                serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No class for " + component, e);
            }
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(serviceClass, new Intent().setComponent(component));
            running = new Running();
            running.service = controller.get();
            // create() idles the main looper after onCreate, so calls waiting there find the service.
            sRunning.put(component, running);
            controller.create();
        }
        return running;
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
