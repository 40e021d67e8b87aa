/*
 * Callback interface for a map download object. It receives status codes, a float progress value
 * and a completion notice.
 */
package app.welsatra;

public interface MapDownloadListener {
    void onStatusChanged(WelsaTraDownloader download, int status);
    void onProgressChanged(WelsaTraDownloader download, float progress);
    void onCompleted(WelsaTraDownloader download);
}
