/*
 * Read operation that completes its Task with the last known location from LocationClientImpl;
 * LocationClient.getLastLocation submits it through doRead.
 */
package app.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.TaskCompletionSource;

import location.client.LocationClientImpl;

final class LastLocationOp extends TaskApiCall {
    @Override
    protected final void doExecute(final Api.AnyClient anyClient, final TaskCompletionSource taskCompletionSource) {
        // Completes the task with whatever LocationClientImpl returns, which may be null.
        taskCompletionSource.setResult(((LocationClientImpl)anyClient).getLastLocation());
    }

    LastLocationOp(final LocationClient locationClient) {
    }
}
