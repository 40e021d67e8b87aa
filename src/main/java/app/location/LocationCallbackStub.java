/*
 * Receiving side of the location callback binder: subclasses implement the two callbacks, and
 * onTransact routes incoming transaction codes to them.
 */
package app.location;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import location.client.AbstractStub;
import location.client.g1_2;

public abstract class LocationCallbackStub extends AbstractStub implements LocationCallbackInterface {
    public LocationCallbackStub() {
        // Registering under the descriptor lets asInterface return this object directly for
        // same-process binders.
        this.attachInterface(this, "com.google.android.gms.location.ILocationCallback");
    }

    /**
     * A null binder gives null, and a local object implementing the interface is used as is.
     * Anything else is wrapped in a LocationCallbackProxy.
     */
    public static LocationCallbackInterface asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        final IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.location.ILocationCallback");
        if (queryLocalInterface instanceof LocationCallbackInterface) {
            return (LocationCallbackInterface) queryLocalInterface;
        }
        return new LocationCallbackProxy(binder);
    }

    @Override
    public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
        // AbstractStub sees every transaction first; only codes it does not consume reach the
        // switch, and unknown codes return false.
        if (dispatchTransact(code, data, reply, flags)) {
            return true;
        }
        switch (code) {
            case 2: {
                onLocationAvailability((LocationAvailability) g1_2.a(data, LocationAvailability.CREATOR));
                return true;
            }
            case 1: {
                onLocationResult((LocationResult) g1_2.a(data, LocationResult.CREATOR));
                return true;
            }
            default: {
                return false;
            }
        }
    }
}
