/*
 * Tracks one file download for a ProjectManager. Progress goes out to every registered
 * ServerEventListener. Success keeps the downloaded file and starts processing it on the server
 * executor. Errors are sorted by kind into a reset, a delayed retry through FileRetryTask, or a
 * reported failure followed by a reset.
 */
package app.core;

import android.util.Log;

import java.io.File;

import app.config2.AppSettings;
import app.welsatra.HttpRequest;
import app.welsatra.ServerResponse;
import app.welsatra.TaskListenerAdapter;
import app.params.ParamMap;

class FileDownloadListener extends TaskListenerAdapter {
    final ProjectManager manager;
    final File file;
    final int stage;

    FileDownloadListener(ProjectManager pm, File f, int stage) {
        this.manager = pm;
        this.file = f;
        this.stage = stage;
    }

    @Override
    public void onProgress(HttpRequest request, float progress) {
        for (ServerEventListener listener : ProjectManager.getListeners(manager)) {
            listener.onProgress(manager, progress);
        }
    }

    @Override
    public boolean shouldRetry(HttpRequest request) {
        // Retries are allowed only while the manager reports itself busy.
        return ProjectManager.isBusy(manager);
    }

    @Override
    public void onSuccess(HttpRequest request, ServerResponse response) {
        // The response file is flagged to be kept before processing moves to the server executor.
        response.setKeepFile(true);
        ProjectManager.getServerExecutor(manager).execute(new FileDownloadStartTask(this));
    }

    @Override
    public void onError(HttpRequest request, int errorKind, int errorCode, ParamMap params) {
        if (errorKind == 4 || errorKind == 3) {
            if (errorKind == 4) {
                // For kind 4, any partly written file is deleted first; a failed delete is only
                // logged.
                if (file.exists() && !file.delete()) {
                    Log.e("JGServerManger", "unable to delete file " + file.getAbsolutePath());
                }
            }
            // Kind 4 with code 3 resets with the third flag true instead of retrying. Any other
            // kind 3 or 4 error retries after 10 s while the manager is busy, or after
            // AppSettings.cacheTimeout otherwise.
            if (errorKind == 4 && errorCode == 3) {
                ProjectManager.resetState(manager, true, true, true);
            } else {
                long delay = ProjectManager.isBusy(manager) ? 10000L : AppSettings.cacheTimeout;
                ProjectManager.getMainHandler(manager).postDelayed(new FileRetryTask(this, request), delay);
            }
        } else if (errorKind == 6) {
            // Kind 6 reports the failure with first argument 0 and this download's stage, then
            // resets.
            ProjectManager.reportFailure(manager, 0, stage);
            ProjectManager.resetState(manager, true, true, false);
        } else {
            // All remaining kinds reset without retrying.
            ProjectManager.resetState(manager, true, true, false);
        }
    }
}
