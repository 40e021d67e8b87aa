package app.gl.matrix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import app.params.BitmapPool;

/**
 * Packs icon bitmaps into atlas pages of at most maxWidth x maxHeight pixels and writes them with
 * an index that AtlasLoader reads back. Images are placed left to right in rows, in the order
 * they are added, so adding them sorted by height wastes the least room.
 */
public class AtlasCacheCreator {
    // Transparent pixels kept around each image, so filtering never reads a neighbour.
    private static final int PADDING = 2;

    private final File file;
    private final int maxWidth, maxHeight;
    private BitmapPool bitmapProvider;
    private final ArrayList<AtlasEntry> entries;
    private final ArrayList<int[]> pageSizes;
    private final Paint paint;
    private Bitmap page;
    private Canvas canvas;
    private int cursorX, cursorY, rowHeight, usedWidth;
    private boolean failed;

    public AtlasCacheCreator(File file, int maxWidth, int maxHeight) {
        this.file = file;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.entries = new ArrayList<>();
        this.pageSizes = new ArrayList<>();
        this.paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // With no file, every add and finish return false.
        this.failed = file == null;
    }

    public void setBitmapProvider(BitmapPool provider) {
        this.bitmapProvider = provider;
    }

    public boolean addBitmap(AtlasEntry entry, Bitmap bitmap) {
        return addScaledBitmap(entry, bitmap, 1f);
    }

    /**
     * Draws the bitmap scaled by factor into the current page, starting a new row or page when it
     * does not fit. Returns false for an image larger than a page.
     */
    public boolean addScaledBitmap(AtlasEntry entry, Bitmap bitmap, float factor) {
        if (failed || entry == null || bitmap == null) {
            return false;
        }
        // Rounded up, so 33 px at 1.5 gives 50 px.
        int width = (int) Math.ceil(bitmap.getWidth() * factor);
        int height = (int) Math.ceil(bitmap.getHeight() * factor);
        // With a 1024 px page, an image can be at most 1020 px wide, since the padding goes on
        // both sides.
        if (width + 2 * PADDING > maxWidth || height + 2 * PADDING > maxHeight) {
            Log.e("AtlasCacheCreator", "image too large for the atlas: " + entry.getId());
            return false;
        }
        // The row advances by its tallest image, padding included.
        if (cursorX + width + 2 * PADDING > maxWidth) {
            cursorY += rowHeight;
            cursorX = 0;
            rowHeight = 0;
        }
        // With no page open, openPage below resets the cursors, so their old values do not matter.
        if (page != null && cursorY + height + 2 * PADDING > maxHeight) {
            // A failed write has set failed, so later adds return false too.
            if (!writePage()) {
                return false;
            }
        }
        if (page == null) {
            openPage();
        }
        int left = cursorX + PADDING;
        int top = cursorY + PADDING;
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + width, top + height), paint);
        // The page index is the number of pages already written; the rectangle excludes the
        // padding.
        entry.place(pageSizes.size(), left, top, width, height);
        entries.add(entry);
        cursorX += width + 2 * PADDING;
        rowHeight = Math.max(rowHeight, height + 2 * PADDING);
        // Widest row so far; writePage keeps only this width.
        usedWidth = Math.max(usedWidth, cursorX);
        return true;
    }

    /**
     * Writes the last page and the index. Returns false when any write failed.
     */
    public boolean finish() {
        // Its result is not needed here; a failed write sets failed, which is checked next.
        if (!failed && page != null) {
            writePage();
        }
        if (failed) {
            return false;
        }
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            // Layout: magic, page count, width and height of each page, entry count, then the
            // entries. AtlasLoader must read it in this order.
            out.writeInt(AtlasLoader.MAGIC);
            out.writeInt(pageSizes.size());
            for (int[] size : pageSizes) {
                out.writeInt(size[0]);
                out.writeInt(size[1]);
            }
            out.writeInt(entries.size());
            for (AtlasEntry entry : entries) {
                entry.write(out);
            }
            return true;
        } catch (IOException e) {
            Log.e("AtlasCacheCreator", "error writing atlas " + file.getName() + ": " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void openPage() {
        // The null check lets a provider return no bitmap, and then a new page is made.
        page = bitmapProvider != null ? bitmapProvider.obtain(maxWidth, maxHeight) : null;
        if (page == null) {
            page = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        }
        // A pooled bitmap may hold older pixels.
        page.eraseColor(0);
        canvas = new Canvas(page);
        cursorX = 0;
        cursorY = 0;
        rowHeight = 0;
        usedWidth = 0;
    }

    /**
     * Saves the used part of the page as PNG and releases the page bitmap.
     */
    private boolean writePage() {
        int width = Math.max(1, usedWidth);
        // Bitmap.createBitmap rejects a width or height of 0, so an empty page is written as 1x1.
        int height = Math.max(1, cursorY + rowHeight);
        // A full page is compressed as it is; a smaller used area is copied out, and the copy is
        // freed below.
        Bitmap used = (width == page.getWidth() && height == page.getHeight()) ? page : Bitmap.createBitmap(page, 0, 0, width, height);
        OutputStream out = null;
        try {
            // Named by the index this page gets when it is added to pageSizes below.
            out = new BufferedOutputStream(new FileOutputStream(AtlasLoader.pageFile(file, pageSizes.size())));
            if (!used.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                failed = true;
            }
        } catch (IOException e) {
            Log.e("AtlasCacheCreator", "error writing atlas page: " + e.getMessage());
            failed = true;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // Buffered bytes are written on close, so a failed close means an incomplete
                    // page.
                    failed = true;
                }
            }
        }
        if (used != page) {
            used.recycle();
        }
        if (bitmapProvider != null) {
            // The provider may free the page at once, as BitmapCache does past its budget, so the
            // page is dropped right after.
            bitmapProvider.recycle(page);
        }
        page = null;
        canvas = null;
        // Recorded even after a failed write; finish then writes no index.
        pageSizes.add(new int[] { width, height });
        return !failed;
    }
}
