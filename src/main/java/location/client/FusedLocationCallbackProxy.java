/*
 * Packs a callback result into a parcel and sends it through the binder as transaction 1, which
 * w_2 on the receiving side hands to its own g.
 */
package location.client;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Sending side of IFusedLocationProviderCallback for a remote binder.
 */
final class FusedLocationCallbackProxy extends ServiceProxy implements FusedLocationCallback {

    FusedLocationCallbackProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    @Override
    public final void g(q0.s_2 result) throws RemoteException {
        Parcel data = obtainParcel();
        // A null result goes out as a single 0 int, and w_2 reads that back as null.
        g1_2.b(data, result);
        transact(1, data);
    }
}
