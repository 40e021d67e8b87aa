/*
 * Delayed retry posted by PrefsCheckListener after a network error. If the manager is still
 * active, it moves the re-enqueueing onto the server executor.
 */
package app.core;

import app.welsatra.HttpRequest;

class DataRetryTask implements Runnable {
    final PrefsCheckListener outer;
    final HttpRequest request;

    DataRetryTask(PrefsCheckListener listener, HttpRequest req) {
        this.outer = listener;
        this.request = req;
    }

    @Override
    public void run() {
        if (ProjectManager.isActive(outer.manager)) {
            ProjectManager.getServerExecutor(outer.manager).execute(new DataRetryNotifyTask(this));
        }
    }
}
