/*
 * Listener for the news-prefs request. Success moves storing of the reply onto the server executor
 * via NewsPrefsStoreTask. Any error, whatever its kind or code, resets the manager without
 * retrying.
 */
package app.core;

import android.content.SharedPreferences;

import app.welsatra.HttpRequest;
import app.welsatra.ServerResponse;
import app.welsatra.TaskListenerAdapter;
import app.params.ParamMap;

class NewsPrefsListener extends TaskListenerAdapter {
    final ProjectManager manager;
    final SharedPreferences preferences;

    NewsPrefsListener(ProjectManager pm, SharedPreferences prefs) {
        this.manager = pm;
        this.preferences = prefs;
    }

    @Override
    public void onSuccess(HttpRequest request, ServerResponse response) {
        // The request is passed along so the store task can post it again if no code is ready yet.
        ProjectManager.getServerExecutor(manager).execute(new NewsPrefsStoreTask(this, response, request));
    }

    @Override
    public void onError(HttpRequest request, int errorKind, int errorCode, ParamMap params) {
        ProjectManager.resetState(manager, true, true, false);
    }
}
