package app.location;

import android.content.Context;

import location.client.k0_2;
import location.client.u_2;

/**
 * Static entry point that builds the API descriptor once at class load.
 */
public abstract class LocationServices {
    private static final j0.a_2.g_2 clientKey = new j0.a_2.g_2();
    private static final j0.a_2.b_2 clientBuilder;
    public static final j0.a_2 API;
    public static final FusedLocationApi FusedLocationApi;
    public static final GeofencingApi GeofencingApi;
    public static final SettingsApi SettingsApi;

    static {
        // The builder must exist before API is built, since API captures it.
        clientBuilder = new LocationClientBuilder();
        // The name string and key identify this API to j0.a_2.
        API = new j0.a_2("LocationServices.API", LocationServices.clientBuilder, LocationServices.clientKey);
        FusedLocationApi = new q0.r_2();
        GeofencingApi = new u_2();
        SettingsApi = new k0_2();
    }

    public static LocationClient newClient(final Context context) {
        return new LocationClient(context);
    }
}
