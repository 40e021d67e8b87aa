/*
 * Overlay item with a Mercator center, a rotation with cached cosine and sine, a scale range and
 * visibility flags. Changing the center calls onItemMoved on each registered MapLine so lines
 * follow, and sets dirty. Listener lists come from a static pool shared by all items.
 */
package overlay;

import app.geo.MercatorPoint;
import map.view.MapTransformState;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class MapOverlayItem {

  protected MercatorPoint geoCenter;

  protected float cosRotation;
  protected float sinRotation;
  protected float rotation;

  protected double minScale;
  protected double maxScale;

  protected boolean hidden;
  protected boolean enabled;

  protected boolean visible;
  protected boolean wasVisible;
  protected boolean notifiable;
  /**
   * Set by center changes, by setHidden, and by setEnabled, which copies wasVisible and so can
   * also clear it; nothing here resets it.
   */
  protected boolean dirty;

  private ArrayList listeners;

  private static ArrayDeque pool = new ArrayDeque();

  private static ArrayList obtainList() {

    if (pool.size() > 0) return (ArrayList) pool.pop();
    return new ArrayList();
  }

  private static void recycleList(ArrayList list) {
    list.clear();
    pool.push(list);
  }

  protected ItemChangeListener listener;


  private Object userData;

  public boolean isVisible() { return visible; }

  public boolean isHidden() { return hidden; }

  public boolean isRotated() { return rotation != 0; }

  public boolean isEnabled() { return enabled; }

  public void setHidden(boolean hidden) {
    if (this.hidden != hidden) {
      this.hidden = hidden;
      dirty = true;
    }
  }

  public void setEnabled(boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      dirty = wasVisible;
    }
  }

  public MercatorPoint getGeoCenter2() { return geoCenter; }

  public float getCosRotation() { return cosRotation; }

  public float getSinRotation() { return sinRotation; }

  public float getRotation() { return rotation; }

  public double getMinScale() { return minScale; }

  public double getMaxScale() { return maxScale; }

  public void setUserData(Object userData) { this.userData = userData; }

  public Object getUserData() { return userData; }

  public void setListener(ItemChangeListener listener) {
    this.listener = listener;
  }

  /**
   * Returns whether the angle changed. Math.cos and Math.sin take it in radians, and an angle of
   * exactly 0 skips them with cos 1 and sin 0.
   */
  protected boolean updateRotation(float rotation) {

    if (this.rotation != rotation) {

      this.rotation = rotation;

      if (isRotated()) {
        cosRotation = (float) Math.cos(this.rotation);
        sinRotation = (float) Math.sin(this.rotation);

      } else {
        cosRotation = 1;
        sinRotation = 0;
      }
      return true;
    }
    return false;
  }

  public void setRotation(float rotation) {

    updateRotation(rotation);
  }

  public void setGeoCenter(MercatorPoint geoCenter) {

    // The point is stored by reference, and lines then read it back through getGeoCenter2.
    this.geoCenter = geoCenter;

    if (listeners != null) {

      for (MapLine listener : (ArrayList<MapLine>) listeners) {
        listener.onItemMoved(this);
      }
    }

    dirty = true;
  }


  public void addListener(MapLine line) {

    // Duplicates are not checked, so adding the same line twice registers it twice.
    if (listeners == null) listeners = obtainList();
    listeners.add(line);
  }

  public void removeListener(MapLine line) {

    // Expects a list from an earlier addListener; an emptied list is recycled and the field
    // nulled, so the next add takes a pooled one.
    if (listeners.remove(line)) {

      if (listeners.size() == 0) {
        recycleList(listeners);
        listeners = null;
      }
    }
  }

  public MapOverlayItem() { this(new MercatorPoint(0, 0), 0, 28); }

  public MapOverlayItem(float minScale, float maxScale) { this(new MercatorPoint(0, 0), minScale, maxScale); }

  public MapOverlayItem(MercatorPoint geoCenter, float minScale, float maxScale) {

    this.geoCenter = geoCenter;
    this.userData = null;
    // Since -1 differs from 0, setRotation(0) passes the change check and sets cos to 1 and sin to
    // 0.
    rotation = -1; // Force update values
    setRotation(0);

    listeners = null;
    wasVisible = false;
    this.minScale = minScale;
    this.maxScale = maxScale;
    hidden = false;
    enabled = false;
    notifiable = false;
    dirty = false;
  }

  public void notifyChanged(MapTransformState state) {

    // notifiable starts false and is not set in this class, so a subclass must enable it before
    // callbacks happen.
    if (notifiable && listener != null) listener.onItemChanged(this, state);
  }
}
