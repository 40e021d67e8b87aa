/*
 * Callback that a LoadTask calls once its background load has finished without being cancelled.
 */
package app.model;

public interface TaskListener {
    void onTaskDone(LoadTask task);
}
