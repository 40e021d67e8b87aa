package location.client;

import com.google.android.gms.location.LocationAvailability;

import app.location.LocationCallback;

import listener.ResultDispatcher;

/**
 * Delivers one LocationAvailability update to a LocationCallback; failed delivery is ignored.
 */
final class LocationAvailabilityNotifier implements ResultDispatcher {

    private LocationAvailability availability;

    LocationAvailabilityNotifier(LocationCallbackWrapper wrapper, LocationAvailability availability) {
        this.availability = availability;
    }

    @Override
    public final void notifyListener(Object listener) {
        ((LocationCallback) listener).onLocationAvailability(availability);
    }

    @Override
    public final void onNotifyFailed() {
    }
}
