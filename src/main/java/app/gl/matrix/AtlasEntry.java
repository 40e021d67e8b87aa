package app.gl.matrix;

import android.graphics.Rect;
import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One image of an icon atlas: where it lies on its atlas page (in pixels), its anchor given as
 * fractions of its size (0.5, 1.0 is the bottom centre), whether it turns with its item, and the
 * scale its pixels were stored at, so that its size in dp is pixels / scale.
 */
public class AtlasEntry {
    /**
     * Never null: the constructor stores a null id as "", so writeUTF and the loader's map keys
     * always get a string.
     */
    private final String id;
    private final float offsetX, offsetY;
    private final int rotate;
    private final float scale;

    private int page;
    private final Rect rect;
    private float pageWidth, pageHeight;
    private int texture;

    public AtlasEntry(String id, float offX, float offY, int rotate, float scale) {
        this.id = id != null ? id : "";
        this.offsetX = offX;
        this.offsetY = offY;
        this.rotate = rotate;
        this.scale = scale;
        // -1 marks an entry not yet placed. AtlasLoader.start skips entries whose page is out of
        // range, so their texture stays 0.
        this.page = -1;
        this.rect = new Rect();
        this.texture = 0;
    }

    public String getId() {
        return id;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    /**
     * A non-zero rotate value lets the image turn with the rotation of its item; otherwise it is
     * drawn upright.
     */
    public boolean isRotating() {
        return rotate != 0;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Width in dp; the stored pixels are divided by the scale they were stored at.
     */
    public float getWidth() {
        // A scale of zero or below counts as 1, so this never divides by zero. For example, 96 px
        // stored at scale 2 is 48 dp.
        return rect.width() / (scale > 0 ? scale : 1f);
    }

    public float getHeight() {
        return rect.height() / (scale > 0 ? scale : 1f);
    }

    /**
     * GL texture of the atlas page holding this image, 0 until the page is uploaded.
     */
    public int getTexture() {
        return texture;
    }

    /**
     * Writes the place of the image on its page as the atlas offset and size uniforms, in texture
     * units. For example, a 64 px image at x 128 on a 512 px page gives 0.25 and 0.125.
     */
    public void setUniforms(int offsetLocation, int sizeLocation) {
        // Before setTexture the page size is 0. The guard then divides by 1, which leaves the
        // values in pixels.
        float pw = pageWidth > 0 ? pageWidth : 1f;
        float ph = pageHeight > 0 ? pageHeight : 1f;
        GLES20.glUniform2f(offsetLocation, rect.left / pw, rect.top / ph);
        GLES20.glUniform2f(sizeLocation, rect.width() / pw, rect.height() / ph);
    }

    /**
     * Moves the edges of the image inwards by the given pixels (negative values move them
     * outwards); trim(0, 1, 0, -1) shifts it one pixel down.
     */
    public void trim(int left, int top, int right, int bottom) {
        // Only the rect changes, so write stores the trimmed place and size.
        rect.left += left;
        rect.top += top;
        rect.right -= right;
        rect.bottom -= bottom;
    }

    int getPage() {
        return page;
    }

    void place(int page, int left, int top, int width, int height) {
        this.page = page;
        rect.set(left, top, left + width, top + height);
    }

    /**
     * Called by AtlasLoader.start after the page is uploaded. The page size turns pixel rects into
     * texture units in setUniforms.
     */
    void setTexture(int texture, float pageWidth, float pageHeight) {
        this.texture = texture;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    /**
     * The order and types here must match read field for field. Only width and height are stored;
     * place rebuilds right and bottom from them.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeUTF(id);
        out.writeFloat(offsetX);
        out.writeFloat(offsetY);
        out.writeInt(rotate);
        out.writeFloat(scale);
        out.writeInt(page);
        out.writeInt(rect.left);
        out.writeInt(rect.top);
        out.writeInt(rect.width());
        out.writeInt(rect.height());
    }

    static AtlasEntry read(DataInputStream in) throws IOException {
        // Java evaluates arguments left to right, so these reads follow the order write used.
        AtlasEntry entry = new AtlasEntry(in.readUTF(), in.readFloat(), in.readFloat(), in.readInt(), in.readFloat());
        int page = in.readInt();
        int left = in.readInt();
        int top = in.readInt();
        int width = in.readInt();
        int height = in.readInt();
        entry.place(page, left, top, width, height);
        return entry;
    }
}
