/*
 * Runnable that sets the running thread's priority through android.os.Process before it runs the
 * wrapped task; the change stays on that thread after the task ends.
 */
package location.client;

final class PriorityRunnable implements Runnable {

    private final Runnable task;
    private final int priority;

    public PriorityRunnable(Runnable task, int priority) {
        this.task = task;
        this.priority = priority;
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(priority);
        task.run();
    }
}
