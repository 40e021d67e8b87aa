/*
 * Posted with the cache-timeout delay after any pair-download error. If the manager is still
 * active, it re-enqueues the request via the server executor.
 */
package app.core;

import app.welsatra.HttpRequest;

class PairRetryTask implements Runnable {
    final PairDownloadListener outer;
    final HttpRequest request;

    PairRetryTask(PairDownloadListener listener, HttpRequest req) {
        this.outer = listener;
        this.request = req;
    }

    @Override
    public void run() {
        if (ProjectManager.isActive(outer.manager)) {
            ProjectManager.getServerExecutor(outer.manager).execute(new PairRetryNotifyTask(this));
        }
    }
}
