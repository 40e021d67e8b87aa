/*
 * Callbacks that report status, last status, progress count and current-of-total state for a
 * SendaItem and its GuideDownload.
 */
package app.data;

import app.welsatra.GuideDownload;

public interface PoiListener
{
	void onStatusChanged(SendaItem item, GuideDownload download, int id);
	void onLastStatusChanged(SendaItem item, GuideDownload download, int id);
	void onProgressChanged(SendaItem item, GuideDownload download, int id, int count);
	void onStateChanged(SendaItem item, int current, int count);
}
