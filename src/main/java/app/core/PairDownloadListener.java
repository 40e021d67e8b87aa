/*
 * Downloads data for one cache pair. Success passes the reply and the pair's first value to
 * applyPairResult on the server executor. Every error, whatever its kind, retries the same request
 * after AppSettings.cacheTimeout.
 */
package app.core;

import android.util.Pair;

import app.config2.AppSettings;
import app.welsatra.HttpRequest;
import app.welsatra.ServerResponse;
import app.welsatra.TaskListenerAdapter;
import app.params.ParamMap;

class PairDownloadListener extends TaskListenerAdapter {
    final ProjectManager manager;
    /**
     * Raw Pair whose first element must be a Long, because PairResultTask casts it.
     */
    final Pair pair;

    PairDownloadListener(ProjectManager pm, Pair cachePair) {
        this.manager = pm;
        this.pair = cachePair;
    }

    @Override
    public void onSuccess(HttpRequest request, ServerResponse response) {
        ProjectManager.getServerExecutor(manager).execute(new PairResultTask(this, response));
    }

    @Override
    public void onError(HttpRequest request, int errorKind, int errorCode, ParamMap params) {
        PairRetryTask retryTask = new PairRetryTask(this, request);
        ProjectManager.getMainHandler(manager).postDelayed(retryTask, AppSettings.cacheTimeout);
    }
}
