/*
 * Line joining two overlay items, drawn as a texture stretched between their screen positions. The
 * line registers with both items, so each item's setGeoCenter calls onItemMoved. That copies the
 * new center into startPoint or endPoint and recomputes distance and angle. renderBitmap uploads
 * the stroke texture, and isInView, reached through drawIfVisible, turns the centers into screen
 * center, length and offset.
 */
package overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.ArrayList;
import java.util.Iterator;

import app.geo.GeoPoint;
import app.geo.MercatorConstants;
import app.params.BitmapPool;
import com.meldetec.library.extensions.map.MapRenderer;

public class MapLine {

  private GeoPoint endPoint;
  private GeoPoint startPoint;

  private int bitmapId;
  private int color;
  private int shadowColor;
  private float strokeWidth;

  /**
   * Distance between the endpoints; reset to -1 when an endpoint is missing and geometry had been
   * set before.
   */
  private float scale;
  private float angle;
  private float baseOffset;

  private float length;
  private float offset;
  private float centerX;
  private float centerY;

  /**
   * Set by updateGeometry and cleared by isInView, so screen values are recomputed only after a
   * move or while the renderer animates.
   */
  private boolean needsUpdate;
  private boolean visible;
  private boolean disabled;

  private ArrayList listeners;
  private MapOverlayItem toItem;
  private MapOverlayItem fromItem;

  public MapLine(int color, int shadowColor, float strokeWidth) {
    needsUpdate = false;
    listeners = new ArrayList();
    endPoint = new GeoPoint(0, 0);
    startPoint = new GeoPoint(0, 0);
    this.color = color;
    this.shadowColor = shadowColor;
    this.strokeWidth = strokeWidth;
    bitmapId = 0;
    fromItem = null;
    toItem = null;
    disabled = false;
    visible = false;
  }

  private void attachTo(MapOverlayItem item) {

    if (item != null) {
      item.addListener(this);
    }
  }

  private void detachFrom(MapOverlayItem item) {

    if (item != null)  {
      item.removeListener(this);
    }
  }

  private void updateGeometry() {

    // Defaults mean no geometry. The scale field starts at 0, which is above -1, so even a first
    // call with a missing item writes -1 and flags an update.
    float scale = -1;
    float angle = 0;

    boolean update = this.scale > -1;

    if (fromItem != null && toItem != null) {

      scale = (float) startPoint.distanceTo(endPoint);
      // For centers at the same x with toItem at larger y, atan2 returns pi/2 before halfPi is
      // subtracted; at the same y with toItem at larger x, it returns pi.
      angle = (float) (Math.atan2(toItem.getGeoCenter2().y - fromItem.getGeoCenter2().y,
          fromItem.getGeoCenter2().x - toItem.getGeoCenter2().x)
          - MercatorConstants.halfPi);
      update = true;
    }

    if (update) {

      this.scale = scale;
      this.angle = angle;

      needsUpdate = true;

      // Position listeners are not supported; a registered one fails here
      Iterator iterator = listeners.iterator();
      if (iterator.hasNext()) {
        throw null;
      }
    }
  }

  public void setToItem(MapOverlayItem item) {

    // Assigning the current item is a no-op, which keeps the line from registering twice with one
    // item; the old item is detached before the field changes.
    if (toItem != item) {

      detachFrom(toItem);
      toItem = item;
      attachTo(toItem);

      onItemMoved(toItem);
    }
  }

  public void setFromItem(MapOverlayItem item) {

    if (fromItem != item) {

      detachFrom(fromItem);
      fromItem = item;
      attachTo(fromItem);

      onItemMoved(fromItem);
    }
  }

  public void drawIfVisible(MapRenderer renderer) {

    if (isInView(renderer)) {
      renderer.drawLine(this);
    }
  }

  public void renderBitmap(BitmapPool pool, MapRenderer renderer) {

    float resolution = renderer.getContentScale();
    float lw = strokeWidth * 2;
    // The ceiling is used as a shift, so side is a power of two. If it is 5, side is 32, and at
    // resolution 2 baseOffset is 16 and hs is 8, so the line spans the full width at mid-height.
    int side = (int) Math.ceil(Math.log((lw + 2) * resolution) * MercatorConstants.invLn2);
    side = 1 << side;
    baseOffset = (float)side/resolution;

    Paint paint = new Paint();
    Bitmap bitmap;
    Canvas canvas;
    float hs = baseOffset*0.5f;

    if (pool != null) {
      bitmap = pool.obtain(side,side);
    }
    else bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);

    canvas = new Canvas(bitmap);

    // Only pooled bitmaps are cleared with CLEAR, since they can hold old pixels; the xfermode is
    // reset before the stroke is drawn.
    if (pool != null) {
      paint.setColor(0);
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
      canvas.drawRect(0, 0, side, side, paint);
    }

    paint.setColor(color);
    paint.setStrokeWidth(strokeWidth);
    paint.setStyle(Paint.Style.STROKE);
    paint.setAntiAlias(true);
    paint.setXfermode(null);
    paint.setShadowLayer(1.5f, 0, 2f, shadowColor);
    canvas.scale(resolution, resolution);
    canvas.drawLine(0, hs, hs * 2, hs, paint);

    bitmapId = renderer.uploadTexture(bitmap);

    if(pool != null) pool.recycle(bitmap);
  }

  public float getScale() { return scale; }

  public float getCenterX() { return centerX; }

  public float getCenterY() { return centerY; }

  public float getOffset() { return offset; }

  public float getLength() { return length; }

  public float getAngle() { return angle; }

  public int getBitmapId() { return bitmapId; }

  public boolean isInView(MapRenderer renderer) {

    if (fromItem == null || toItem == null || disabled)  {

      visible = false;
      return false;
    }

    // At content scale 2, segments shorter than 1 unit are skipped, both by scale here and by
    // screen length below.
    float minLength = 2/renderer.getContentScale();

    if (scale/renderer.getResolution() < minLength) {

      visible = false;
      return false;
    }

    // Otherwise the cached visible flag and the screen values from the last recompute are returned
    // unchanged.
    if (needsUpdate || renderer.isAnimating()) {

      visible = false;

      PointF p1 = renderer.toScreenPoint(fromItem.getGeoCenter2());
      PointF p2 = renderer.toScreenPoint(toItem.getGeoCenter2());

      if (renderer.isSegmentVisible(p1, p2, strokeWidth * 2)) {

        float dx = p2.x - p1.x;
        float dy = p2.y - p1.y;

        float len = (float)Math.sqrt(dx * dx + dy * dy);

        if (len >= minLength) {

          visible = true;
          centerX = (p1.x + p2.x) * 0.5f;
          centerY = (p1.y + p2.y) * 0.5f;
          length = len;
          offset = baseOffset;
        }
      }
      needsUpdate = false;
    }

    return visible;
  }

  public boolean hasBitmap() { return bitmapId != 0; }

  public void clearBitmap() { bitmapId = 0; }

  public void setDisabled(boolean value) { disabled = value; }

  /**
   * A null item skips the point copy but still recomputes geometry; an item that is neither
   * endpoint returns with no change.
   */
  public void onItemMoved(MapOverlayItem item) {

    if (item != null) {

      GeoPoint pt = null;

      if (item == fromItem) pt = startPoint;

      else if (item == toItem) pt = endPoint;

      if (pt == null) return;
      pt.setFromMercator(item.getGeoCenter2());
    }

    updateGeometry();
  }
}
