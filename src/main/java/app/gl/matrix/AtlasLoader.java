package app.gl.matrix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import app.params.BitmapPool;

/**
 * Reads back an icon atlas written by AtlasCacheCreator: loadInfo reads the index of entries, and
 * start decodes the atlas pages and uploads them as GL textures, so it must run on the GL thread.
 */
public class AtlasLoader {

    /**
     * Told when start has uploaded the pages.
     */
    public interface LoadListener {
        void onLoaded(AtlasLoader loader);
    }

    static final int MAGIC = 0x41544c31; // "ATL1"

    private final File file;
    private HashMap<String, AtlasEntry> entries;
    private int[] pageWidths, pageHeights;
    private int[] textures;
    private BitmapPool bitmapProvider;
    private LoadListener listener;
    private boolean cancelled;

    public AtlasLoader(File file) {
        this.file = file;
        this.entries = null;
        this.cancelled = false;
    }

    /**
     * Page i of the atlas is stored next to the index file, as "name_i".
     */
    static File pageFile(File file, int index) {
        // For example, page 0 of "icons.atl" is the file "icons.atl_0" in the same directory.
        return new File(file.getParentFile(), file.getName() + "_" + index);
    }

    /**
     * Reads the index. Returns false when the file or one of its pages is missing or unreadable,
     * so the caller can write the atlas again.
     */
    public synchronized boolean loadInfo() {
        if (file == null || !file.isFile()) {
            return false;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            // Any other first int means the file is not in this format. Returning false lets the
            // caller write it again.
            if (in.readInt() != MAGIC) {
                return false;
            }
            int pageCount = in.readInt();
            int[] widths = new int[pageCount];
            int[] heights = new int[pageCount];
            for (int i = 0; i < pageCount; i++) {
                widths[i] = in.readInt();
                heights[i] = in.readInt();
                // One missing page rejects the whole atlas, so start never meets a page file that
                // was absent here.
                if (!pageFile(file, i).isFile()) {
                    return false;
                }
            }
            int count = in.readInt();
            // When two entries share an id, the later one replaces the earlier.
            HashMap<String, AtlasEntry> map = new HashMap<>(count);
            for (int i = 0; i < count; i++) {
                AtlasEntry entry = AtlasEntry.read(in);
                map.put(entry.getId(), entry);
            }
            // The fields are set only once the whole index has been read, so a read that fails
            // part way leaves the previous state untouched.
            pageWidths = widths;
            pageHeights = heights;
            // 0 means no texture name yet. start generates a name on the first upload and reuses
            // it on later calls.
            textures = new int[pageCount];
            entries = map;
            return true;
        } catch (IOException e) {
            // A truncated file ends here too, as the EOFException from readInt is an IOException.
            Log.e("AtlasLoader", "error reading atlas " + file.getName() + ": " + e.getMessage());
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public synchronized AtlasEntry getEntry(String id) {
        if (entries == null || id == null) {
            return null;
        }
        return entries.get(id);
    }

    public void setBitmapProvider(BitmapPool provider) {
        this.bitmapProvider = provider;
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * Decodes every page and uploads it, reusing the page's texture name when it has one, then
     * points each entry at its page texture and tells the listener. Bitmaps come from the given
     * pool, or the provider when the pool is null.
     */
    public void start(BitmapPool pool) {
        // The upload holds the lock, so cancel and loadInfo wait until every page is bound and
        // every entry updated.
        synchronized (this) {
            if (cancelled) {
                return;
            }
            // When loadInfo failed or never ran, nothing is uploaded, but the listener is still
            // told below.
            if (entries != null) {
                BitmapPool source = pool != null ? pool : bitmapProvider;
                for (int i = 0; i < textures.length; i++) {
                    File page = pageFile(file, i);
                    Bitmap bitmap = source != null ? source.decode(page, null) : BitmapFactory.decodeFile(page.getAbsolutePath());
                    // A page that fails to decode keeps the texture name it had, 0 if none, and
                    // its entries get that name.
                    if (bitmap == null) {
                        continue;
                    }
                    // Reusing the name makes a later start replace the page's pixels in place
                    // rather than leak a new texture.
                    if (textures[i] == 0) {
                        int[] ids = new int[1];
                        GLES20.glGenTextures(1, ids, 0);
                        textures[i] = ids[0];
                    }
                    GLES20.glBindTexture(3553, textures[i]);
                    GLUtils.texImage2D(3553, 0, bitmap, 0);
                    // Linear filtering with clamp-to-edge, as the renderers' own textures.
                    GLES20.glTexParameteri(3553, 10241, 9729);
                    GLES20.glTexParameteri(3553, 10240, 9729);
                    GLES20.glTexParameteri(3553, 10242, 33071);
                    GLES20.glTexParameteri(3553, 10243, 33071);
                    // Only pool bitmaps go back to the pool, after texImage2D has passed their
                    // pixels to GL. A bitmap from BitmapFactory is left as it is.
                    if (source != null) {
                        source.recycle(bitmap);
                    }
                }
                for (AtlasEntry entry : entries.values()) {
                    int page = entry.getPage();
                    // Entries with page -1 or a page beyond the index keep texture 0.
                    if (page >= 0 && page < textures.length) {
                        entry.setTexture(textures[page], pageWidths[page], pageHeights[page]);
                    }
                }
            }
        }
        // The listener may clear itself from onLoaded, so it is read once.
        LoadListener l = listener;
        if (l != null) {
            l.onLoaded(this);
        }
    }

    /**
     * Stops any later start and drops the listener; the atlas is being released.
     */
    public void cancel() {
        synchronized (this) {
            cancelled = true;
        }
        listener = null;
    }
}
