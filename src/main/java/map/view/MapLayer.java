package map.view;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import app.geo.BoundingBox;
import app.geo.MercatorConstants;
import app.geo.MercatorPoint;
import app.geo.TileKey;
import app.geo.TileRange;
import app.params.AttributeReader;

/**
 * One map area of a guide, read from its "area" XML: a box in web-Mercator metres with the tile
 * zoom levels it has tiles for. The camera keeps the view inside the chosen area and limits its
 * zoom, and the tile layer asks it which tiles to fetch.
 */
public class MapLayer {
    private final BoundingBox bounds;
    private final MercatorPoint center;
    private final int minZoom, maxZoom;
    private final double preferredZoom;
    private final boolean zoomLimited;
    private final boolean visible, hidden;
    /**
     * Null until setSiblings. The list may hold this layer itself, which getZoomLimit skips.
     */
    private ArrayList siblings;

    /**
     * Reads zmin, zmax, xmin, ymin, xmax, ymax (as WelsaTraDownloader does) and the optional flags
     * visible and hidden. The view zoom showing zmax tiles pixel for pixel is zmax less log2 of
     * the display scale.
     */
    private MapLayer(AttributeReader reader, float scale) {
        minZoom = reader.getIntAttribute("zmin", 0);
        // Without zmax the default of 28 is used and zoomLimited stays false.
        maxZoom = reader.getIntAttribute("zmax", 28);
        // Missing corners default to 0. With all four missing, the box is empty at the origin.
        bounds = new BoundingBox(reader.getDoubleAttribute("xmin", 0.0), reader.getDoubleAttribute("ymin", 0.0),
                reader.getDoubleAttribute("xmax", 0.0), reader.getDoubleAttribute("ymax", 0.0));
        center = bounds.center();
        zoomLimited = reader.hasAttribute("zmax");
        // Example: zmax 18 at scale 2 gives 18 − 1 = 17. A scale of 0 or less counts as 1, giving
        // zmax itself.
        preferredZoom = maxZoom - Math.log(scale > 0 ? scale : 1f) * MercatorConstants.invLn2;
        visible = reader.getBooleanAttribute("visible", true);
        hidden = reader.getBooleanAttribute("hidden", false);
        siblings = null;
    }

