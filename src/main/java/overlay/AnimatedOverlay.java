/*
 * Contract for overlays anchored at a Mercator center that can be measured or moved at a screen
 * point, animated into place, and detached.
 */
package overlay;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewGroup;

import app.geo.MercatorPoint;

public interface AnimatedOverlay {
  void detach(ViewGroup parent);
  void setAnimated(boolean enabled);

  MercatorPoint getGeoCenter();

  RectF getRectAt(PointF center);
  void moveTo(PointF center);

  void animateTo(ViewGroup parent, int duration, final Runnable afterAction);
}
