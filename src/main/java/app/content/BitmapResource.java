/*
 * Loads an image either from a downloaded file or from in-memory bytes and decodes it into a
 * recycling drawable fitted to a requested width and height. onDataLoaded and readFileData measure
 * the image once into sizedBitmap, apply any pending request through resizeBitmap, then decode
 * with that size. setSize records a new request and rescales when a size is already known. After a
 * successful scale, previousBitmap holds the size from before scaling, and while it is set
 * getDrawable decodes again through currentDrawable instead of returning the stored drawable.
 */
package app.content;

import android.graphics.drawable.BitmapDrawable;

import app.diag.BitmapCache;
import app.diag.BitmapCache.BitmapLruCache;
import app.diag.BitmapCache.BitmapSize;
import app.diag.BitmapCache.RecyclingBitmapDrawable;
import app.gallery2.CachedImage;
import app.content.ResourceCache.CacheEntry;

public class BitmapResource extends BaseResource
{
	public BitmapResource(LoadTarget lt, boolean d)
	{
		super(lt, d);
	}

    /**
     * Scales only when both requested dimensions are nonzero. If scaledTo returns null, the
     * request is reset to 0x0. Whenever no scale is applied, previousBitmap is cleared so
     * getDrawable falls back to the stored drawable.
     */
    private void resizeBitmap()
    {
		if (sizedBitmap == null)
			return;

		if (requestedWidth != 0 && requestedHeight != 0)
		{
			BitmapSize newSize = sizedBitmap.scaledTo(requestedWidth, requestedHeight);
			if (newSize != null)
			{
				previousBitmap = sizedBitmap;
				sizedBitmap = newSize;
				return;
			}

			requestedWidth = 0;
			requestedHeight = 0;
		}

		previousBitmap = null;
    }

    /**
     * Decodes again using previousBitmap as the size: from the file for downloadable resources,
     * otherwise from the retained bytes. With neither available it returns the stored drawable.
     */
    private BitmapDrawable currentDrawable()
    {
    	if (downloadable)
    		return BitmapLruCache.decodeFile(file, previousBitmap);

    	if (data != null)
    		return BitmapLruCache.decodeByteArray(data, previousBitmap);

    	return drawable;
    }

	@Override
	protected void onUnload(boolean downloaded)
	{
		drawable = null;
	}

	@Override
	protected CacheEntry createCacheEntry()
	{
		// The entry keeps the bytes as well as the drawable, so a restored resource can still be
		// decoded again by currentDrawable.
		return (drawable != null ? new BitmapCacheEntry(drawable, data) : null);
	}

	@Override
	protected void restoreFromEntry(CacheEntry entry)
	{
		BitmapCacheEntry bce = (BitmapCacheEntry)entry;
		drawable = BitmapCacheEntry.drawableOf(bce);
		data = BitmapCacheEntry.dataOf(bce);
	}

	@Override
	protected void onDataLoaded()
	{
		if (sizedBitmap == null)
		{
			sizedBitmap = BitmapCache.getInstance().getBitmapSizeFromBytes(data);

			resizeBitmap();
		}

		// Decodes with the size after any scaling.
		drawable = BitmapLruCache.decodeByteArray(data, sizedBitmap);

		// The bytes are kept only while a scale is in effect, because currentDrawable may need to
		// decode them again.
		if (previousBitmap == null)
			data = null;
	}

	@Override
	protected void readFileData()
	{
		if (sizedBitmap == null)
		{
			sizedBitmap = BitmapCache.getInstance().getBitmapSizeFromFile(file);
			resizeBitmap();
		}

		drawable = BitmapLruCache.decodeFile(file, sizedBitmap);
	}

	public BitmapDrawable getDrawable()
	{
        return (previousBitmap == null ? drawable : currentDrawable());
    }

    public CachedImage createResult()
    {
        ensureMetadata();
		return (downloadable ? new CachedImage(getFile()) :
        	new CachedImage(((LoadTarget)target).getId()));
    }

    public float getScale()
    {
    	return scale;
    }

    public BitmapDrawable getBitmap()
    {
    	return drawable;
    }

	public void setSize(int width, int height)
	{
		boolean resize;

		// Resizes when either width or height differs from the last request.
		resize = (sizedBitmap != null &&
			(requestedWidth != width || requestedHeight != height));

		requestedWidth = width;
		requestedHeight = height;

		if (resize)
		{
			// Restores the unscaled size first, so the new scale starts from the original
			// measurement and not from a size that was already scaled.
			if (previousBitmap != null)
				sizedBitmap = previousBitmap;

			resizeBitmap();
		}
	}

	private static class BitmapCacheEntry extends CacheEntry
	{
		private RecyclingBitmapDrawable drawable;
		private byte data[];

		BitmapCacheEntry(RecyclingBitmapDrawable drawable, byte data[])
		{
			this.drawable = drawable;
			this.data = data;
		}

		static RecyclingBitmapDrawable drawableOf(BitmapCacheEntry entry)
		{
			return entry.drawable;
		}

		static byte[] dataOf(BitmapCacheEntry entry)
		{
			return entry.data;
		}

		@Override
		protected void release()
		{
			BitmapLruCache.releaseDrawable(drawable);
		}

		@Override
		protected int getSize()
		{
			// The estimate is the bitmap's byte count plus any retained bytes; for example, 40000
			// + 5000 = 45000.
			int bitmapSize = drawable.getByteCount();
			return bitmapSize + (data != null ? data.length : 0);
		}

		@Override
		protected boolean isPinned()
		{
			// The pinned state is the drawable's cached flag, so the cache and the drawable share
			// one flag.
			return drawable.isCached();
		}

		@Override
		protected void setPinned(boolean pinned)
		{
			drawable.setCached(pinned);
		}
	}

    private RecyclingBitmapDrawable drawable = null;
    private BitmapSize sizedBitmap = null;
    private BitmapSize previousBitmap = null;
    private int requestedWidth = 0;
    private int requestedHeight = 0;
}
