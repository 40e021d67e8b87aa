/*
 * Guide-task listener tied to a ProjectManager that hands each item to its config-result handler
 * when the task responds.
 */
package app.core;

import app.data.SendaItem;
import app.welsatra.ServerResponse;

class ConfigServerTask extends ProjectManager.GuideTaskListener {
    final ProjectManager manager;

    ConfigServerTask(ProjectManager pm, SendaItem item) {
        pm.super(item);
        this.manager = pm;
    }

    @Override
    public void onTaskResponse(ServerResponse response, SendaItem item) {
        // Runs even when response is null, because the response itself is not passed on.
        ProjectManager.onConfigResult(manager, item);
    }
}
