/*
 * Delayed step that puts the login request back on the manager's request queue, directly from the
 * main handler thread.
 */
package app.core;

import app.welsatra.HttpRequest;

class LoginPollingRetryTask implements Runnable {
    final LoginPollingListener outer;
    final HttpRequest request;

    LoginPollingRetryTask(LoginPollingListener listener, HttpRequest req) {
        this.outer = listener;
        this.request = req;
    }

    @Override
    public void run() {
        ProjectManager.getRequestQueue(outer.manager).enqueue(request);
    }
}
