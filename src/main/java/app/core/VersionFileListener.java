/*
 * Handles the download of one version file. Success keeps the file and applies it, with its
 * version name, on the server executor. Errors reset the manager without any retry, and kind 6
 * first reports the failure for this stage.
 */
package app.core;

import android.util.Log;

import java.io.File;

import app.welsatra.HttpRequest;
import app.welsatra.ServerResponse;
import app.welsatra.TaskListenerAdapter;
import app.params.ParamMap;

class VersionFileListener extends TaskListenerAdapter {
    final ProjectManager manager;
    final File file;
    final String versionName;
    final int stage;

    VersionFileListener(ProjectManager pm, File f, String version, int stage) {
        this.manager = pm;
        this.file = f;
        this.versionName = version;
        this.stage = stage;
    }

    @Override
    public void onSuccess(HttpRequest request, ServerResponse response) {
        response.setKeepFile(true);
        ProjectManager.getServerExecutor(manager).execute(new VersionFileStartTask(this));
    }

    @Override
    public void onError(HttpRequest request, int errorKind, int errorCode, ParamMap params) {
        if (errorKind == 4 || errorKind == 3) {
            if (errorKind == 4) {
                // Kind 4 deletes any partial file first; a failed delete is only logged.
                if (file.exists() && !file.delete()) {
                    Log.e("JGServerManger", "unable to delete file " + file.getAbsolutePath());
                }
            }
            // The third reset flag is true only for kind 4 with code 3, the same case that gets
            // the full reset in FileDownloadListener.
            ProjectManager.resetState(manager, true, true, errorKind == 4 && errorCode == 3);
        } else if (errorKind == 6) {
            // First argument 1 here, where FileDownloadListener reports 0.
            ProjectManager.reportFailure(manager, 1, stage);
            ProjectManager.resetState(manager, true, true, false);
        }
    }
}
