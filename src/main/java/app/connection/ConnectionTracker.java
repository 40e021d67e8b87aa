/*
 * Binds Android services through a single shared instance, but refuses explicit intents aimed at a
 * package that PackageChecks reports as stopped. getInstance creates the instance lazily with
 * double-checked locking on the lock object, so concurrent first callers still get one instance.
 * bindTracked then either forwards to Context.bindService or logs a warning and returns false.
 */
package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import app.util.PackageChecks;

public final class ConnectionTracker {
    /**
     * Volatile so a thread that sees a non-null value outside the lock also sees the fully
     * constructed object.
     */
    private static volatile ConnectionTracker instance;

    private static final Object lock = new Object();

    /**
     * All four fields reference the same immutable list from Collections.emptyList, so calls that
     * modify them throw UnsupportedOperationException.
     */
    private final List firstEmptyList;
    private final List secondEmptyList;
    private final List thirdEmptyList;
    private final List fourthEmptyList;

    private ConnectionTracker() {
        List emptyList = Collections.emptyList();
        this.firstEmptyList = emptyList;
        this.secondEmptyList = emptyList;
        this.thirdEmptyList = emptyList;
        this.fourthEmptyList = emptyList;
    }

    public static ConnectionTracker getInstance() {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each creating an instance.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false without binding when the intent names a component whose package passes
     * PackageChecks.isPackageStopped; implicit intents (no component) are always bound.
     */
    public final boolean bindTracked(Context context, String logTag, Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = intent.getComponent();
        // A null component means an implicit intent, which skips the stopped-package check.
        boolean stopped = component != null && PackageChecks.isPackageStopped(context, component.getPackageName());
        if (!stopped) {
            return context.bindService(intent, connection, flags);
        }
        Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
        return false;
    }
}
