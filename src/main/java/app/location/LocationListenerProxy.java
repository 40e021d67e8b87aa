/*
 * Proxy for a location listener binder without a local implementation; it binds the descriptor and
 * adds no calls.
 */
package app.location;

import android.os.IBinder;

import location.client.ServiceProxy;

public final class LocationListenerProxy extends ServiceProxy implements LocationListenerInterface {
    LocationListenerProxy(final IBinder binder) {
        super(binder, "com.google.android.gms.location.ILocationListener");
    }
}
