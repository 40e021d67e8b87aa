/*
 * Callback given to LocationClient.requestLocationUpdates. Subclasses must handle results;
 * availability changes are ignored unless overridden.
 */
package app.location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public abstract class LocationCallback   {
    public void onLocationAvailability(final LocationAvailability locationAvailability) {
    }

    public abstract void onLocationResult(final LocationResult locationResult);
}