    /**
     * Returns the areas of the XML, or null for empty text, no areas or a parse error.
     */
    public static ArrayList parseAreas(String xml, float scale) {
        if (xml == null || xml.length() == 0) {
            return null;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, element names are matched as written, prefixes included.
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            parser.setInput(new StringReader(xml));
            AttributeReader reader = new AttributeReader(parser);
            ArrayList list = new ArrayList();
            // Moves to the start tag of the root element.
            parser.nextTag();
            // Children of the root element, up to its end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("area")) {
                        list.add(new MapLayer(reader, scale));
                    }
                    // Every child is passed over to its end, so only direct children of the root
                    // are read as areas.
                    reader.skipElement();
                }
            }
            // XML with no areas gives null, not an empty list.
            return list.size() > 0 ? list : null;
        } catch (IOException | XmlPullParserException e) {
            Log.e("MapLayer", "error parsing areas " + e.getMessage());
            return null;
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isHidden() {
        return hidden;
    }

    public MercatorPoint getCenter() {
        // A new point built from the centre, unlike getAnchor, which returns the stored one.
        return new MercatorPoint(center);
    }

    /**
     * The point the camera measures to when no area holds the view: the centre of the area.
     */
    public MercatorPoint getAnchor() {
        // The stored point, shared with this layer. Callers must not change it.
        return center;
    }

    public double getWidth() {
        return bounds.width();
    }

    public double getHeight() {
        return bounds.height();
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public double getPreferredZoom() {
        return preferredZoom;
    }

    /**
     * The other areas the camera works with, hidden ones included; they are copied, since the
     * camera drops the hidden ones from its own list afterwards.
     */
    public void setSiblings(ArrayList layers) {
        siblings = layers != null ? new ArrayList(layers) : null;
    }

    public boolean containsPoint(MercatorPoint point) {
        return bounds.containsPoint(point);
    }

    public boolean coversView(MapTransform transform) {
        // True only when the whole view box lies inside the area.
        return bounds.contains(transform.getBounds());
    }

    public boolean hasZoomLimit() {
        return zoomLimited;
    }

    /**
     * The highest zoom allowed at the view centre: this area's, or a sibling's that holds the
     * centre and goes deeper.
     */
    public double getZoomLimit(MapTransform transform) {
        double limit = preferredZoom;
        if (siblings != null) {
            MercatorPoint point = transform.getCenter();
            for (Object o : siblings) {
                MapLayer layer = (MapLayer) o;
                // Only siblings with a zmax count, and only when deeper and holding the view
                // centre. Example: this area at 16 and such a sibling at 18 give 18.
                if (layer != this && layer.zoomLimited && layer.preferredZoom > limit && layer.containsPoint(point)) {
                    limit = layer.preferredZoom;
                }
            }
        }
        return limit;
    }

    /**
     * Moves the centre so the view stays inside the area, or onto the area's centre along a side
     * where the view is larger than the area. A locked centre is left where it is, and so is the
     * view while its zoom is clamped elastically, since it springs back by itself.
     */
    public void updateView(MapTransform transform, boolean centerLocked, boolean clampingZoom) {
        if (centerLocked || clampingZoom) {
            return;
        }
        BoundingBox view = transform.getBounds();
        MercatorPoint c = transform.getCenter();
        double halfW = view.width() * 0.5;
        double halfH = view.height() * 0.5;
        // Example: area x from 0 to 1000, view 200 wide, centre at 950 is clamped to 1000 − 100 =
        // 900. A view wider than the area sits on the area's centre on that axis.
        double x = view.width() > bounds.width() ? center.x : Math.min(Math.max(c.x, bounds.west + halfW), bounds.east - halfW);
        double y = view.height() > bounds.height() ? center.y : Math.min(Math.max(c.y, bounds.south + halfH), bounds.north - halfH);
        // The centre is set only when it moved, so an unchanged view is left alone.
        if (x != c.x || y != c.y) {
            transform.setCenter(new MercatorPoint(x, y));
        }
    }

    /**
     * Whether the area has tiles in the range, compared at the area's deepest level when the range
     * is deeper.
     */
    public boolean intersects(TileRange range) {
        TileRange own = new TileRange();
        // Also capped by the resolutions length, so setFromMercator always gets a level it has a
        // resolution for.
        own.setFromMercator(bounds, Math.min(range.zoom, Math.min(maxZoom, MercatorConstants.resolutions.length - 1)));
        return own.intersects(range);
    }

    /**
     * Claims the free slots (state -1) of the range that this area has tiles for, and lists the
     * tiles to fetch. Below the area's deepest level a slot takes its own tile; deeper, the slot
     * takes the area's deepest tile that covers it, listed once, which may cover several slots.
     * Each claimed slot gets the zoom of its tile as state. Returns the number of slots claimed.
     */
    public int collectTiles(byte[] slotState, TileRange range, ArrayList<TileKey> tiles) {
        // Deeper ranges are served from the area's deepest level.
        int zoom = Math.min(range.zoom, maxZoom);
        // Also returns 0 when the range is coarser than the area's shallowest level.
        if (zoom < minZoom || zoom >= MercatorConstants.resolutions.length) {
            return 0;
        }
        TileRange own = new TileRange();
        own.setFromMercator(bounds, zoom);
        int columns = range.getWidth();
        int rows = range.getHeight();
        int claimed = 0;
        long lastKey = -1;
        TileKey slot = new TileKey(0, 0, range.zoom);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int index = row * columns + col;
                // Slots beyond the state array, and slots already claimed (not -1), are passed
                // over.
                if (index >= slotState.length || slotState[index] != -1) {
                    continue;
                }
                slot.tileX = range.minX + col;
                slot.tileY = range.minY + row;
                slot.zoom = range.zoom;
                // The tile at the area's level that covers the slot. It is the slot itself when
                // zoom equals range.zoom.
                TileKey tile = new TileKey(slot, zoom);
                if (!own.containsTile(tile)) {
                    continue;
                }
                // The state becomes the tile's zoom, never -1, so later areas skip this slot.
                slotState[index] = (byte) zoom;
                claimed++;
                long key = tile.toKey();
                // Neighbouring slots often share a coarser tile; it is listed once.
                if (key != lastKey && !containsKey(tiles, key)) {
                    tiles.add(tile);
                }
                lastKey = key;
            }
        }
        return claimed;
    }

    private static boolean containsKey(ArrayList<TileKey> tiles, long key) {
        // Searches from the end, where the tiles of the current call were added.
        for (int i = tiles.size() - 1; i >= 0; i--) {
            if (tiles.get(i).toKey() == key) {
                return true;
            }
        }
        return false;
    }
}
