package mapoverlay;

import app.geo.MercatorPoint;
import overlay.MapOverlayItem;
import com.meldetec.library.extensions.map.MapRenderer;

/**
 * Base for map overlays; disabled, visible and changed are read by subclasses during drawing.
 */
public abstract class Overlay {
	protected boolean disabled, visible;
	protected MapRenderer map;
	protected boolean changed;

	/**
	 * Returns whether this overlay is disabled
	 *
	 * @return true if this overlay is disabled and draws nothing
	 */
	public boolean isDisabled () { return disabled; }

	/**
	 * Returns whether this {@link Overlay} is visible or not.
	 *
	 * @return true if visible, false otherwise
	 */
	public boolean getVisible() {
		return visible;
	}

	/**
	 * Attaches this overlay to the given map. If the map differs from the
	 * current one, the overlay is marked as changed and
	 * {@link #setActive(boolean)} is called with whether a map was attached before.
	 *
	 * @param value the new map
	 */
	public final synchronized void setMap(MapRenderer value) {
		MapRenderer oldMap = map;
		// Changed is also cleared when the same map is set again, which can drop an earlier
		// pending change before draw sees it.
		changed = (oldMap != value);

		if(changed) {
			// setActive runs before the map field is replaced, so implementations still see the
			// old map; the argument is true only if a map was attached before.
			setActive(oldMap != null);
			map = value;
		}
	}

	/**
	 * Set whether this overlay is visible or not.
	 *
	 * @param value true for visible, false otherwise
	 */
	public void setVisible (boolean value) { visible = value; }

	/**
	 * Called when the overlay is attached to a different map.
	 *
	 * @param isActive <code>true</code> if a map was attached before the change,
	 *                 <code>false</code> otherwise
	 */
	public abstract void setActive (boolean isActive);

	/**
	 * Returns this overlay's render type.
	 */
	public abstract int getRenderType ();

	/**
	 * Render the overlay.
	 *
	 * @param type type of rendering
	 */
	public abstract boolean draw (int type);

	/**
	 * Returns the item at the given point, or null if there is none.
	 */
	public abstract MapOverlayItem findItemAt (MercatorPoint point, MapRenderer map);
}
