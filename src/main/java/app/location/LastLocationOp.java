package app.location;

import k0.l1_2;

import location.client.e0_2;

/**
 * Fetches the last known location from the connected client.
 */
final class LastLocationOp extends l1_2 {
    @Override
    protected final void a(final j0.a_2.c_2 anyClient, final s0.f_2 taskCompletionSource) {
        // Completes the task with whatever e0_2 returns, which may be null.
        taskCompletionSource.c(((e0_2)anyClient).e0());
    }

    LastLocationOp(final LocationClient locationClient) {
    }
}
