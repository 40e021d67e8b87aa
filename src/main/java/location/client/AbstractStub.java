package location.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base for binder stubs that return themselves as the interface.
 */
public abstract class AbstractStub extends Binder implements IInterface {

    /*
     * Codes above the user range go to Binder; others only get the
     * interface token checked here.
     */
    protected final boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {

        // 16777215 is the last user transaction code; codes above it are system transactions.
        if (code > 16777215) {
            return super.onTransact(code, data, reply, flags);
        } else {
            data.enforceInterface(getInterfaceDescriptor());
            // Returning false tells the subclass to handle the code itself.
            return false;
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
