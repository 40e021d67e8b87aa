/*
 * Delayed retry posted on the main handler after a file-download error. If the manager is still
 * active, it re-enqueues the request via the server executor.
 */
package app.core;

import app.welsatra.HttpRequest;

class FileRetryTask implements Runnable {
    final FileDownloadListener outer;
    final HttpRequest request;

    FileRetryTask(FileDownloadListener listener, HttpRequest req) {
        this.outer = listener;
        this.request = req;
    }

    @Override
    public void run() {
        if (ProjectManager.isActive(outer.manager)) {
            ProjectManager.getServerExecutor(outer.manager).execute(new FileRetryNotifyTask(this));
        }
    }
}
