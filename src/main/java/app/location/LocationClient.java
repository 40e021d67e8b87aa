/*
 * GoogleApi client for the custom LocationServices.API. getLastLocation runs LastLocationOp as a
 * read. requestLocationUpdates registers RequestUpdatesOp with RemoveUpdatesOp as its unregister
 * step, and removeLocationUpdates unregisters by listener key. Outcomes reach the tasks through
 * ResultForwarder or StatusCallback.
 */
package app.location;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.ApiExceptionMapper;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import location.client.FusedLocationCallback;
import location.client.LocationRequestInternal;
import location.client.w_2;

public class LocationClient extends GoogleApi {
    public LocationClient(final Context context) {
        super(context, LocationServices.API, null, new ApiExceptionMapper());
    }

    final FusedLocationCallback createStatusCallback(final TaskCompletionSource taskCompletionSource) {
        return new StatusCallback(this, taskCompletionSource);
    }

    public Task getLastLocation() {
        return doRead(new LastLocationOp(this));
    }

    /**
     * The key is rebuilt from the callback and the type name used at registration, so the same
     * callback object must be passed. An unregister result of false fails the task.
     */
    public Task removeLocationUpdates(final LocationCallback locationCallback) {
        return TaskUtil.toVoidTaskThatFailsOnFalse(doUnregisterEventListener(ListenerHolders.createListenerKey(locationCallback, LocationCallback.class.getSimpleName())));
    }

    public Task requestLocationUpdates(final LocationRequest locationRequest, final LocationCallback callback, final Looper looper) {
        final LocationRequestInternal request = LocationRequestInternal.create(locationRequest);
        // Without a looper, callbacks are delivered on the calling thread's looper.
        final ListenerHolder listenerKey = ListenerHolders.createListenerHolder(callback, looper != null ? looper : Looper.myLooper(), LocationCallback.class.getSimpleName());
        return doRegisterEventListener(new RequestUpdatesOp(this, listenerKey, request, listenerKey), new RemoveUpdatesOp(this, listenerKey.getListenerKey()));
    }

    /**
     * Completes a registration task: the Status goes to TaskUtil.setResultOrApiException, giving a
     * null result on success or an ApiException otherwise.
     */
    static final class ResultForwarder extends w_2 {
        private final TaskCompletionSource callback;

        public ResultForwarder(final TaskCompletionSource taskCompletionSource) {
            this.callback = taskCompletionSource;
        }

        @Override
        public final void g(final q0.s_2 statusResult) {
            TaskUtil.setResultOrApiException(statusResult.a(), null, this.callback);
        }
    }
}
