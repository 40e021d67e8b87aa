/*
 * Runs on the server executor after the data-prefs request succeeds. If the reply carries a
 * download code, it stores the code, size and full-version flag in SharedPreferences and finishes
 * the data transfer. If no code is present yet, it runs the same request again ten seconds later
 * through DataPrefsRetryTask.
 */
package app.core;

import android.content.SharedPreferences;

import app.welsatra.HttpRequest;
import app.welsatra.ServerResponse;

class DataPrefsStoreTask implements Runnable {
    final PrefsCheckListener outer;
    final ServerResponse response;
    final HttpRequest request;

    DataPrefsStoreTask(PrefsCheckListener listener, ServerResponse resp, HttpRequest req) {
        this.outer = listener;
        this.response = resp;
        this.request = req;
    }

    @Override
    public void run() {
        // "@" marks an absent codDescarga key, so a reply without the key leads to another poll
        // instead of a write.
        String dataCode = response.getString("codDescarga", "@");
        if (dataCode.equals("@")) {
            ProjectManager.getMainHandler(outer.manager).postDelayed(new DataPrefsRetryTask(this), 10000L);
        } else {
            SharedPreferences.Editor editor = outer.preferences.edit();
            editor.putString("dataDownloadCode", response.getString("codDescarga", ""));
            // A missing size is stored as 0, and a missing full-version flag is stored as true.
            editor.putInt("dataDownloadSize", response.getInt("tamDescarga", 0));
            editor.putBoolean("dataFullVersion", response.getBoolean("isFullVersion", true));
            // apply() writes to disk asynchronously. finishDataTransfer gets the same preferences
            // object, whose in-memory values already include these edits.
            editor.apply();
            ProjectManager.finishDataTransfer(outer.manager, outer.preferences);
        }
    }
}
