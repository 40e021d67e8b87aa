/*
 * Stores the news download code, size and full-version flag from a successful reply, then finishes
 * the news transfer. If the reply has no code yet, it runs the request again ten seconds later.
 */
package app.core;

import app.welsatra.HttpRequest;
import app.welsatra.ServerResponse;

class NewsPrefsStoreTask implements Runnable {
    final NewsPrefsListener outer;
    final ServerResponse response;
    final HttpRequest request;

    NewsPrefsStoreTask(NewsPrefsListener listener, ServerResponse resp, HttpRequest req) {
        this.outer = listener;
        this.response = resp;
        this.request = req;
    }

    @Override
    public void run() {
        // "@" stands for an absent codDescarga. Below, the size defaults to 0 and the full-version
        // flag to true.
        String newsCode = response.getString("codDescarga", "@");
        if (newsCode.equals("@")) {
            ProjectManager.getMainHandler(outer.manager).postDelayed(new NewsPrefsRetryTask(this), 10000L);
        } else {
            outer.preferences.edit()
                    .putString("newsDownloadCode", newsCode)
                    .putInt("newsDownloadSize", response.getInt("tamDescarga", 0))
                    .putBoolean("newsFullVersion", response.getBoolean("isFullVersion", true))
                    .apply();
            // Called after apply(), so the shared preferences already hold the new values in
            // memory.
            ProjectManager.finishNewsTransfer(outer.manager, outer.preferences);
        }
    }
}
