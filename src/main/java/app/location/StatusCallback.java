/*
 * Completes an unregister task from a status report. Success gives Boolean.TRUE, a null status
 * gives an ApiException with code 8, and any other status gives the exception built from it.
 */
package app.location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ApiExceptionUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

import location.client.w_2;

final class StatusCallback extends w_2 {
    private TaskCompletionSource callback;

    StatusCallback(final LocationClient locationClient, final TaskCompletionSource callback) {
        this.callback = callback;
    }

    @Override
    public final void g(final q0.s_2 statusResult) {
        final Status status = statusResult.a();
        if (status == null) {
            this.callback.setException(new ApiException(new Status(8, "Got null status from location service")));
            return;
        }
        // Code 0 is the success code; every other code becomes an exception.
        if (status.getStatusCode() == 0) {
            this.callback.setResult(Boolean.TRUE);
            return;
        }
        this.callback.setException(ApiExceptionUtil.fromStatus(status));
    }
}
