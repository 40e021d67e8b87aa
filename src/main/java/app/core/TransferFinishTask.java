/*
 * Ends one guide transfer in two steps: it clears the download's callback, then queues
 * TransferFinishCheckTask on the download executor.
 */
package app.core;

import app.data.SendaItem;
import app.welsatra.GuideDownload;

class TransferFinishTask implements Runnable {
    final ProjectManager manager;
    final GuideDownload download;
    final SendaItem item;

    TransferFinishTask(ProjectManager pm, GuideDownload d, SendaItem i) {
        this.manager = pm;
        this.download = d;
        this.item = i;
    }

    @Override
    public void run() {
        // Cleared on the calling thread, before the check is queued.
        download.setCallback(null);
        ProjectManager.getDownloadExecutor(manager).execute(new TransferFinishCheckTask(this));
    }
}
