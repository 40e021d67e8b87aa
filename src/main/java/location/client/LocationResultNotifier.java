package location.client;

import com.google.android.gms.location.LocationResult;

import app.location.LocationCallback;

import listener.ResultDispatcher;

/**
 * Delivers one LocationResult to a LocationCallback; failed delivery is ignored.
 */
final class LocationResultNotifier implements ResultDispatcher {

    private LocationResult result;

    LocationResultNotifier(LocationCallbackWrapper wrapper, LocationResult result) {
        this.result = result;
    }

    @Override
    public final void notifyListener(Object listener) {
        ((LocationCallback) listener).onLocationResult(result);
    }

    @Override
    public final void onNotifyFailed() {
    }
}
