/*
 * Runs submitted tasks one at a time, in submission order, on AsyncTask's shared thread pool.
 * execute queues a task and starts it only when none is active. Each task's wrapper calls
 * scheduleNext when the task finishes, even by throwing, which starts the next queued task or
 * clears active.
 */
package app.params;

import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    private Runnable active;
    private boolean closed = false;
    private String name;

    public SerialExecutor(String name) {
        this.name = name;
    }

    static void onTaskFinished(SerialExecutor job) {
        job.scheduleNext();
    }

    private synchronized void scheduleNext() {
        final Runnable task = tasks.poll();
        // Clearing active when the queue is empty lets the next execute start its task at once;
        // both methods are synchronized on this executor, so that check and the hand-off cannot
        // interleave.
        active = task;
        if (task != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    try {
                        task.run();
                    } finally {
                        onTaskFinished(SerialExecutor.this);
                    }
                }
            });
        }
    }

    @Override
    public synchronized void execute(Runnable r) {
        if (closed) {
            Log.e("JGQueueExecutor", "can't execute runnable because " + name + " is closed");
            return;
        }
        if (r == null) {
            Log.e("JGQueueExecutor", "try to execute null runnable in " + name);
            return;
        }

        tasks.offer(r);

        if (active == null) {
            scheduleNext();
        }
    }
}
