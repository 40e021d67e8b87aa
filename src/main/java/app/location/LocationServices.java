/*
 * Entry point for the custom location API. A static block builds the Api from
 * LocationClientBuilder and a private ClientKey. The fused, geofencing and settings APIs are taken
 * from Google Play services' own LocationServices.
 */
package app.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.SettingsApi;

public abstract class LocationServices {
    private static final Api.ClientKey clientKey = new Api.ClientKey();
    private static final Api.AbstractClientBuilder clientBuilder;
    public static final Api API;
    public static final FusedLocationProviderApi FusedLocationApi;
    public static final GeofencingApi GeofencingApi;
    public static final SettingsApi SettingsApi;

    static {
        clientBuilder = new LocationClientBuilder();
        // The name string and key identify this API to Api.
        API = new Api("LocationServices.API", LocationServices.clientBuilder, LocationServices.clientKey);
        FusedLocationApi = com.google.android.gms.location.LocationServices.FusedLocationApi;
        GeofencingApi = com.google.android.gms.location.LocationServices.GeofencingApi;
        SettingsApi = com.google.android.gms.location.LocationServices.SettingsApi;
    }

    /**
     * Each call creates a new LocationClient bound to API; nothing is shared between calls.
     */
    public static LocationClient newClient(final Context context) {
        return new LocationClient(context);
    }
}
