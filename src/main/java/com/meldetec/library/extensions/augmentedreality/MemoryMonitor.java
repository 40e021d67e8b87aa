package com.meldetec.library.extensions.augmentedreality;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.gl.matrix.AtlasEntry;
import app.gl.matrix.AtlasLoader;
import app.gl.matrix.GlMatrixUtils;
import app.params.BitmapPool;

/**
 * Draws the AR items on screen and keeps the GL textures of their distance labels. Each item
 * stands at its place (east, height, -north from the camera, in Mercator units): a ground mark,
 * its card lifted by scaleLimit card heights on a pole (panorama mode only), and its distance
 * label under the card. Cards are sized by the item's scale, labels keep their pixel size.
 * Drawing runs on the GL thread; the rest only sets values.
 */
class MemoryMonitor {
    /** Unit quad in the renderer's corner order: top right, top left, bottom right, bottom left. */
    private static final FloatBuffer QUAD = GlMatrixUtils.createFloatBuffer(new float[] {
            0.5f, 0.5f, 0f, -0.5f, 0.5f, 0f, 0.5f, -0.5f, 0f, -0.5f, -0.5f, 0f });

    private final float density;
    private float fontSize;
    private Typeface typeface;
    private BitmapPool bitmapPool;
    private float cardWidth, cardHeight;
    private float labelWidth;
    private float poleFactor;
    private AtlasEntry labelBase, labelBaseSelected, groundMark, groundMarkSelected;

    private int quadBuffer;
    private boolean trimPending;
    private final HashMap<ARItem, Integer> labelTextures;
    private final HashMap<ARItem, int[]> labelSizes;
    private final HashMap<ARItem, RectF> hitRects;
    private final Paint textPaint;

    private final float[] model = new float[16];
    private final float[] matrix = new float[16];
    private final float[] point = new float[4];

    MemoryMonitor(float density) {
        this.density = density;
        this.fontSize = 14f * density;
        this.typeface = Typeface.DEFAULT;
        this.cardWidth = 40f;
        this.cardHeight = 40f;
        this.labelWidth = 40f;
        this.poleFactor = 1f;
        this.labelTextures = new HashMap<>();
        this.labelSizes = new HashMap<>();
        this.hitRects = new HashMap<>();
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setColor(Color.WHITE);
        // drawQuad overwrites only entries 0, 1, 4, 5, 12 and 13; the rest stay as this identity.
        GlMatrixUtils.loadIdentity(model);
    }

    /**
     * An item left the candidates: its label texture is deleted, and its label is built again
     * when it comes back.
     */
    void b(ARItem item, ARRenderer renderer) {
        Integer texture = labelTextures.remove(item);
        if (texture != null) {
            renderer.deleteTexture(texture);
        }
        labelSizes.remove(item);
        hitRects.remove(item);
        // frameCount goes back to 0 wherever a label is dropped or must be drawn again, and grows
        // by one per build.
        item.frameCount = 0;
    }

    /** Font size of the labels, in pixels. */
    float c() {
        return fontSize;
    }

    Typeface d() {
        return typeface;
    }

    /**
     * Whether the point, in normalised device coordinates, falls on the card or label the item
     * was last drawn with.
     */
    boolean e(ARItem item, float glX, float glY, ARRenderer renderer) {
        RectF rect = hitRects.get(item);
        // The rect is the square around each drawn quad's half diagonal, so it also covers the
        // corners of a turned card.
        return rect != null && rect.contains(glX, glY);
    }

    /**
     * The atlas was (re)loaded; the label backgrounds and ground marks are taken from it.
     */
    void g(AtlasLoader atlas) {
        labelBase = atlas.getEntry("ra_base_textos");
        labelBaseSelected = atlas.getEntry("ra_base_textos_selec");
        groundMark = atlas.getEntry("ra_final");
        groundMarkSelected = atlas.getEntry("ra_final_selec");
    }

    /**
     * A new GL context has dropped every texture and buffer: labels are built again.
     */
    void h() {
        // No texture is deleted here because the old context took them with it. Items are read
        // before the maps are cleared.
        for (ARItem item : labelTextures.keySet()) {
            item.frameCount = 0;
        }
        labelTextures.clear();
        labelSizes.clear();
        // 0 makes j create the vertex buffer again at the next frame.
        quadBuffer = 0;
    }

    /**
     * The view is pausing: the labels of items off screen are freed at the next frame.
     */
    void i() {
        // This only sets a flag; the textures are deleted on the GL thread in j.
        trimPending = true;
    }

