package app.location;

import android.content.Context;
import android.os.Looper;

import l0.t0_2;

import location.client.e0_2;

/**
 * Creates the connected client for LocationServices.API.
 */
final class LocationClientBuilder extends j0.a_2.b_2 {
    @Override
    public final j0.a_2.f_2 c(final Context context, final Looper looper, final t0_2 clientCallbacks, final Object o, final j0.f_2.b_2 connectionCallbacks, final j0.f_2.c_2 onConnectionFailedListener) {
        // The looper and both listener objects are handed to e0_2 unchanged.
        return new e0_2(context, looper, connectionCallbacks, onConnectionFailedListener, "locationServices", clientCallbacks);
    }


}
