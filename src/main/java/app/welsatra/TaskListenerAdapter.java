/*
 * Base TaskListener that declines retries and ignores progress and cancellation, so subclasses
 * override only the callbacks they need.
 */
package app.welsatra;

public abstract class TaskListenerAdapter implements TaskListener {
    @Override
    public boolean shouldRetry(HttpRequest request) {
        return false;
    }

    @Override
    public void onProgress(HttpRequest request, float progress) {
    }

    @Override
    public void onCancelled(HttpRequest request) {
    }
}
