/*
 * Receives events from a GuideDownload: status and last-status changes arrive on the main thread,
 * and progress changes arrive on whichever thread called the progress setter.
 */
package app.welsatra;

public interface DownloadListener {
    void onStatusChanged(GuideDownload download, int status);
    void onLastStatusChanged(GuideDownload download, int lastStatus);
    void onProgressChanged(GuideDownload download);
}
