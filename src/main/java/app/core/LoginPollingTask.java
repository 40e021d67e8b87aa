/*
 * Server-executor step that hands a successful login reply and the polled user to the manager's
 * applyLoginResult.
 */
package app.core;

import app.welsatra.ServerResponse;

class LoginPollingTask implements Runnable {
    final LoginPollingListener outer;
    final ServerResponse response;

    LoginPollingTask(LoginPollingListener sub, ServerResponse srv) {
        this.outer = sub;
        this.response = srv;
    }

    @Override
    public void run() {
        ProjectManager.applyLoginResult(outer.manager, response, outer.user);
    }
}
