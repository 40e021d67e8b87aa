/*
 * Client side of the location callback binder. Each call packs its argument into a parcel and
 * sends it under the descriptor that LocationCallbackStub registers.
 * LocationCallbackStub.asInterface returns this proxy when the binder has no local implementation.
 */
package app.location;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import location.client.ServiceProxy;
import location.client.g1_2;

public final class LocationCallbackProxy extends ServiceProxy implements LocationCallbackInterface {
    LocationCallbackProxy(final IBinder binder) {
        super(binder, "com.google.android.gms.location.ILocationCallback");
    }

    /**
     * Sends the result with transaction code 1, the code LocationCallbackStub reads it from.
     */
    @Override
    public void onLocationResult(final LocationResult locationResult) {
        final Parcel data = obtainParcel();
        g1_2.b(data, locationResult);
        // The reply parcel is recycled at once because nothing is read from it.
        transactForResult(1, data).recycle();
    }

    /**
     * Sends the availability with transaction code 2.
     */
    @Override
    public void onLocationAvailability(final LocationAvailability locationAvailability) {
        final Parcel data = obtainParcel();
        g1_2.b(data, locationAvailability);
        transactForResult(2, data).recycle();
    }
}