    /**
     * Draws the on-screen items, far ones first as the renderer keeps them.
     */
    void j(ArrayList onScreen, ARRenderer renderer) {
        float[] ortho = renderer.getMatrix(1);
        float[] mvp = renderer.getMatrix(0);
        float[] projection = renderer.getMatrix(2);
        // The pixel ortho matrix holds 2 / width and 2 / height.
        float viewWidth = 2f / ortho[0];
        // For example, a 1080 px wide view has ortho[0] = 2/1080, giving 1080.
        float viewHeight = 2f / ortho[5];
        if (trimPending) {
            trim(onScreen, renderer);
        }
        // Hit rects are rebuilt every frame, only for the items drawn in it.
        hitRects.clear();
        // The buffer is created on the GL thread at the first frame, and again after h.
        if (quadBuffer == 0) {
            int[] ids = new int[1];
            GLES20.glGenBuffers(1, ids, 0);
            quadBuffer = ids[0];
            GLES20.glBindBuffer(34962, quadBuffer);
            GLES20.glBufferData(34962, QUAD.capacity() * 4, QUAD, 35044);
        }
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glBindBuffer(34962, quadBuffer);
        GLES20.glVertexAttribPointer(0, 3, 5126, false, 12, 0);
        GLES20.glEnable(3042);
        for (Object o : onScreen) {
            ARItem item = (ARItem) o;
            float x = item.screenPoint.x;
            float y = item.heightOffset;
            float z = -item.screenPoint.y;
            // Items behind the camera are not drawn and get no hit rect.
            if (!project(mvp, x, y, z, viewWidth, viewHeight)) continue;
            float ax = point[0], ay = point[1], depth = point[3];
            // Screen up at the item, from a point above it, so cards follow the view's roll.
            float upX = 0f, upY = 1f;
            // The minimum height still gives a direction at scale 0. Without a usable point above,
            // up stays straight up.
            if (project(mvp, x, y + Math.max(item.scale, 1e-3f), z, viewWidth, viewHeight)) {
                float len = (float) Math.hypot(point[0] - ax, point[1] - ay);
                if (len > 1e-3f) {
                    upX = (point[0] - ax) / len;
                    upY = (point[1] - ay) / len;
                }
            }
            boolean selected = item.isVisible();
            AtlasEntry mark = selected && groundMarkSelected != null ? groundMarkSelected : groundMark;
            if (item.totem && poleFactor > 0 && mark != null) {
                // Mark sizes are dp times density. The centre is raised half the mark's height on
                // screen y, so its lower edge sits on the anchor.
                drawEntry(renderer, mark, ax, ay + mark.getHeight() * density * 0.5f, mark.getWidth() * density, mark.getHeight() * density, upX, upY, ortho, null);
            }
            // The item's scale is its card width in world units.
            float width = item.scale * projection[0] * viewWidth * 0.5f / depth;
            // For example, scale 10, projection[0] 1.5, a 1080 px view and depth 50 give 162 px. A
            // card width of 0 gives a square card.
            float height = cardWidth > 0 ? width * cardHeight / cardWidth : width;
            // For example, poleFactor 1, scaleLimit 2 and height 100 give lift 250, with the
            // card's lower edge 200 px up. With poleFactor 0 it sits on the anchor.
            float lift = poleFactor * item.scaleLimit * height + height * 0.5f;
            float cx = ax + upX * lift, cy = ay + upY * lift;
            RectF hit = new RectF();
            AtlasEntry image = selected && item.imageBack != null ? item.imageBack : item.imageFront;
            if (item.card && image != null) {
                drawEntry(renderer, image, cx, cy, width, height, upX, upY, ortho, hit);
            }
            if (item.text && item.label != null) {
                // null when the upload failed. The label is skipped this frame and built again on
                // the next.
                int[] size = updateLabel(item, renderer);
                if (size != null) {
                    // The label centre sits half a card plus half a label below the card centre,
                    // along up.
                    float lx = cx - upX * (height + size[1]) * 0.5f;
                    float ly = cy - upY * (height + size[1]) * 0.5f;
                    AtlasEntry base = selected && labelBaseSelected != null ? labelBaseSelected : labelBase;
                    if (base != null) {
                        drawEntry(renderer, base, lx, ly, size[0], size[1], upX, upY, ortho, hit);
                    }
                    // Atlas entries use program 1; the label texture needs program 0 before it is
                    // bound.
                    renderer.useProgram(0);
                    renderer.bindTexture(labelTextures.get(item));
                    drawQuad(renderer, lx, ly, size[0], size[1], upX, upY, ortho, hit);
                }
            }
            // An item with nothing drawn gets no rect and cannot be tapped.
            if (!hit.isEmpty()) {
                // Pixels to normalised device coordinates.
                hitRects.put(item, new RectF(hit.left * 2f / viewWidth - 1f, hit.top * 2f / viewHeight - 1f,
                        hit.right * 2f / viewWidth - 1f, hit.bottom * 2f / viewHeight - 1f));
            }
        }
        GLES20.glDisable(3042);
    }

    /**
     * Items get their first look at this factor: 1 in panorama mode raises cards on poles, 0 in
     * camera mode sets them on their place.
     */
    void l(float factor) {
        poleFactor = factor;
    }

    void m(BitmapPool pool) {
        bitmapPool = pool;
    }

    void n(float size) {
        if (fontSize != size) {
            fontSize = size;
            rebuildLabels();
        }
    }

    /** Card size in dp, from the front image of the first item. */
    void o(float width, float height) {
        cardWidth = width;
        cardHeight = height;
    }

