/*
 * Registration step for location updates. It hands the request, the listener holder and a
 * ResultForwarder to LocationClientImpl, and the forwarder completes the registration task.
 */
package app.location;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.RegisterListenerMethod;
import com.google.android.gms.tasks.TaskCompletionSource;

import location.client.LocationClientImpl;
import location.client.LocationRequestInternal;

final class RequestUpdatesOp extends RegisterListenerMethod {
    private LocationRequestInternal request;
    /**
     * LocationClient passes the same holder here and to the superclass.
     */
    private ListenerHolder listener;

    RequestUpdatesOp(final LocationClient locationClient, final ListenerHolder listenerRegistration, final LocationRequestInternal locationRequestInternal, final ListenerHolder listenerRegistration2) {
        super(listenerRegistration);
        this.request = locationRequestInternal;
        this.listener = listenerRegistration2;
    }

    @Override
    protected final void registerListener(final Api.AnyClient anyClient, final TaskCompletionSource taskCompletionSource) throws RemoteException {
        ((LocationClientImpl)anyClient).requestLocationUpdates(request, listener, new LocationClient.ResultForwarder(taskCompletionSource));
    }
}
