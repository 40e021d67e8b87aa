/*
 * Decodes one CachedImage's bitmap on a background thread and hands it to an ImageLoadCallback on
 * the UI thread. load first looks for the image's blob in the database; only when the database is
 * null or fails to open does it fall back to the image's file, and then only for images that are
 * not stored. Missing dimensions are measured first, saved on the image and then used for
 * decoding. A result that arrives after cancellation goes to onCancelled, which releases it
 * instead of delivering it.
 */
package app.gallery2;

import android.os.AsyncTask;

import app.diag.BitmapCache;
import app.diag.BitmapCache.BitmapLruCache;
import app.diag.BitmapCache.RecyclingBitmapDrawable;
import app.db.Cursor2;
import app.db.JGDatabase;

public class ImageLoadTask extends AsyncTask<CachedImage, Void, RecyclingBitmapDrawable> {
	private JGDatabase database;
	private ImageLoadCallback callback;

	public ImageLoadTask(JGDatabase database, ImageLoadCallback callback) {
		this.database = database;
		this.callback = callback;
	}

	/**
	 * Only params[0] is used, so calling with no argument throws ArrayIndexOutOfBoundsException.
	 * Returns null when no row matches, when cancelled, or for a stored image without an open
	 * database.
	 */
	protected RecyclingBitmapDrawable load(CachedImage... params) {
		CachedImage image = params[0];
		if (image == null) {
			return null;
		}

		byte[] bits = null;

		// If the database opens but has no row, the file is not tried; the else branch runs only
		// when there is no usable database.
		if (database != null && database.open()) {
			Cursor2 cursor = database.rawQuery("SELECT data FROM resources_ext WHERE id_resource = " + image.getResourceId());
			if (cursor.moveToFirst()) {
				bits = cursor.getBlob(0);
			}

			// Cursor and database are closed before decoding, so the connection is not held during
			// the slow decode.
			cursor.close();
			database.close();

			// Cancellation is checked before measuring and again before decoding, skipping
			// whichever step is still ahead.
			if (!isCancelled() && bits != null) {
				if (image.getDrawable() == null) {
					image.setDrawable(BitmapCache.getInstance().getBitmapSizeFromBytes(bits));
				}

				if (!isCancelled()) {
					return BitmapLruCache.decodeByteArray(bits, image.getDrawable());
				}
			}
		} else {
			if (!image.isStored()) {
				if (image.getDrawable() == null) {
					image.setDrawable(BitmapCache.getInstance().getBitmapSizeFromFile(image.getFile()));
				}

				if (!isCancelled()) {
					return BitmapLruCache.decodeFile(image.getFile(), image.getDrawable());
				}
			}
		}

		return null;
	}

	protected void releaseResult(RecyclingBitmapDrawable result) {
		BitmapLruCache.releaseDrawable(result);
	}

	protected void deliver(RecyclingBitmapDrawable result) {
		if (callback != null) {
			callback.onImageLoaded(this, result);
		}
	}

	@Override
	protected RecyclingBitmapDrawable doInBackground(CachedImage... params) {
		return load(params);
	}

	@Override
	protected void onCancelled(RecyclingBitmapDrawable result) {
		releaseResult(result);
	}

	@Override
	protected void onPostExecute(RecyclingBitmapDrawable result) {
		deliver(result);
	}
}
