/*
 * End of the news-prefs retry chain: re-enqueues the original request held by NewsPrefsStoreTask.
 */
package app.core;

class NewsPrefsRetryNotifyTask implements Runnable {
    final NewsPrefsRetryTask outer;

    NewsPrefsRetryNotifyTask(NewsPrefsRetryTask dst) {
        this.outer = dst;
    }

    @Override
    public void run() {
        ProjectManager.getRequestQueue(outer.outer.outer.manager).enqueue(outer.outer.request);
    }
}
