package app.location;

import android.os.RemoteException;

import k0.r1_2;
import k0.z0_2;

import location.client.e0_2;
import location.client.v_2;

/**
 * Unregisters the listener named by the key given to the parent.
 */
final class RemoveUpdatesOp extends r1_2 {
    private LocationClient client;

    RemoveUpdatesOp(final LocationClient locationClient, final z0_2 listenerKey) {
        super(listenerKey);
        this.client = locationClient;
    }

    @Override
    protected final void b(final j0.a_2.c_2 anyClient, final s0.f_2 taskCompletionSource) throws RemoteException {
        final e0_2 locationClientImpl = (e0_2) anyClient;
        v_2 statusCallback = client.createStatusCallback(taskCompletionSource);

        // A runtime failure fails the task instead of leaving it pending.
        try {
            locationClientImpl.g0(this.a(), statusCallback);
        } catch (RuntimeException ex) {
            taskCompletionSource.d(ex);
        }
    }
}
