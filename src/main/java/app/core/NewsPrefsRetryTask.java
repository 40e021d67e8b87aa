/*
 * Runs ten seconds after a news reply without a code. If the manager is still active, it
 * re-enqueues the request on the server executor.
 */
package app.core;

class NewsPrefsRetryTask implements Runnable {
    final NewsPrefsStoreTask outer;

    NewsPrefsRetryTask(NewsPrefsStoreTask dst) {
        this.outer = dst;
    }

    @Override
    public void run() {
        if (ProjectManager.isActive(outer.outer.manager)) {
            ProjectManager.getServerExecutor(outer.outer.manager).execute(new NewsPrefsRetryNotifyTask(this));
        }
    }
}
