/*
 * Links client listeners to the binder callbacks that the location service calls back on.
 * requestLocationUpdates looks up or creates a LocationCallbackWrapper keyed by the holder's
 * ListenerKey, then sends the service a request carrying that wrapper's binder.
 * removeLocationUpdates and removeAllUpdates take wrappers out of the map and send removal
 * requests built by LocationUpdateRequest.forListener. Each map is locked on itself while it is
 * read or changed, and the mockMode flag mirrors the last value the service accepted.
 */
package location.client;

import android.content.ContentProviderClient;
import android.content.Context;
import android.location.Location;
import android.os.RemoteException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolder.ListenerKey;

import com.google.android.gms.common.internal.Preconditions;

public final class FusedLocationManager {

    private final LocationClient client;
    private final Context context;
    // guarded by itself
    private final Map pendingListeners = new HashMap();
    // guarded by itself
    private final Map pendingCallbacks = new HashMap();
    // guarded by itself
    private final Map locationCallbacks = new HashMap();
    private ContentProviderClient contentProviderClient = null;
    private boolean mockMode = false;

    public FusedLocationManager(Context context, LocationClient client) {
        this.context = context;
        this.client = client;
    }

    /**
     * A second call with the same key reuses the first wrapper, which keeps its original holder;
     * the new holder is used only when the key is absent.
     */
    private final LocationCallbackWrapper getOrCreateCallback(ListenerHolder registration) {
        synchronized (locationCallbacks) {
            LocationCallbackWrapper callback =
                    (LocationCallbackWrapper) locationCallbacks.get(registration.getListenerKey());
            if (callback == null) {
                callback = new LocationCallbackWrapper(registration);
            }
            locationCallbacks.put(registration.getListenerKey(), callback);
            return callback;
        }
    }

    public final Location getLastLocation() {
        client.checkConnected();
        // The service is queried with the calling app's package name taken from the context.
        return ((LocationService) client.getService())
                .getLastLocation(context.getPackageName());
    }

    public final void removeAllUpdates() throws RemoteException {

         synchronized (pendingListeners) {

            for (Object listener : pendingListeners.values()) {
                // Nothing ever fills this map, so no listener is left to release.
            }

             pendingListeners.clear();
        }

        synchronized (locationCallbacks) {

            // Each wrapper gets a removal request with no callback. If a service call throws, the
            // exception leaves before clear, so the map keeps its entries.
            for (LocationCallbackWrapper wrapper : (Collection<LocationCallbackWrapper>) locationCallbacks.values()) {
                if (wrapper != null) {
                    ((LocationService) client.getService()).updateLocationRequest(
                            LocationUpdateRequest.forListener(wrapper, null));
                }
            }
            locationCallbacks.clear();
        }

        synchronized (pendingCallbacks) {

            for (Object callback : pendingCallbacks.values()) {
                // Nothing ever fills this map, so no callback is left to release.
            }

             pendingCallbacks.clear();
        }
    }

    public final void requestLocationUpdates(LocationRequestInternal request,
                 ListenerHolder listener, FusedLocationCallback callback) throws RemoteException {

        client.checkConnected();

        // Reusing the wrapper for this listener key means repeated requests for one listener send
        // the same binder.
        LocationCallbackWrapper wrapper = getOrCreateCallback(listener);

        ((LocationService) client.getService()).updateLocationRequest(new LocationUpdateRequest(1, request,
                null, null,
                wrapper.asBinder(), callback != null ? callback.asBinder() : null));
    }


    /**
     * Called while disconnecting: if mock mode was switched on, it is turned off on the service,
     * which also resets the flag; otherwise no call is made.
     */
    public final void reapplyMockMode() throws RemoteException {
        if (mockMode) {
            setMockMode(false);
        }
    }

    public final void removeLocationUpdates(
            ListenerKey listenerKey, FusedLocationCallback callback) throws RemoteException {

        client.checkConnected();
        // A null key throws here before any map is touched.
        Preconditions.checkNotNull(listenerKey,
                "Invalid null listener key");

        synchronized (locationCallbacks) {

            LocationCallbackWrapper wrapper =
                    (LocationCallbackWrapper) locationCallbacks.remove(listenerKey);
            if (wrapper != null) {

                // do not notify to this callback
                wrapper.unregister();

                ((LocationService) client.getService()).updateLocationRequest(
                        LocationUpdateRequest.forListener(wrapper, callback));
            }
        }
    }

    public final void setMockMode(boolean mockMode) throws RemoteException {
        client.checkConnected();
        ((LocationService) client.getService()).setMockMode(mockMode);
        // The flag is set only after the service call returns, so a RemoteException leaves the
        // previous value in place.
        this.mockMode = mockMode;
    }
}
