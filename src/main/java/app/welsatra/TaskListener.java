package app.welsatra;

import app.params.ParamMap;

/**
 * Callbacks for an HttpRequest. shouldRetry is asked once per attempt, before any onProgress.
 */
public interface TaskListener {
    void onProgress(HttpRequest request, float progress);
    void onCancelled(HttpRequest request);
    void onSuccess(HttpRequest request, ServerResponse response);
    void onError(HttpRequest request, int error, int httpStatus, ParamMap responseParams);
    boolean shouldRetry(HttpRequest request);
}
