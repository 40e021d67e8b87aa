package app.location;

import com.google.android.gms.common.api.Status;

import location.client.w_2;

/**
 * Maps a status result to task success or failure.
 */
final class StatusCallback extends w_2 {
    private s0.f_2 callback;

    StatusCallback(final LocationClient locationClient, final s0.f_2 callback) {
        this.callback = callback;
    }

    @Override
    public final void g(final q0.s_2 statusResult) {
        final Status status = statusResult.a();
        // A null status fails with code 8 so the task never hangs.
        if (status == null) {
            this.callback.d(new j0.b_2(new Status(8, "Got null status from location service")));
            return;
        }
        // Only code 0 counts as success, reported as Boolean.TRUE.
        if (status.getStatusCode() == 0) {
            this.callback.c(Boolean.TRUE);
            return;
        }
        this.callback.d(l0.w_2.a(status));
    }
}
