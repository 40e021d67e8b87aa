/*
 * Listener for the data-prefs request. Success stores the reply through DataPrefsStoreTask on the
 * server executor. Errors either reset the manager or retry the same request later through
 * DataRetryTask.
 */
package app.core;

import android.content.SharedPreferences;

import app.config2.AppSettings;
import app.welsatra.HttpRequest;
import app.welsatra.ServerResponse;
import app.welsatra.TaskListenerAdapter;
import app.params.ParamMap;

class PrefsCheckListener extends TaskListenerAdapter {
    final ProjectManager manager;
    final SharedPreferences preferences;

    PrefsCheckListener(ProjectManager pm, SharedPreferences prefs) {
        this.manager = pm;
        this.preferences = prefs;
    }

    @Override
    public void onSuccess(HttpRequest request, ServerResponse response) {
        ProjectManager.getServerExecutor(manager).execute(new DataPrefsStoreTask(this, response, request));
    }

    @Override
    public void onError(HttpRequest request, int errorKind, int errorCode, ParamMap params) {
        if (errorKind == 4 || errorKind == 3) {
            // Kind 4 with code 3 resets with the third flag true. Other kind 3 or 4 errors retry
            // after 10 s when the manager is busy, or after AppSettings.cacheTimeout otherwise.
            if (errorKind == 4 && errorCode == 3) {
                ProjectManager.resetState(manager, true, true, true);
            } else {
                long delay = ProjectManager.isBusy(manager) ? 10000L : AppSettings.cacheTimeout;
                ProjectManager.getMainHandler(manager).postDelayed(new DataRetryTask(this, request), delay);
            }
        } else {
            // Any other kind resets with the third flag false and ends the check.
            ProjectManager.resetState(manager, true, true, false);
        }
    }
}
