package app.data;

import app.welsatra.GuideDownload;

public interface PoiListener
{
	/**
	 * Each callback names the SendaItem, and where given the GuideDownload, it concerns.
	 */
	void onLoadComplete(SendaItem item, GuideDownload download, int id);
	void onLoaderDone(SendaItem item, GuideDownload download, int id);
	void onTaskAttached(SendaItem item, GuideDownload download, int id, int count);
	void onTaskUpdate(SendaItem item, int current, int count);
}
