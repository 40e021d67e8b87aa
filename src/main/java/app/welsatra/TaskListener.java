package app.welsatra;

import app.params.ParamMap;

/**
 * Callbacks for an HttpRequest. wantsProgress is asked once per attempt, before any onProgress.
 */
public interface TaskListener {
    void onProgress(HttpRequest request, float progress);
    void onCancelled(HttpRequest request);
    void onResponse(HttpRequest request, ServerResponse response);
    void onFailure(HttpRequest request, int error, int httpStatus, ParamMap responseParams);
    boolean wantsProgress(HttpRequest request);
}
