/*
 * Guide-task listener for one item's file transfer. It copies request progress into the
 * GuideDownload and always allows retries. On a non-null reply it attaches the target file to the
 * download, keeps the response file and tells the manager the file arrived.
 */
package app.core;

import java.io.File;

import app.data.SendaItem;
import app.welsatra.GuideDownload;
import app.welsatra.HttpRequest;
import app.welsatra.ServerResponse;

class FileTransferTask extends ProjectManager.GuideTaskListener {
    final ProjectManager manager;
    final GuideDownload download;
    final File file;

    FileTransferTask(ProjectManager pm, SendaItem item, GuideDownload download, File file) {
        pm.super(item);
        this.manager = pm;
        this.download = download;
        this.file = file;
    }

    @Override
    public void onProgress(HttpRequest request, float progress) {
        download.setProgress(progress);
    }

    @Override
    public boolean shouldRetry(HttpRequest request) {
        return true;
    }

    @Override
    public void onTaskResponse(ServerResponse response, SendaItem item) {
        // A null response leaves the download without a file and notifies nobody.
        if (response != null) {
            download.setFile(file);
            response.setKeepFile(true);
            ProjectManager.onFileDownloaded(manager, item);
        }
    }
}
