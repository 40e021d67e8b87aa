/*
 * Watches one GuideDownload's extra download. Any status other than 1 fails the item's transfer
 * with code 10004. Progress goes into the download's extra progress. Completion queues
 * TransferCompleteTask on the download executor.
 */
package app.core;

import app.data.SendaItem;
import app.welsatra.GuideDownload;
import app.welsatra.WelsaTraDownloader;
import app.welsatra.MapDownloadListener;

class TransferProgressListener implements MapDownloadListener {
    final ProjectManager manager;
    final GuideDownload download;
    final SendaItem item;

    TransferProgressListener(ProjectManager pm, GuideDownload d, SendaItem i) {
        this.manager = pm;
        this.download = d;
        this.item = i;
    }

    @Override
    public void onStatusChanged(WelsaTraDownloader downloader, int status) {
        if (status != 1) {
            // Status 1 is the only value ignored; every other status, each time it is reported,
            // calls failTransfer.
            ProjectManager.failTransfer(manager, item, 10004);
        }
    }

    @Override
    public void onProgressChanged(WelsaTraDownloader downloader, float progress) {
        download.setExtraProgress(progress);
    }

    @Override
    public void onCompleted(WelsaTraDownloader downloader) {
        ProjectManager.getDownloadExecutor(manager).execute(new TransferCompleteTask(this));
    }
}
