/*
 * Final step of the data-prefs retry chain: it puts the original request back on the manager's
 * request queue.
 */
package app.core;

class DataPrefsRetryNotifyTask implements Runnable {
    final DataPrefsRetryTask outer;

    DataPrefsRetryNotifyTask(DataPrefsRetryTask dst) {
        this.outer = dst;
    }

    @Override
    public void run() {
        ProjectManager.getRequestQueue(outer.outer.outer.manager).enqueue(outer.outer.request);
    }
}
