package location.client;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Connection to the location manager service of Google Play services (service id 23).
 */
public class LocationClientBase extends GmsClient<LocationService> {

    /**
     * Sent with every service request as the client_name extra.
     */
    private final String clientName;

    /**
     * Hands the connection state and the service to helpers such as FusedLocationManager.
     */
    protected final LocationClient<LocationService> locationClient = new LocationClient<LocationService>() {
        @Override
        public void checkConnected() {
            LocationClientBase.this.checkConnected();
        }

        @Override
        public LocationService getService() {
            try {
                // getService declares the checked DeadObjectException, which this interface method
                // cannot declare.
                return LocationClientBase.this.getService();
            } catch (DeadObjectException e) {
                // Passed on undeclared, so callers still see a RemoteException.
                throw rethrowUnchecked(e);
            }
        }
    };

    public LocationClientBase(Context context, Looper looper,
                              GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                              GoogleApiClient.OnConnectionFailedListener connectionFailedListener,
                              String clientName, ClientSettings clientSettings) {
        super(context, looper, 23, clientSettings, connectionCallbacks, connectionFailedListener);
        this.clientName = clientName;
    }

    /**
     * The client name travels with the service request.
     */
    @Override
    protected Bundle getGetServiceRequestExtraArgs() {
        // A fresh bundle for each request. A null clientName is stored as null.
        Bundle extras = new Bundle();
        extras.putString("client_name", clientName);
        return extras;
    }

    @Override
    protected LocationService createServiceInterface(IBinder binder) {
        // A null binder gives no service interface.
        if (binder == null) {
            return null;
        }
        // The local object when the service lives in this process, otherwise a proxy.
        IInterface localInterface = binder.queryLocalInterface(getServiceDescriptor());
        if (localInterface instanceof LocationService) {
            return (LocationService) localInterface;
        }
        return new LocationServiceProxy(binder);
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.location.internal.GoogleLocationManagerService.START";
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
