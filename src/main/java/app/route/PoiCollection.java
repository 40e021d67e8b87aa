package app.route;

import java.util.ArrayList;

import app.geo.BoundingBox;
import app.geo.MercatorPoint;
import app.geo.PixelBounds;
import app.geo.QuadTree;
import app.geo.ScaledPoint;
import app.geo.TileKey;

import com.meldetec.library.extensions.map.MapRenderer;

/**
 * The items of one zoom level of a TileOverlay, indexed in a quadtree whose leaves are the tiles of
 * that level, so a frame only looks at the items near the view.
 */
public class PoiCollection {
    private final int level;
    private final QuadTree tree;
    private final ArrayList<PathPoi> found;

    public PoiCollection(int level) {
        this.level = level;
        // The tree is rooted at tile 0/0/0, which covers the whole map.
        this.tree = new QuadTree(new TileKey(0, 0, 0));
        this.found = new ArrayList<>();
    }

    /**
     * Indexes the item at its place for this level; an item with no place there is not added.
     */
    public synchronized void addPoi(PathPoi poi) {
        // The level is taken as a zoom, so an item is indexed only at its place for that zoom.
        MercatorPoint place = poi.getPlaceAt(level);
        if (place != null) {
            // A negative level is clamped to 0.
            tree.insert(poi, ScaledPoint.fromMercatorPoint(place, 0), Math.max(level, 0));
        }
    }

    /**
     * Appends to out the items near the view that are shown at the map zoom, not hidden, and on
     * screen after their update.
     */
    public synchronized void collectVisible(MapRenderer map, ArrayList<PathPoi> out) {
        BoundingBox view = map.getVisibleBounds();
        double zoom = map.getZoom();
        // Half the view again on each side keeps icons whose anchor lies just off screen.
        found.clear();
        tree.query(PixelBounds.fromMercator(view.scaled(0.5), 0), found);
        for (PathPoi poi : found) {
            // Hidden and out-of-range items are skipped before update, so their screen state is
            // not recomputed.
            if (poi.isHidden() || zoom < poi.getMinLevel() || zoom > poi.getMaxLevel()) {
                continue;
            }
            if (poi.update(map)) {
                out.add(poi);
            }
        }
    }
}
