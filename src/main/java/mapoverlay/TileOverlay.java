/*
 * Keeps one PoiCollection per whole zoom level from floor(minLevel) to floor(maxLevel), and each
 * draw renders the visible items of the collection for the map's current level. The first draw
 * after construction or setActive registers as the AtlasLoader's listener and starts it; onLoaded
 * unregisters and requests a render. The pending list keeps the last drawn items for findItemAt.
 */
package mapoverlay;

import android.graphics.PointF;

import app.gl.matrix.AtlasLoader;
import app.geo.MercatorPoint;
import overlay.MapOverlayItem;
import app.route.PathPoi;
import app.route.PoiCollection;
import com.meldetec.library.extensions.map.MapRenderer;

import java.util.ArrayList;
import java.util.ListIterator;

public class TileOverlay extends Overlay implements AtlasLoader.LoadListener {
	private AtlasLoader host;
	private int minIndex, maxIndex, tileCount;
	private PoiCollection[] tiles;
	private ArrayList<PathPoi> pending;

	private float scale;

	private boolean registered = false, waiting;

	public TileOverlay (AtlasLoader host, double minLevel, double maxLevel, int highestLevel, float scale_multiplier) {
		this.host = host;

		minIndex = (int) Math.floor (minLevel);
		maxIndex = (int) Math.floor (maxLevel);

		// Levels 3.7 to 6.2 give indices 3 and 6, so four tiles for levels 3 through 6.
		tileCount = maxIndex - minIndex + 1;
		tiles = new PoiCollection[tileCount];
		pending = new ArrayList<> ();
		waiting = false;

		scale = scale_multiplier;
		for (int p = 0; p < tileCount; p++) {
			tiles [p] = new PoiCollection (minIndex + p);
		}
	}

	@Override
	public void onLoaded (AtlasLoader aIn) {
		aIn.setListener (null);
		waiting = false;
		if(map != null) map.requestRender();
	}
	
	@Override
	public synchronized boolean draw (int type) {
		// Skips drawing when disabled or no map is attached, returning true either way.
		if(isDisabled() || map == null) return true;

		boolean shouldInvalidate;
		shouldInvalidate = changed;
		if(changed) changed = false;

		if(!registered) {
			waiting = true;
			host.setListener (this);
			host.start (map.getRenderContext());
			registered = true;
		}

		// Zoom 7.9 with minIndex 3 gives index 4; levels outside the range clamp to the first or
		// last tile.
		int index = (int)Math.floor (map.getZoom()) - minIndex;
		if(index < 0) index = 0;
		else if(index >= tiles.length) index = tiles.length - 1;

		// Collect the items of the tile for the current level and draw them
		pending.clear();
		tiles[index].collectVisible(map, pending);
		if(pending.size() > 0)
			map.drawItems(pending, scale);

		return true;
	}

	@Override
	public MapOverlayItem findItemAt (MercatorPoint gp, MapRenderer map) {
		if(!getVisible()) return null;
		if (pending.size () == 0) return null;
		PointF point = map.toScreenPoint (gp);

		// Walks from the end, so the last drawn item containing the point is returned.
		for (ListIterator<PathPoi> i = pending.listIterator(pending.size()); i.hasPrevious ();) {
			PathPoi p = i.previous ();
			if (p.containsPoint (point)) return p;
		}

		return null;
	}

	@Override
	public int getRenderType (){ return 2; }

	@Override
	public void setActive (boolean active) {
		// Makes the next draw register with and restart the host loader.
		registered = false;
	}

	/**
	 * Adds the given {@link PathPoi} to every tile it covers.
	 *
	 * @param aItem the item
	 */
	public void addItem (final PathPoi aItem) {

		// Use start and end level to determine range of feasible indices
		int min = Math.max ((int)Math.floor (aItem.getMinLevel()) - minIndex, 0);
		// Levels 4.2 to 5.5 with minIndex 3 give min 1 and max 3, so tiles 1 and 2 get the item;
		// the exclusive bound is capped at tileCount.
		int max = Math.min ((int)Math.ceil (aItem.getMaxLevel())- minIndex, tileCount);

		for (int p = min; p < max; p++) {
			tiles [p].addPoi (aItem);
		}
	}
}
