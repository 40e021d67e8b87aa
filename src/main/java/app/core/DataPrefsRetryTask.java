/*
 * Delayed retry step for the data-prefs poll, run from the main handler. It hands the
 * re-enqueueing to the server executor.
 */
package app.core;

class DataPrefsRetryTask implements Runnable {
    final DataPrefsStoreTask outer;

    DataPrefsRetryTask(DataPrefsStoreTask dst) {
        this.outer = dst;
    }

    @Override
    public void run() {
        // When the manager is no longer active, the retry is skipped and the polling loop ends.
        if (ProjectManager.isActive(outer.outer.manager)) {
            ProjectManager.getServerExecutor(outer.outer.manager).execute(new DataPrefsRetryNotifyTask(this));
        }
    }
}
