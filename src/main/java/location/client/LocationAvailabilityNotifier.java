/*
 * Notifier that the ListenerHolder runs with its registered listener. It casts that listener to
 * LocationCallback and passes on the availability given at construction, and a failed delivery is
 * ignored.
 */
package location.client;

import com.google.android.gms.location.LocationAvailability;

import app.location.LocationCallback;

import com.google.android.gms.common.api.internal.ListenerHolder;

final class LocationAvailabilityNotifier implements ListenerHolder.Notifier {

    private LocationAvailability availability;

    LocationAvailabilityNotifier(LocationCallbackWrapper wrapper, LocationAvailability availability) {
        this.availability = availability;
    }

    @Override
    public final void notifyListener(Object listener) {
        ((LocationCallback) listener).onLocationAvailability(availability);
    }

    @Override
    public final void onNotifyListenerFailed() {
    }
}
