/*
 * Executor that posts each task to a Handler on the given Looper, so tasks run one at a time on
 * that looper's thread, in the order they were posted.
 */
package location.client;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {

    private final Handler handler;

    public HandlerExecutor(Looper looper) {
        handler = new Handler(looper);
    }

    @Override
    public final void execute(Runnable task) {
        handler.post(task);
    }

}