    void p(Typeface face) {
        if (face != null && face != typeface) {
            typeface = face;
            rebuildLabels();
        }
    }

    /** Label width in dp. */
    void s(float width) {
        labelWidth = width;
    }

    private void rebuildLabels() {
        // Textures are kept; updateLabel passes the existing id to bindBitmapTexture when it draws
        // a label again.
        for (ARItem item : labelTextures.keySet()) {
            item.frameCount = 0;
        }
    }

    /**
     * Deletes the label textures of items that are not on screen.
     */
    private void trim(ArrayList onScreen, ARRenderer renderer) {
        Iterator<Map.Entry<ARItem, Integer>> iterator = labelTextures.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ARItem, Integer> entry = iterator.next();
            if (!onScreen.contains(entry.getKey())) {
                renderer.deleteTexture(entry.getValue());
                labelSizes.remove(entry.getKey());
                entry.getKey().frameCount = 0;
                iterator.remove();
            }
        }
        // The flag is cleared, so only one frame trims after each i.
        trimPending = false;
    }

    /**
     * Renders the item's distance text into its label texture when the label changed, and
     * returns the label size in pixels.
     */
    private int[] updateLabel(ARItem item, ARRenderer renderer) {
        Integer texture = labelTextures.get(item);
        if (item.updateLabel() || texture == null) {
            textPaint.setTypeface(typeface);
            textPaint.setTextSize(fontSize);
            // The width is at least labelWidth dp, otherwise the text plus one font size of
            // margin. For example, at density 3 with 100 px of text: max(120, 142) = 142.
            int width = (int) Math.ceil(Math.max(labelWidth * density, textPaint.measureText(item.label) + fontSize));
            int height = (int) Math.ceil(fontSize * 1.5f);
            Bitmap bitmap = bitmapPool != null ? bitmapPool.obtain(width, height) : null;
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(bitmap);
            // A pooled bitmap may still hold an older label.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // The ascent is negative, so this baseline centres the text vertically.
            canvas.drawText(item.label, width * 0.5f, (height - metrics.ascent - metrics.descent) * 0.5f, textPaint);
            int id = renderer.bindBitmapTexture(bitmap, texture != null ? texture : 0);
            if (bitmapPool != null) {
                // The bitmap goes back to the pool only after the upload.
                bitmapPool.recycle(bitmap);
            }
            if (id == 0) {
                // Nothing is stored on failure, so an item without a texture tries again on the
                // next frame.
                return null;
            }
            labelTextures.put(item, id);
            labelSizes.put(item, new int[] { width, height });
            item.frameCount++;
        }
        return labelSizes.get(item);
    }

    /**
     * Projects a world point with the view-projection matrix into point: pixel x, pixel y, and
     * the clip w as depth. Points behind the near plane give false.
     */
    private boolean project(float[] mvp, float x, float y, float z, float viewWidth, float viewHeight) {
        float cx = mvp[0] * x + mvp[4] * y + mvp[8] * z + mvp[12];
        float cy = mvp[1] * x + mvp[5] * y + mvp[9] * z + mvp[13];
        float cw = mvp[3] * x + mvp[7] * y + mvp[11] * z + mvp[15];
        // Points behind or very near the camera are dropped. This also avoids dividing by a clip w
        // near 0.
        if (cw < 0.1f) {
            return false;
        }
        point[0] = (cx / cw + 1f) * 0.5f * viewWidth;
        point[1] = (cy / cw + 1f) * 0.5f * viewHeight;
        point[3] = cw;
        return true;
    }

    private void drawEntry(ARRenderer renderer, AtlasEntry entry, float cx, float cy, float width, float height,
                           float upX, float upY, float[] ortho, RectF hit) {
        renderer.useProgram(1);
        // An entry the renderer cannot bind is neither drawn nor added to hit.
        if (renderer.bindAtlas(entry)) {
            drawQuad(renderer, cx, cy, width, height, upX, upY, ortho, hit);
        }
    }

    /**
     * Draws the bound texture on a quad centred on cx, cy in pixels, with its up side along
     * (upX, upY), and grows hit by its bounds.
     */
    private void drawQuad(ARRenderer renderer, float cx, float cy, float width, float height,
                          float upX, float upY, float[] ortho, RectF hit) {
        // Columns: right * width, up * height, z, and the centre.
        model[0] = upY * width;
        model[1] = -upX * width;
        model[4] = upX * height;
        model[5] = upY * height;
        model[12] = cx;
        model[13] = cy;
        GlMatrixUtils.multiplyMatrices(ortho, model, matrix);
        renderer.uploadMatrix(matrix);
        GLES20.glDrawElements(4, 6, 5123, 0);
        if (hit != null) {
            // The square around the half diagonal covers the quad at any turn.
            float r = (float) Math.hypot(width, height) * 0.5f;
            RectF bounds = new RectF(cx - r, cy - r, cx + r, cy + r);
            // The first quad sets hit; later quads widen it.
            if (hit.isEmpty()) {
                hit.set(bounds);
            } else {
                hit.union(bounds);
            }
        }
    }
}
