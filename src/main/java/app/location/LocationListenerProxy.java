package app.location;

import android.os.IBinder;

import location.client.e1_2;

/**
 * Sending side of ILocationListener for a remote binder.
 */
public final class LocationListenerProxy extends e1_2 implements LocationListenerInterface {
    LocationListenerProxy(final IBinder binder) {
        super(binder, "com.google.android.gms.location.ILocationListener");
    }
}
