/*
 * On the download executor, finishes guide removal unless the download status is -1. Before that,
 * it sets the removing flag from whether the download's connection equals 3.
 */
package app.core;

class TransferFinishCheckTask implements Runnable {
    final TransferFinishTask outer;

    TransferFinishCheckTask(TransferFinishTask task) {
        this.outer = task;
    }

    @Override
    public void run() {
        if (outer.download.getStatus() != -1) {
            ProjectManager.setRemovingGuide(outer.manager, outer.download.getConnection() == 3);
            ProjectManager.finishGuideRemoval(outer.manager, outer.item);
        }
    }
}
