package location.client;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import app.location.LocationCallbackStub;

import listener.ListenerRegistration;

/**
 * Binder callback that hands location results and availability changes to the registered listener.
 */
final class LocationCallbackWrapper extends LocationCallbackStub {

    private final ListenerRegistration callback;

    LocationCallbackWrapper(ListenerRegistration callback) {
        this.callback = callback;
    }

    /**
     * Clears the registration so later results from the service reach no listener.
     */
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
