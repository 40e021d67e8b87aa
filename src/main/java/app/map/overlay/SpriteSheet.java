/*
 * Packs animation frames, given as drawable resource ids, into one texture atlas and tracks the
 * cell of the current frame. buildAtlas measures the first drawable, lays cells out in rows that
 * fit maxTextureSize, and draws every frame into a cleared bitmap whose sides are powers of two.
 * It then uploads that bitmap through the renderer. advanceFrame turns the frame index into a
 * normalized texture offset from that layout, and setUniforms sends the offset and the frame's
 * scale to two shader uniforms. Until buildAtlas has run, the layout fields are zero.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;

import app.geo.MercatorConstants;
import app.params.BitmapPool;
import app.params.ViewUtils;

import com.meldetec.library.extensions.map.MapRenderer;

public abstract class SpriteSheet {
    /**
     * Row pitch in pixels: the frame height alone for a single row, or plus 2 when there are
     * several rows.
     */
    private float cellHeight;
    /**
     * Frame width plus a 2-pixel gap, used as the column pitch.
     */
    private float cellWidth;
    private int columnsPerRow;
    private Context context;
    private int currentIndex;
    private int[] drawableIds;
    /**
     * Counts advanceFrame calls modulo 3.
     */
    private int frameTick;
    private float heightDp;
    private int rowCount;
    private float textureHeight;
    private float textureWidth;
    /**
     * uScale and vScale are the fraction of the texture that one frame covers.
     */
    private float uScale;
    private float vScale;
    private float widthDp;

    /**
     * Square centered on the origin with a side equal to the frame's diagonal, so it covers the
     * frame at any rotation.
     */
    protected RectF bounds;

    protected int frameCount;

    /**
     * 0 means no texture. hasTexture and markers depend on that.
     */
    protected int textureId;
    
    /**
     * Normalized top-left corner of the current frame's cell.
     */
    private float offsetU, offsetV;

    protected SpriteSheet(Context context, int[] drawableIds) {
        this.context = context;
        this.drawableIds = drawableIds;
        this.currentIndex = 0;
        // With no ids, frameCount is 0 and buildAtlas does nothing.
        this.frameCount = drawableIds != null ? drawableIds.length : 0;
        this.offsetV = 0.0F;
        this.offsetU = 0.0F;
        this.frameTick = 0;
    }

    public void setUniforms(int offsetLocation, int scaleLocation) {
        GLES20.glUniform2f(offsetLocation, offsetU, offsetV);
        GLES20.glUniform2f(scaleLocation, uScale, vScale);
    }

    public void releaseTexture() {
        // Only forgets the id, which makes hasTexture false. No GL call is made here.
        this.textureId = 0;
    }

    public void buildAtlas(BitmapPool pool, int maxTextureSize, MapRenderer renderer) {
        int pixelW, pixelH;
        int px, py, col;
        if (this.frameCount > 0 && this.context != null) {
            // The first drawable's size sets the cell size, and every later frame is drawn at that
            // size.
            Drawable drawable = ViewUtils.getDrawableCompat(this.context, this.drawableIds[0]);
            if (drawable != null) {
                pixelW = drawable.getIntrinsicWidth();
                pixelH = drawable.getIntrinsicHeight();
                float density = this.context.getResources().getDisplayMetrics().density;
                this.widthDp = (float) pixelW / density;
                this.heightDp = (float) pixelH / density;
                this.cellWidth = (float) (pixelW + 2);
                // For example, a maxTextureSize of 2048 and a 62-pixel frame give cellWidth 64 and
                // 32 columns.
                this.columnsPerRow = (int) Math.floor((double) ((float) maxTextureSize / this.cellWidth));
                // For example, 10 frames with 32 columns fit one row of 10. 40 frames need
                // ceil(40/32) = 2 rows. Exactly 32 frames also go to the second branch, giving 1
                // row with the padded height.
                if (this.frameCount < this.columnsPerRow) {
                    this.columnsPerRow = this.frameCount;
                    this.rowCount = 1;
                    this.cellHeight = (float) pixelH;
                } else {
                    this.rowCount = (int) Math.ceil((double) ((float) this.frameCount / this.columnsPerRow));
                    this.cellHeight = (float) (pixelH + 2);
                }
                float halfDiagonal = (float) Math.sqrt((pixelW * pixelW) + (pixelH * pixelH)) * 0.5f;
                this.bounds = new RectF(-halfDiagonal, -halfDiagonal, halfDiagonal, halfDiagonal);
                // texture sides are rounded up to the next power of two
                this.textureWidth = (float) (1 << ((int) Math.ceil(MercatorConstants.invLn2 * Math.log((float) this.columnsPerRow * this.cellWidth))));
                this.textureHeight = (float) (1 << ((int) Math.ceil(MercatorConstants.invLn2 * Math.log((float) this.rowCount * this.cellHeight))));
                // A pooled bitmap can still hold old pixels, which the CLEAR fill below wipes to
                // transparent.
                final Bitmap obtain = pool != null ? pool.obtain((int) this.textureWidth, (int) this.textureHeight) : Bitmap.createBitmap((int) this.textureWidth, (int) this.textureHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(obtain);
                Paint paint = new Paint();
                paint.setColor(0);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawRect(0.0f, 0.0f, this.textureWidth, this.textureHeight, paint);
                px = 0;
                py = 0;
                col = 0;
                for (int i : this.drawableIds) {
                    Drawable drawable2 = ViewUtils.getDrawableCompat(this.context, i);
                    if (drawable2 != null) {
                        // Each frame is drawn at the top-left of its cell, leaving the gap to its
                        // right and below it.
                        drawable2.setBounds(px, py, px + pixelW, py + pixelH);
                        drawable2.draw(canvas);
                    }
                    px = (int) (((float) px) + this.cellWidth);
                    col += 1;
                    // Wraps to the start of the next row after columnsPerRow cells.
                    if (col >= this.columnsPerRow) {
                        px = 0;
                        col = 0;
                        py = (int) (((float) py) + this.cellHeight);
                    }
                }
                // The scales use the frame size, not the cell size, so sampling stops short of the
                // gap.
                this.uScale = (float) pixelW / this.textureWidth;
                this.vScale = (float) pixelH / this.textureHeight;
                // Uploaded before the bitmap goes back to the pool, so the pool gets it only after
                // its pixels have been used.
                this.textureId = renderer.uploadTexture(obtain);
                if (pool != null) {
                    pool.recycle(obtain);
                }
            }
        }
    }

    public float getHeightDp() {
        return this.heightDp;
    }

    public float getWidthDp() {
        return this.widthDp;
    }

    public int getTextureId() {
        return this.textureId;
    }

    public boolean hasTexture() {
        return this.textureId != 0;
    }

    public void advanceFrame() {
        if (this.frameCount > 1) {
            // the frame only changes every third call
            this.frameTick = (this.frameTick + 1) % 3;
            if (this.frameTick == 0) {
                // For example, with frameCount 4, the index goes 3 to 0.
                this.currentIndex = (this.currentIndex + 1) % this.frameCount;
                int newIndex = this.currentIndex;
                int row;
                float newU;
                // In a single row offsetV stays 0. Otherwise, with 32 columns, index 35 is row 1,
                // column 3, giving newU = 3 × 64 = 192 and offsetV = cellHeight / textureHeight.
                if (this.rowCount == 1) {
                    newU = (float)(this.currentIndex) * this.cellWidth;
                } else {
                    row = newIndex / this.columnsPerRow;
                    this.offsetV = ((float)(row) * this.cellHeight) / this.textureHeight;
                    newU = (float)(newIndex - (row * this.columnsPerRow)) * this.cellWidth;
                }
                this.offsetU = newU / this.textureWidth;
            }
        }
    }
}
