package app.geo;

import java.util.ArrayList;

// A quad-tree is used to store objects that depend on the zoom level.

public class QuadTreeNode {

	/**
	 * items and itemBounds are parallel lists, created lazily and kept the same length.
	 */
	private ArrayList items;      // sequence of pixel objects
	private ArrayList itemBounds; // sequence of pixel bounds
	private TileKey     bounds;     // tile covered by this node

	private QuadTreeNode northWest;
	private QuadTreeNode northEast;
	private QuadTreeNode southWest;
	private QuadTreeNode southEast;

	public QuadTreeNode(TileKey pixelBounds) {
		bounds = pixelBounds;
		items = null;
		itemBounds = null;

		northWest = null;
		northEast = null;

		southWest = null;
		southEast = null;
	}

	// return the bounding box of a given child
	private TileKey childBounds(int x, int y) {
		// Child tile at the next zoom; the x and y offsets select the quadrant.
		TileKey m = new TileKey(bounds, bounds.zoom + 1);
		m.tileX += x;
		m.tileY += y;

		return m;
	}

	// add an item directly to this quad-node
	private void addItem(Object item, PixelBounds bounds) {
		if (items == null) {
			items = new ArrayList();
			itemBounds = new ArrayList();
		}

		items.add(item);
		itemBounds.add(bounds);
	}

	// insert an item in the quad-tree
	// note: the "pixelBounds" may intersect several quad-tree nodes
	public void insert(Object pixelObject, PixelBounds pixelBounds, int zoom) {
		// translate the pixelBounds into bounds that are relative to bounds.zoom
		PixelBounds zoomBounds = new PixelBounds(pixelBounds, bounds.zoom);

		if (zoom != bounds.zoom) {
			QuadTreeNode child;

			// descend into the child quadrant that fully contains the bounds
			if (zoomBounds.maxX - bounds.tileX < 0.5) {
				if (zoomBounds.maxY - bounds.tileY < 0.5) {
					if (southWest == null) {
						// The southwest child is at offset (0,0), which is why no childBounds
						// offset is needed.
						southWest = new QuadTreeNode(new TileKey(bounds, bounds.zoom + 1));
					}

					child = southWest;
					// The bounds are passed down already converted; the child converts them again
					// to its own zoom.
					child.insert(pixelObject, zoomBounds, zoom);
					return;
				} else if (zoomBounds.minY - bounds.tileY > 0.5) {
					if (northWest == null) {
						northWest = new QuadTreeNode(new TileKey(childBounds(0, 1)));
					}

					child = northWest;
					child.insert(pixelObject, zoomBounds, zoom);
					return;
				}
			} else if (zoomBounds.minX - bounds.tileX > 0.5) {
				if (zoomBounds.maxY - bounds.tileY < 0.5) {
					if (southEast == null) {
						southEast = new QuadTreeNode(new TileKey(childBounds(1, 0)));
					}

					child = southEast;
					child.insert(pixelObject, zoomBounds, zoom);
					return;
				} else if (zoomBounds.minY - bounds.tileY > 0.5) {
					if (northEast == null) {
						northEast = new QuadTreeNode(new TileKey(childBounds(1, 1)));
					}

					child = northEast;
					child.insert(pixelObject, zoomBounds, zoom);
					return;
				}
			}
		}

		// otherwise simply add the object to this tree node
		addItem(pixelObject, zoomBounds);
	}

	/**
	 * Appends to out and returns it; items found at this node come before those from child nodes.
	 */
	public ArrayList collectItems(PixelBounds pixelBounds, ArrayList out) {
		// translate the pixelBounds into bounds that are relative to bounds.zoom
		PixelBounds zoomBounds = new PixelBounds(pixelBounds, bounds.zoom);

		if (items != null) {
			for (int n = 0; n < items.size(); n++) {
				if (zoomBounds.intersects((PixelBounds)(itemBounds.get(n)))) {
					out.add(items.get(n));
				}
			}
		}

		// see if we should propagate the collectItems request to child nodes
		QuadTreeNode child;

		// A quadrant is visited only if the query reaches its side of the midline. This mirrors
		// the rules in insert.
		if (zoomBounds.minX - bounds.tileX < 0.5) {
			if ((child = southWest) != null && zoomBounds.minY - bounds.tileY < 0.5) {
				child.collectItems(zoomBounds, out);
			}

			if ((child = northWest) != null && zoomBounds.maxY - bounds.tileY > 0.5) {
				child.collectItems(zoomBounds, out);
			}
		}

		if (zoomBounds.maxX - bounds.tileX > 0.5) {
			if ((child = southEast) != null && zoomBounds.minY - bounds.tileY < 0.5) {
				child.collectItems(zoomBounds, out);
			}

			if ((child = northEast) != null && zoomBounds.maxY - bounds.tileY > 0.5) {
				child.collectItems(zoomBounds, out);
			}
		}

		return out;
	}
}
