/*
 * Notifier that the ListenerHolder runs with its registered listener. It casts that listener to
 * LocationCallback and delivers the stored LocationResult, and a failed delivery is ignored.
 */
package location.client;

import com.google.android.gms.location.LocationResult;

import app.location.LocationCallback;

import com.google.android.gms.common.api.internal.ListenerHolder;

final class LocationResultNotifier implements ListenerHolder.Notifier {

    private LocationResult result;

    LocationResultNotifier(LocationCallbackWrapper wrapper, LocationResult result) {
        this.result = result;
    }

    @Override
    public final void notifyListener(Object listener) {
        ((LocationCallback) listener).onLocationResult(result);
    }

    @Override
    public final void onNotifyListenerFailed() {
    }
}
