package app.data;

import app.welsatra.GuideDownload;

public abstract class ActionListenerAdapter implements PoiListener {
    /**
     * Download status is ignored unless a subclass overrides it.
     */
    @Override
    public void onDownloadStatus(SendaItem poi, GuideDownload download, int status) {
        // do nothing by default
    }
}
