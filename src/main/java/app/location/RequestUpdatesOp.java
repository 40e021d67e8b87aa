package app.location;

import android.os.RemoteException;

import k0.d1_2;
import k0.x0_2;

import location.client.e0_2;
import location.client.f0_2;

/**
 * Registers for location updates; the listener key also passes to the parent for bookkeeping.
 */
final class RequestUpdatesOp extends d1_2 {
    private f0_2 request;
    private x0_2 listener;

    RequestUpdatesOp(final LocationClient locationClient, final x0_2 listenerRegistration, final f0_2 locationRequestInternal, final x0_2 listenerRegistration2) {
        super(listenerRegistration);
        this.request = locationRequestInternal;
        this.listener = listenerRegistration2;
    }

    @Override
    protected final void c(final j0.a_2.c_2 anyClient, final s0.f_2 taskCompletionSource) throws RemoteException {
        ((e0_2)anyClient).f0(request, listener, new LocationClient.ResultForwarder(taskCompletionSource));
    }
}
