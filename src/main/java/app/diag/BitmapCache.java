package app.diag;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import app.params.BitmapPool;

/**
 * Screen metrics and bitmap decoding shared by the app. It is also the BitmapPool handed to the
 * map, the panorama and the atlas builders: obtain/recycle keep a small pool of mutable bitmaps
 * for reuse, store keeps bitmaps by key, and decode reuses a bitmap when it can.
 */
public class BitmapCache implements BitmapPool {

    /**
     * Null until init runs; getInstance returns that null before then, and drawables made by wrap
     * get no Resources.
     */
    private static BitmapCache instance;

    private final Resources resources;
    private final float density;
    private final int screenWidth;
    private final int screenHeight;

    /**
     * Recycled mutable bitmaps waiting for obtain; their bytes stay under poolLimit.
     */
    private final ArrayList<Bitmap> pool = new ArrayList<Bitmap>();
    /**
     * Sum of getByteCount over the bitmaps in pool; every add to and removal from pool adjusts it.
     */
    private int poolBytes = 0;
    private final int poolLimit;
    private final LruCache<String, Bitmap> stored;

    private BitmapCache(Context context) {
        resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // MemoryManager.init runs first (MainApp), so the budgets come from the same heap figure
        // as the other caches.
        poolLimit = MemoryManager.getInstance().computeBudget(0.1f, 16 * 1024 * 1024);
        // LruCache rejects a max size of 0 or less, so a budget of 0 still builds a 1-byte cache,
        // which drops each bitmap as soon as it is stored.
        stored = new LruCache<String, Bitmap>(Math.max(1, poolLimit)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are in bytes, so stored bitmaps are held to poolLimit bytes, apart from
                // the pool's own poolLimit.
                return bitmap.getByteCount();
            }
        };
    }

    public static void init(Context context) {
        instance = new BitmapCache(context);
    }

    public static BitmapCache getInstance() {
        return instance;
    }

    public float getDensity() {
        return density;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Scale of full-screen images for this screen: its short side over the 320 px of a mdpi
     * phone. For example 1080x1920 gives 3.375, and a 800x1280 mdpi tablet 2.5.
     */
    public double getSizeScale() {
        return Math.min(screenWidth, screenHeight) / 320.0;
    }

    /**
     * True when the device's natural orientation (rotation 0) is portrait, as on phones; false
     * for devices whose natural orientation is landscape.
     */
    public boolean isNaturalOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // A phone held sideways reports rotation 90 and landscape: portrait is false and rotated
        // is true, so true. A landscape tablet held as built reports rotation 0 and landscape, so
        // false.
        return portrait != rotated;
    }

    public BitmapSize getBitmapSizeFromBytes(byte[] data) {
        BitmapFactory.Options options = BitmapSize.boundsOptions();
        // With inJustDecodeBounds no pixels are allocated; only outWidth and outHeight are filled.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return BitmapSize.fromOptions(options);
    }

    public BitmapSize getBitmapSizeFromFile(File file) {
        BitmapFactory.Options options = BitmapSize.boundsOptions();
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return BitmapSize.fromOptions(options);
    }

    public BitmapSize getBitmapSizeFromStream(InputStream stream) {
        BitmapFactory.Options options = BitmapSize.boundsOptions();
        // The stream is read here, so decoding the image afterwards needs a new or reset stream.
        BitmapFactory.decodeStream(stream, null, options);
        return BitmapSize.fromOptions(options);
    }

    /**
     * Sets the sample size so the decoded bitmap still covers the given fractions of the screen.
     * With anyOrientation the long screen side is used for both, so the bitmap serves portrait
     * and landscape alike. A null size (nothing measured) is left alone.
     */
    public void calculateSampleSizeFor(BitmapSize size, float widthFraction, float heightFraction, boolean anyOrientation) {
        if (size != null) {
            int longSide = Math.max(screenWidth, screenHeight);
            // For a 1080x1920 screen with anyOrientation and fractions of 0.5, both requests are
            // 960, the truncated half of 1920.
            int width = (int) ((anyOrientation ? longSide : screenWidth) * widthFraction);
            int height = (int) ((anyOrientation ? longSide : screenHeight) * heightFraction);
            size.sampleSize = BitmapSize.sampleSizeFor(size.width, size.height, width, height);
        }
    }

    /**
     * A pooled bitmap of exactly this size, or a new one. A pooled bitmap keeps its old pixels.
     */
    @Override
    public synchronized Bitmap obtain(int width, int height) {
        Iterator<Bitmap> it = pool.iterator();
        while (it.hasNext()) {
            Bitmap bitmap = it.next();
            // Only ARGB_8888 bitmaps of the exact size match, the kind created below, so a pooled
            // bitmap of another size or config waits for a matching request.
            if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                it.remove();
                poolBytes -= bitmap.getByteCount();
                return bitmap;
            }
        }
        // A new bitmap is not counted in poolBytes; it joins the budget only when it comes back
        // through recycle.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Keeps a mutable bitmap for a later obtain while the pool has room; otherwise frees it.
     */
    @Override
    public synchronized void recycle(Bitmap bitmap) {
        // The contains check keeps a bitmap recycled twice from entering the pool twice, which
        // would let two obtain calls hand out the same bitmap.
        if (bitmap == null || bitmap.isRecycled() || pool.contains(bitmap)) {
            return;
        }
        // An immutable bitmap cannot be drawn into or decoded into, and one that would pass
        // poolLimit is not kept. Both are freed, so the caller must not use the bitmap after this
        // call.
        if (bitmap.isMutable() && poolBytes + bitmap.getByteCount() <= poolLimit) {
            pool.add(bitmap);
            poolBytes += bitmap.getByteCount();
        } else {
            bitmap.recycle();
        }
    }

    /**
     * Keeps the bitmap under key and returns the one it replaces, if any.
     */
    @Override
    public Bitmap store(String key, Bitmap bitmap) {
        // Bitmaps pushed out of the LRU are not recycled here; they are only dropped from the
        // cache.
        return stored.put(key, bitmap);
    }

    /**
     * Decodes the file into inBitmap when it can hold it, else into a new mutable bitmap; an
     * inBitmap that was not used goes back to the pool.
     */
    @Override
    public Bitmap decode(File file, Bitmap inBitmap) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        // inBitmap needs inMutable set; a null inBitmap gives a plain decode.
        options.inBitmap = inBitmap;
        Bitmap result;
        try {
            result = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (IllegalArgumentException e) {
            // inBitmap is too small or of another config for this image.
            options.inBitmap = null;
            result = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
        // When the decode went into inBitmap, result is that same object. Otherwise, a null result
        // included, inBitmap goes to the pool or is freed, and the caller must not use it.
        if (inBitmap != null && result != inBitmap) {
            recycle(inBitmap);
        }
        return result;
    }

    /**
     * Bounds of an encoded image (read without decoding it) and the sample size to decode it at.
     */
    public static class BitmapSize {
        private final int width;
        private final int height;
        /**
         * Changed by calculateSampleSizeFor; width and height stay the encoded size.
         */
        private int sampleSize;

        BitmapSize(int width, int height, int sampleSize) {
            this.width = width;
            this.height = height;
            this.sampleSize = sampleSize;
        }

        static BitmapFactory.Options boundsOptions() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            return options;
        }

        /**
         * Null when the data could not be read as an image.
         */
        static BitmapSize fromOptions(BitmapFactory.Options options) {
            return (options.outWidth > 0 && options.outHeight > 0) ? new BitmapSize(options.outWidth, options.outHeight, 1) : null;
        }

        /**
         * Largest power of two that keeps both sides at least the requested ones; 1 when either
         * request is 0 or less. For example 4000x3000 for 900x600 gives 4 (1000x750).
         */
        static int sampleSizeFor(int width, int height, int requestedWidth, int requestedHeight) {
            int sample = 1;
            if (requestedWidth > 0 && requestedHeight > 0) {
                // Integer division, as in the decoder. The loop ends because both requests are at
                // least 1 and width / (sample * 2) falls to 0.
                while (width / (sample * 2) >= requestedWidth && height / (sample * 2) >= requestedHeight) {
                    sample *= 2;
                }
            }
            return sample;
        }

        /**
         * The same image decoded smaller, still covering width x height; null when that would not
         * make it smaller than this size does.
         */
        public BitmapSize scaledTo(int width, int height) {
            int sample = sampleSizeFor(this.width, this.height, width, height);
            // For example, at sample 4 a request that also gives 4 returns null.
            return sample > sampleSize ? new BitmapSize(this.width, this.height, sample) : null;
        }

        BitmapFactory.Options decodeOptions() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return options;
        }
    }

    /**
     * A decoded bitmap with its cache state: cached means it is back in a cache and nobody shows
     * it, so it may be freed when it leaves the cache; not cached means it is in use.
     */
    public static class RecyclingBitmapDrawable extends BitmapDrawable {
        /**
         * Read and written without any lock, both from the cache and from the drawables' holders.
         */
        private volatile boolean cached = false;

        public RecyclingBitmapDrawable(Resources resources, Bitmap bitmap) {
            super(resources, bitmap);
        }

        public int getByteCount() {
            Bitmap bitmap = getBitmap();
            return bitmap != null ? bitmap.getByteCount() : 0;
        }

        public boolean isCached() {
            return cached;
        }

        public void setCached(boolean cached) {
            this.cached = cached;
        }
    }

    /**
     * LRU of decoded drawables, sized in bytes and keyed by a long id, so an int and a Long for
     * the same id find the same entry. A drawable taken out with get is in use until its holder
     * sets it cached again; only cached drawables are freed when they leave the cache.
     */
    public static class BitmapLruCache {
        private final LruCache<Long, RecyclingBitmapDrawable> cache;

        public BitmapLruCache(int maxBytes) {
            cache = new LruCache<Long, RecyclingBitmapDrawable>(maxBytes) {
                @Override
                protected int sizeOf(Long key, RecyclingBitmapDrawable drawable) {
                    return drawable.getByteCount();
                }

                @Override
                protected void entryRemoved(boolean evicted, Long key, RecyclingBitmapDrawable oldDrawable, RecyclingBitmapDrawable newDrawable) {
                    // A drawable still in use is only dropped from the cache; its holder keeps it.
                    if (oldDrawable != newDrawable && oldDrawable.isCached()) {
                        releaseDrawable(oldDrawable);
                    }
                }
            };
        }

        public RecyclingBitmapDrawable get(long key) {
            RecyclingBitmapDrawable drawable = cache.get(key);
            if (drawable != null) {
                // Marked in use, so an eviction while it is shown leaves its bitmap alone.
                drawable.setCached(false);
            }
            return drawable;
        }

        public RecyclingBitmapDrawable put(long key, RecyclingBitmapDrawable drawable) {
            // The drawable's cached flag is left as it is; a replaced drawable is freed only if it
            // was cached.
            return cache.put(key, drawable);
        }

        /**
         * Bytes held.
         */
        public int size() {
            return cache.size();
        }

        public void evictAll() {
            cache.evictAll();
        }

        /**
         * Empties the cache; the drawables in use stay with their holders.
         */
        public void close() {
            cache.evictAll();
        }

        /**
         * Decodes at the sample size of size and keeps the result under key. Null when the stream
         * holds no image.
         */
        public RecyclingBitmapDrawable decodeStream(long key, InputStream stream, BitmapSize size) {
            // size must not be null here, unlike in decodeFile and decodeByteArray.
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, size.decodeOptions());
            RecyclingBitmapDrawable drawable = wrap(bitmap);
            if (drawable != null) {
                // Stored with cached false, so the returned drawable counts as in use until its
                // holder sets it cached.
                cache.put(key, drawable);
            }
            return drawable;
        }

        public static RecyclingBitmapDrawable decodeFile(File file, BitmapSize size) {
            BitmapFactory.Options options = size != null ? size.decodeOptions() : null;
            return wrap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
        }

        public static RecyclingBitmapDrawable decodeByteArray(byte[] data, BitmapSize size) {
            BitmapFactory.Options options = size != null ? size.decodeOptions() : null;
            return wrap(BitmapFactory.decodeByteArray(data, 0, data.length, options));
        }

        /**
         * Frees the bitmap of a drawable that nobody will show again.
         */
        public static void releaseDrawable(RecyclingBitmapDrawable drawable) {
            if (drawable != null) {
                Bitmap bitmap = drawable.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    // Drawing a recycled bitmap throws, so call this only once no view shows the
                    // drawable.
                    bitmap.recycle();
                }
            }
        }

        private static RecyclingBitmapDrawable wrap(Bitmap bitmap) {
            return bitmap != null ? new RecyclingBitmapDrawable(instance != null ? instance.resources : null, bitmap) : null;
        }
    }
}
