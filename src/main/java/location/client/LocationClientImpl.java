/*
 * Location client that sends last-location queries, update requests and removals through a
 * FusedLocationManager built over the inherited locationClient. On disconnect it first removes all
 * registered updates and turns off mock mode, while still connected, and then runs the base
 * disconnect. Disconnect and update requests both lock the manager, so they do not interleave.
 */
package location.client;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolder.ListenerKey;

import com.google.android.gms.common.internal.ClientSettings;

public final class LocationClientImpl extends LocationClientBase {

    private final FusedLocationManager fusedHelper;

    public LocationClientImpl(Context context, Looper looper,
                              GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                              GoogleApiClient.OnConnectionFailedListener connectionFailedListener, String clientName,
                              ClientSettings clientCallbacks) {
        super(context, looper, connectionCallbacks, connectionFailedListener, clientName, clientCallbacks);
        // The manager uses the inherited locationClient for checkConnected and getService.
        fusedHelper = new FusedLocationManager(context, locationClient);
    }

    @Override
    public final void disconnect() {
        // Cleanup has to run before super.disconnect, because the manager's service calls need the
        // live connection.
        synchronized (fusedHelper) {
            if (isConnected()) {
                try {
                    fusedHelper.removeAllUpdates();
                    fusedHelper.reapplyMockMode();
                } catch (Exception ex) {
                    Log.e("LocationClientImpl",
                            "Client disconnected before listeners could be cleaned up", ex);
                }
            }
            super.disconnect();
        }
    }

    public final Location getLastLocation() {
        return fusedHelper.getLastLocation();
    }

    public final void requestLocationUpdates(LocationRequestInternal request, ListenerHolder listener, FusedLocationCallback callback) throws RemoteException {
        synchronized (fusedHelper) {
            fusedHelper.requestLocationUpdates(request, listener, callback);
        }
    }

    public final void removeLocationUpdates(ListenerKey listenerKey,
                                            FusedLocationCallback callback) throws RemoteException {
        // This call does not take the manager lock; FusedLocationManager guards its callback map
        // itself.
        fusedHelper.removeLocationUpdates(listenerKey, callback);
    }
}
