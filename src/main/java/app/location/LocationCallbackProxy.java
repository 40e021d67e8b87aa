package app.location;

import android.os.IBinder;

import location.client.e1_2;

/**
 * Sending side of ILocationCallback for a remote binder.
 */
public final class LocationCallbackProxy extends e1_2 implements LocationCallbackInterface {
    LocationCallbackProxy(final IBinder binder) {
        super(binder, "com.google.android.gms.location.ILocationCallback");
    }
}
