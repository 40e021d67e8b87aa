/*
 * Turns each LocationService call into a binder transaction on the remote service. The arguments
 * are written into a parcel, which goes out with a fixed code: 21 for the last location, 59 for
 * update requests and 12 for mock mode.
 */
package location.client;

import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Sending side of IGoogleLocationManagerService for a remote binder.
 */
final class LocationServiceProxy extends ServiceProxy implements LocationService {

    LocationServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
    }

    @Override
    public final Location getLastLocation(String packageName) {
        Parcel data = obtainParcel();
        data.writeString(packageName);
        // Only this call reads a reply; the method recycles it once the location has been read.
        Parcel reply = transactForResult(21, data);
        // A zero marker in the reply means the service has no location.
        Location location = g1_2.a(reply, Location.CREATOR);
        reply.recycle();
        return location;
    }

    @Override
    public final void updateLocationRequest(LocationUpdateRequest request) throws RemoteException {
        Parcel data = obtainParcel();
        // A null request is sent as a lone 0 marker.
        g1_2.b(data, request);
        transact(59, data);
    }

    @Override
    public final void setMockMode(boolean mockMode) throws RemoteException {
        Parcel data = obtainParcel();
        // The boolean travels as an int: 1 for true, 0 for false.
        data.writeInt(mockMode ? 1 : 0);
        transact(12, data);
    }
}
