/*
 * Download-executor step run when a transfer completes, passing the listener's item to the
 * manager's finishTransfer.
 */
package app.core;

class TransferCompleteTask implements Runnable {
    final TransferProgressListener outer;

    TransferCompleteTask(TransferProgressListener listener) {
        this.outer = listener;
    }

    @Override
    public void run() {
        ProjectManager.finishTransfer(outer.manager, outer.item);
    }
}
