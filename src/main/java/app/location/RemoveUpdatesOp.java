/*
 * Unregister step that LocationClient pairs with RequestUpdatesOp. It asks LocationClientImpl to
 * drop the listener with this operation's key and completes the task through a StatusCallback from
 * the client.
 */
package app.location;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.UnregisterListenerMethod;
import com.google.android.gms.tasks.TaskCompletionSource;

import location.client.FusedLocationCallback;
import location.client.LocationClientImpl;

final class RemoveUpdatesOp extends UnregisterListenerMethod {
    private LocationClient client;

    RemoveUpdatesOp(final LocationClient locationClient, final ListenerHolder.ListenerKey listenerKey) {
        super(listenerKey);
        this.client = locationClient;
    }

    @Override
    protected final void unregisterListener(final Api.AnyClient anyClient, final TaskCompletionSource taskCompletionSource) throws RemoteException {
        final LocationClientImpl locationClientImpl = (LocationClientImpl) anyClient;
        FusedLocationCallback statusCallback = client.createStatusCallback(taskCompletionSource);

        try {
            locationClientImpl.removeLocationUpdates(this.getListenerKey(), statusCallback);
        } catch (RuntimeException ex) {
            taskCompletionSource.setException(ex);
        }
    }
}
