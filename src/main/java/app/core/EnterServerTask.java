/*
 * Guide-task listener tied to a ProjectManager that passes each item to its enter-result handler
 * whenever the task responds, including when the response is null.
 */
package app.core;

import app.data.SendaItem;
import app.welsatra.ServerResponse;

class EnterServerTask extends ProjectManager.GuideTaskListener {
    final ProjectManager manager;

    EnterServerTask(ProjectManager pm, SendaItem item) {
        pm.super(item);
        this.manager = pm;
    }

    @Override
    public void onTaskResponse(ServerResponse response, SendaItem item) {
        ProjectManager.onEnterResult(manager, item);
    }
}
