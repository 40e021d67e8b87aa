/*
 * Receives the drawable a finished ImageLoadTask produced, which may be null.
 */
package app.gallery2;

import app.diag.BitmapCache.RecyclingBitmapDrawable;

public interface ImageLoadCallback {
	public void onImageLoaded(ImageLoadTask task, RecyclingBitmapDrawable result);
}
