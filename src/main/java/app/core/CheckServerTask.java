/*
 * Guide-task listener tied to one ProjectManager. It passes the item to the check-result handler,
 * but only when a non-null reply arrived.
 */
package app.core;

import app.data.SendaItem;
import app.welsatra.ServerResponse;

class CheckServerTask extends ProjectManager.GuideTaskListener {
    final ProjectManager manager;

    CheckServerTask(ProjectManager pm, SendaItem item) {
        pm.super(item);
        this.manager = pm;
    }

    @Override
    public void onTaskResponse(ServerResponse response, SendaItem item) {
        // A null response skips the handler, so nothing is reported for that item.
        if (response != null) {
            ProjectManager.onCheckResult(manager, item);
        }
    }
}
