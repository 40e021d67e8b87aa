/*
 * Last retry step: puts the failed data-prefs request back on the manager's request queue.
 */
package app.core;

class DataRetryNotifyTask implements Runnable {
    final DataRetryTask outer;

    DataRetryNotifyTask(DataRetryTask sub) {
        this.outer = sub;
    }

    @Override
    public void run() {
        ProjectManager.getRequestQueue(outer.outer.manager).enqueue(outer.request);
    }
}
