package polyline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.meldetec.library.extensions.map.MapRenderer;

/**
 * Draws the path chunks of a group into one square bitmap of the texture capacity and uploads it
 * as the group's texture. Each chunk draws inside its own rectangle, which is cleared first.
 */
public class Painter {
    private final Bitmap bitmap;
    private final Canvas canvas;
    private final Paint paint;
    private final Rect clip;
    private int fillColor;
    private boolean stroke;

    public Painter(int capacity) {
        // ARGB_8888 keeps the alpha that CLEAR writes, so rectangles without a path stay
        // transparent in the uploaded texture.
        bitmap = Bitmap.createBitmap(capacity, capacity, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        clip = new Rect(0, 0, capacity, capacity);
        stroke = false;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    public float getStrokeWidth() {
        return paint.getStrokeWidth();
    }

    /**
     * With stroke on, each line first gets a border: the fill colour made opaque, 2 px wider.
     */
    public void setStroke(boolean enabled) {
        stroke = enabled;
    }

    public void setClip(Rect rect) {
        clip.set(rect);
    }

    /**
     * Clears the clip rectangle and draws the path, which is centred on 0,0, moved to cx, cy.
     */
    public void drawPath(Path path, float cx, float cy) {
        // Save and restore keep this chunk's clip and translation out of the next drawPath call.
        canvas.save();
        canvas.clipRect(clip);
        // CLEAR only touches pixels inside the clip, so the other chunks' rectangles keep what was
        // drawn there.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.translate(cx, cy);
        if (stroke) {
            float width = paint.getStrokeWidth();
            // OR with Color.BLACK sets alpha to 0xFF and keeps RGB, e.g. 0x80FF0000 | 0xFF000000 =
            // 0xFFFF0000.
            paint.setColor(fillColor | Color.BLACK);
            paint.setStrokeWidth(width + 2f);
            canvas.drawPath(path, paint);
            // Puts the width back, so the fill line and getStrokeWidth still see the width that
            // was set.
            paint.setStrokeWidth(width);
        }
        paint.setColor(fillColor);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * Uploads the bitmap into the given texture, or a new one when it is 0, and returns the
     * texture id, which the group keeps.
     */
    public int zoomScale(int oldTexture, MapRenderer map) {
        return map.uploadTexture(bitmap, oldTexture);
    }
}
