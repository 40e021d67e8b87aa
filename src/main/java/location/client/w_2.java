/*
 * Receives fused location callbacks from the binder. onTransact first offers each transaction to
 * dispatchTransact and stops if that returns true. For code 1 it reads the optional result through
 * g1_2 and passes it to g, which subclasses implement.
 */
package location.client;

import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receiving side of IFusedLocationProviderCallback; transaction code 1 carries the result.
 */
public abstract class w_2 extends AbstractStub implements FusedLocationCallback {

    /**
     * attachInterface lets queryLocalInterface in the same process return this object itself
     * instead of a proxy.
     */
    public w_2() {
        this.attachInterface(this, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (dispatchTransact(code, data, reply, flags)) {
            return true;
        }
        if (code == 1) {
            g(g1_2.a(data, q0.s_2.CREATOR));
            return true;
        }
        // Any other code is reported as not handled.
        return false;
    }
}
