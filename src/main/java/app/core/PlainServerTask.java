/*
 * Guide-task listener that passes the item and the raw response, without any null check, to the
 * manager's handleLoadResult for every reply.
 */
package app.core;

import app.data.SendaItem;
import app.welsatra.ServerResponse;

class PlainServerTask extends ProjectManager.GuideTaskListener {
    final ProjectManager manager;

    PlainServerTask(ProjectManager pm, SendaItem item) {
        pm.super(item);
        this.manager = pm;
    }

    @Override
    public void onTaskResponse(ServerResponse response, SendaItem item) {
        ProjectManager.handleLoadResult(manager, item, response);
    }
}
