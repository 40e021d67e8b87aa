/*
 * Callback contract for ProjectManager events. Each method receives the manager that raised it,
 * and shouldRetry is the only one that returns a value.
 */
package app.core;

import java.util.Set;

import app.data.SendaItem;
import app.welsatra.GuideDownload;
import app.params.ParamMap;
import app.session.User;

public interface ServerEventListener {
    void onStatus(ProjectManager project, int status);

    void onError(ProjectManager project, int phase, int retriesLeft);

    /**
     * FileDownloadListener forwards its request's download progress here for every registered
     * listener.
     */
    void onProgress(ProjectManager project, float fraction);

    void onRequestStart(ProjectManager project, SendaItem item, int phase);

    void onChecked(ProjectManager project, boolean ok);

    void onResponseCode(ProjectManager project, int code, ParamMap params);

    void onStage(ProjectManager project, int stage);

    void onTransferReady(ProjectManager project, SendaItem item, GuideDownload download);

    void onConfigLoaded(ProjectManager project, User user);

    /**
     * Returns the listener's decision on retrying the given item; ServerEventAdapter answers false
     * by default.
     */
    boolean shouldRetry(ProjectManager project, SendaItem item);

    void onStart(ProjectManager project);

    void onNamesResolved(ProjectManager project, int resolvedCount, Set names);

    void onFinish(ProjectManager project);
}
