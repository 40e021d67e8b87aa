/*
 * Binder interface for the two location callbacks. LocationCallbackStub receives them as
 * transactions 1 and 2, and LocationCallbackProxy sends them.
 */
package app.location;

import android.os.IInterface;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public interface LocationCallbackInterface extends IInterface {
    void onLocationResult(final LocationResult locationResult);

    void onLocationAvailability(final LocationAvailability locationAvailability);
}
