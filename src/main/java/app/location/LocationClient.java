package app.location;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import k0.b1_2;
import k0.m1_2;
import k0.u1_2;
import k0.x0_2;

import location.client.f0_2;
import location.client.l0_2;
import location.client.v_2;
import location.client.w_2;

/**
 * Client for LocationServices.API; each public call returns a task that the wrapped operation
 * completes or fails.
 */
public class LocationClient extends j0.e_2 {
    public LocationClient(final Context context) {
        super(context, LocationServices.API, null, new u1_2());
    }

    /**
     * Used by RemoveUpdatesOp so removal results reach the caller's task.
     */
    final v_2 createStatusCallback(final s0.f_2 taskCompletionSource) {
        return new StatusCallback(this, taskCompletionSource);
    }

    public s0.e_2 getLastLocation() {
        return i(new LastLocationOp(this));
    }

    public s0.e_2 removeLocationUpdates(final LocationCallback locationCallback) {
        // The key uses the callback object and its simple class name, so only the same instance
        // passed to requestLocationUpdates is removed.
        return m1_2.a(g(b1_2.c(locationCallback, LocationCallback.class.getSimpleName())));
    }

    public s0.e_2 requestLocationUpdates(final LocationRequest locationRequest, final LocationCallback callback, final Looper looper) {
        final f0_2 request = f0_2.a(locationRequest);
        // Ties the callback to the looper so deliveries run on that looper's thread.
        final x0_2 listenerKey = b1_2.b(callback, l0_2.b(looper), LocationCallback.class.getSimpleName());
        // The same key is passed twice to RequestUpdatesOp and also feeds the removal op, so
        // registration and unregistration refer to one listener.
        return h(new RequestUpdatesOp(this, listenerKey, request, listenerKey), new RemoveUpdatesOp(this, listenerKey.c()));
    }

    /**
     * Completes the task from the status of a request-updates call.
     */
    static final class ResultForwarder extends w_2 {
        private final s0.f_2 callback;

        public ResultForwarder(final s0.f_2 taskCompletionSource) {
            this.callback = taskCompletionSource;
        }

        @Override
        public final void g(final q0.s_2 statusResult) {
            m1_2.b(statusResult.a(), null, this.callback);
        }
    }
}
