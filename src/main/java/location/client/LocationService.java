package location.client;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the location manager service (IGoogleLocationManagerService).
 */
public interface LocationService extends IInterface {

    /**
     * Last known location as seen by the service for the given package; may be null.
     */
    Location getLastLocation(String packageName);

    /**
     * Adds or removes location updates as the request says.
     */
    void updateLocationRequest(LocationUpdateRequest request) throws RemoteException;

    /**
     * Turns mock mode on or off. The flag goes over the wire as the int 1 or 0.
     */
    void setMockMode(boolean mockMode) throws RemoteException;
}
