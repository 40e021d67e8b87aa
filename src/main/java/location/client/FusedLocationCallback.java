package location.client;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder callback (IFusedLocationProviderCallback) that receives the status of a fused location call.
 */
public interface FusedLocationCallback extends IInterface {

    /**
     * Receives the call's status. result is null when the sender wrote the absent marker.
     */
    void g(q0.s_2 result) throws RemoteException;
}
