/*
 * Api builder supplied to LocationServices.API. When asked for a client, it builds a
 * LocationClientImpl from the context, looper, connection listeners and ClientSettings, named
 * "locationServices".
 */
package app.location;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import location.client.LocationClientImpl;

final class LocationClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(final Context context, final Looper looper, final ClientSettings clientCallbacks, final Object o, final GoogleApiClient.ConnectionCallbacks connectionCallbacks, final GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        // The looper and both listener objects are handed to LocationClientImpl unchanged.
        return new LocationClientImpl(context, looper, connectionCallbacks, onConnectionFailedListener, "locationServices", clientCallbacks);
    }


}
