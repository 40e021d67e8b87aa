/*
 * Server-executor step that hands the finished download's file to the manager's startFileDownload.
 */
package app.core;

class FileDownloadStartTask implements Runnable {
    final FileDownloadListener outer;

    FileDownloadStartTask(FileDownloadListener listener) {
        this.outer = listener;
    }

    @Override
    public void run() {
        ProjectManager.startFileDownload(outer.manager, outer.file);
    }
}
