/*
 * Draws an ordered list of PolylineOverlay objects on the attached map, giving each the shared
 * TextureCache, Painter and rounded zoom. The lines are told to invalidate when the base changed
 * flag is set or the rounded zoom differs from the last draw, and all drawing sits between
 * map.setUpdating(true) and setUpdating(false).
 */
package mapoverlay;

import app.geo.MercatorPoint;
import overlay.MapOverlayItem;
import com.meldetec.library.extensions.map.MapRenderer;
import polyline.PolylineOverlay;
import polyline.Painter;
import polyline.TextureCache;

import java.util.ArrayList;

public class ListenerOverlay extends Overlay {
	private int zoom;
	private ArrayList listeners;

	private Painter projection;
	private TextureCache options;

	public ListenerOverlay (TextureCache a_) {
		listeners = new ArrayList();
		init (a_);
	}

	private void init (TextureCache a_) {
		if (a_ == null) a_ = new TextureCache();
		options = a_;
		// With -1 stored, the first draw invalidates unless the rounded map zoom is also -1.
		zoom = -1;

		projection = new Painter (options.getCapacity());
	}

	@Override
	public synchronized boolean draw (int type) {
		// Drawing happens only when the overlay is not disabled and a map is attached.
		if(!isDisabled() && map != null) {
			boolean shouldInvalidate;

			shouldInvalidate = changed;
			// Rounding maps 11.4 to 11 and 11.6 to 12, so zoom-driven invalidation happens only
			// when the nearest whole level changes.
			int newZoom = (int)Math.round(map.getZoom());
			if(zoom != newZoom) {
				zoom = newZoom;
				shouldInvalidate = true;
			}

			map.setUpdating(true);
			for (Object listener : listeners) {
				final PolylineOverlay list = (PolylineOverlay) listener;
				list.draw(map, options, projection, zoom, shouldInvalidate);
			}
			map.setUpdating(false);

			if(changed) changed = false;
		}

		return true;
	}

	@Override
	public MapOverlayItem findItemAt (final MercatorPoint gp, final MapRenderer map) {
		return null;
	}
	@Override
	public int getRenderType () { return 1; }
	@Override
	public void setActive (boolean active) {
		options.clear(active);
	}

	public void addListener (final PolylineOverlay aIn) { insertListener (aIn, listeners.size()); }
	public void insertListener (final PolylineOverlay aIn, int position) {
		// A listener already in the list is ignored, and the position is clamped, so -3 inserts at
		// the front and size+5 appends.
		if (listeners.contains (aIn)) return;

		if (position < 0) position = 0;
		else if (position > listeners.size()) position = listeners.size();

		listeners.add (position, aIn);
	}
}
