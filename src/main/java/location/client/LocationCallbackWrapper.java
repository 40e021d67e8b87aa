/*
 * Binder-side LocationCallbackStub that the service calls with results and availability changes.
 * Each event is wrapped in a notifier and handed to the ListenerHolder, which runs it against the
 * registered listener. FusedLocationManager calls unregister before removing updates, which clears
 * the holder so that later events are not passed to the listener.
 */
package location.client;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import app.location.LocationCallbackStub;

import com.google.android.gms.common.api.internal.ListenerHolder;

final class LocationCallbackWrapper extends LocationCallbackStub {

    private final ListenerHolder callback;

    LocationCallbackWrapper(ListenerHolder callback) {
        this.callback = callback;
    }

    public synchronized void unregister() {
        callback.clear();
    }

    @Override
    public void onLocationResult(LocationResult result) {
        callback.notifyListener(new LocationResultNotifier(this, result));
    }

    @Override
    public void onLocationAvailability(LocationAvailability availability) {
        callback.notifyListener(new LocationAvailabilityNotifier(this, availability));
    }
}
