/*
 * Polls a login request for one User. Successful replies are processed on the server executor
 * through LoginPollingTask. Recoverable errors post the same request again after 20 seconds
 * through LoginPollingRetryTask, with no limit on attempts.
 */
package app.core;

import app.welsatra.HttpRequest;
import app.welsatra.ServerResponse;
import app.welsatra.TaskListenerAdapter;
import app.params.ParamMap;
import app.session.User;

class LoginPollingListener extends TaskListenerAdapter {
    final ProjectManager manager;
    final User user;

    LoginPollingListener(ProjectManager pm, User u) {
        this.manager = pm;
        this.user = u;
    }

    @Override
    public void onSuccess(HttpRequest request, ServerResponse response) {
        ProjectManager.getServerExecutor(manager).execute(new LoginPollingTask(this, response));
    }

    @Override
    public void onError(HttpRequest request, int errorKind, int errorCode, ParamMap params) {
        boolean shouldRetry = false;
        // Kind 4 retries unless the code is 11 or 12, kind 3 always retries, and any other kind
        // stops polling.
        if (errorKind == 4) {
            if (errorCode != 11 && errorCode != 12) {
                // fall back from the user/code pair to login and password before retrying
                if ((errorCode == 14 || errorCode == 15) && request.hasParam("user")) {
                    request.removeParam("user");
                    request.removeParam("cod");
                    request.addParam("login", user.getLogin());
                    request.addParam("pass", user.getGuestPassword());
                }
                shouldRetry = true;
            }
        } else if (errorKind == 3) {
            shouldRetry = true;
        }
        if (shouldRetry) {
            ProjectManager.getMainHandler(manager).postDelayed(new LoginPollingRetryTask(this, request), 20000L);
        }
    }
}
