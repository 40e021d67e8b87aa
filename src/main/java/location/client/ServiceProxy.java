/*
 * Client-side base for calling a remote binder. obtainParcel starts a request with the interface
 * token, and transact or transactForResult sends it and rethrows any exception the remote side
 * wrote into the reply. Both methods take ownership of the request parcel and recycle it.
 * transactForResult hands the reply to the caller, who must recycle it.
 */
package location.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ServiceProxy implements IInterface {

    private final IBinder remote;
    private final String interfaceDescriptor;

    protected ServiceProxy(IBinder binder, String interfaceDescriptor) {
        remote = binder;
        this.interfaceDescriptor = interfaceDescriptor;
    }

    protected final Parcel transactForResult(int method, Parcel parcel) {

        try {

            Parcel reply = Parcel.obtain();

            try {

                remote.transact(method, parcel, reply, 0);
                // readException throws if the remote side reported an exception; otherwise it
                // moves past the status, so the caller reads results next.
                reply.readException();

            } catch (RuntimeException e) {

                // On failure the reply is recycled here, since the caller never receives it.
                reply.recycle();
                throw e;
            } finally {
                parcel.recycle();
            }

            return reply;

        } catch (Throwable thrown) {
            // Any Throwable, including a RemoteException from transact or a RuntimeException
            // already rethrown above, ends here and propagates as it is.
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    protected final void transact(int method, Parcel parcel) throws RemoteException {

        Parcel reply = Parcel.obtain();

        try {

            remote.transact(method, parcel, reply, 0);
            reply.readException();

        } finally {
            parcel.recycle();
            reply.recycle();
        }
    }

    protected final Parcel obtainParcel() {
        Parcel parcel = Parcel.obtain();
        // The token has to come first, because the receiving stub checks it before it reads any
        // arguments.
        parcel.writeInterfaceToken(interfaceDescriptor);
        return parcel;
    }

    // Passes a checked exception on without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
