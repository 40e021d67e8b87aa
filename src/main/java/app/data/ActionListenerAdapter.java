package app.data;

import app.welsatra.GuideDownload;

public abstract class ActionListenerAdapter implements PoiListener {
    /**
     * Download status is ignored unless a subclass overrides it.
     */
    @Override
    public void onStatusChanged(SendaItem poi, GuideDownload download, int status) {
        // do nothing by default
    }

    @Override
    public void onLastStatusChanged(SendaItem poi, GuideDownload download, int status) {
        // do nothing by default
    }

    @Override
    public void onProgressChanged(SendaItem poi, GuideDownload download, int progress, int total) {
        // do nothing by default
    }

    @Override
    public void onStateChanged(SendaItem poi, int current, int count) {
        // do nothing by default
    }
}
