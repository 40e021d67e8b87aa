package app.route;

import android.graphics.PointF;
import android.graphics.RectF;

import app.geo.MercatorPoint;
import app.gl.matrix.AtlasEntry;
import overlay.MapOverlayItem;

import com.meldetec.library.extensions.map.MapRenderer;

/**
 * A map item drawn from an icon atlas. Its place may depend on the zoom: the intervals text lists
 * places separated by '|', each "x;y" or "x;y;zoomMin;zoomMax" in Mercator metres, and the first
 * place whose zoom interval holds the current zoom is used; a place without interval always
 * matches. When none matches, the point given to the constructor is used, if any.
 */
public class PathPoi extends MapOverlayItem {
    private MercatorPoint[] places;
    private float[] placeMin, placeMax;
    private MercatorPoint basePoint;
    private AtlasEntry atlas;

    private final PointF screen = new PointF();
    private final RectF screenBounds = new RectF();
    private float x, y, cos, sin;

    public PathPoi(String intervals, float minZoom, float maxZoom) {
        this(intervals, null, minZoom, maxZoom);
    }

    public PathPoi(MercatorPoint point, float minZoom, float maxZoom) {
        this(null, point, minZoom, maxZoom);
    }

    public PathPoi(String intervals, MercatorPoint point, float minZoom, float maxZoom) {
        // Without a point, the superclass gets the origin. The constructor then replaces it with
        // the first place, or update does.
        super(point != null ? point : new MercatorPoint(0, 0), minZoom, maxZoom);
        basePoint = point;
        parseIntervals(intervals);
        // Without a point, the item starts on its first place.
        if (basePoint == null && places.length > 0) {
            geoCenter = places[0];
        }
        cos = 1;
        sin = 0;
    }

    private void parseIntervals(String intervals) {
        // A null or blank text gives no places.
        String[] parts = (intervals != null && intervals.trim().length() > 0) ? intervals.trim().split("\\|") : new String[0];
        int count = 0;
        MercatorPoint[] points = new MercatorPoint[parts.length];
        float[] mins = new float[parts.length];
        float[] maxs = new float[parts.length];
        for (String part : parts) {
            // Values may be separated by ';' or ','. With two or three values the place has no
            // zoom interval. Values after the fourth are ignored.
            String[] values = part.trim().split("[;,]");
            try {
                if (values.length >= 2) {
                    points[count] = new MercatorPoint(Double.parseDouble(values[0].trim()), Double.parseDouble(values[1].trim()));
                    mins[count] = values.length >= 4 ? Float.parseFloat(values[2].trim()) : Float.NEGATIVE_INFINITY;
                    maxs[count] = values.length >= 4 ? Float.parseFloat(values[3].trim()) : Float.POSITIVE_INFINITY;
                    count++;
                }
            } catch (NumberFormatException e) {
                // A malformed place is skipped.
            }
        }
        // The arrays are trimmed so that their length counts only the places that parsed;
        // getPlaceAt and the constructor rely on that.
        places = new MercatorPoint[count];
        placeMin = new float[count];
        placeMax = new float[count];
        System.arraycopy(points, 0, places, 0, count);
        System.arraycopy(mins, 0, placeMin, 0, count);
        System.arraycopy(maxs, 0, placeMax, 0, count);
    }

    /**
     * The place for the given zoom, or null when neither a place nor the point applies.
     */
    public MercatorPoint getPlaceAt(double zoom) {
        for (int i = 0; i < places.length; i++) {
            // Both bounds are inclusive and the earlier place wins. For example,
            // "0;0;0;10|5;5;10;20" at zoom 10 gives (0,0).
            if (zoom >= placeMin[i] && zoom <= placeMax[i]) {
                return places[i];
            }
        }
        // This is null for an item built from intervals alone when no interval holds the zoom.
        return basePoint;
    }

    public void setSprite(AtlasEntry entry) {
        atlas = entry;
    }

    public AtlasEntry getAtlas() {
        return atlas;
    }

    /**
     * The argument tells whether the item is hidden (WelsaTra passes Poi.isHidden()); a hidden
     * item is not drawn.
     */
    public void setVisible(boolean hidden) {
        setHidden(hidden);
    }

    public float getMinLevel() {
        return (float) minScale;
    }

    public float getMaxLevel() {
        return (float) maxScale;
    }

    public float getWidth() {
        return atlas != null ? atlas.getWidth() : 0;
    }

    public float getHeight() {
        return atlas != null ? atlas.getHeight() : 0;
    }

    /**
     * Screen position of the icon centre in dp, from the last update.
     */
    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getCos() {
        return cos;
    }

    public float getSin() {
        return sin;
    }

    /**
     * Moves the item to its place for the map zoom and works out where its icon goes on screen.
     * The anchor of the atlas image sits on the place; a rotating image turns by the item's
     * rotation against the map's. Returns whether the icon is on screen.
     */
    public boolean update(MapRenderer map) {
        MercatorPoint place = getPlaceAt(map.getZoom());
        if (place == null || atlas == null) {
            visible = false;
            return false;
        }
        // This is an identity check, so setGeoCenter runs only when another place object is
        // chosen, not on every frame.
        if (place != geoCenter) {
            setGeoCenter(place);
        }
        map.toScreen(place, screen);
        if (atlas.isRotating() && isRotated()) {
            double angle = map.getRotation() - rotation;
            cos = (float) Math.cos(angle);
            sin = (float) Math.sin(angle);
        } else {
            cos = 1;
            sin = 0;
        }
        float w = getWidth();
        float h = getHeight();
        // Offset from the anchor to the centre; the screen y axis points up.
        float dx = (0.5f - atlas.getOffsetX()) * w;
        // For example, offsets (0.5, 1) on a 20x40 icon give dx 0 and dy 20, so the centre is 20
        // dp above the anchor.
        float dy = (atlas.getOffsetY() - 0.5f) * h;
        // The anchor-to-centre offset is turned by the same angle as the icon.
        x = screen.x + dx * cos - dy * sin;
        y = screen.y + dx * sin + dy * cos;
        // Half the diagonal covers the icon at any rotation.
        float r = (float) Math.sqrt(w * w + h * h) * 0.5f;
        // For a 20x40 icon, r = sqrt(2000) / 2 ≈ 22.4 dp.
        screenBounds.set(x - r, y - r, x + r, y + r);
        visible = map.isOnScreen(screenBounds);
        dirty = false;
        return visible;
    }

    /**
     * Whether a screen point (dp, as update gives) falls on the icon, turned with it.
     */
    public boolean containsPoint(PointF point) {
        // x, y and visible come from the last update. Before any update, nothing is hit.
        if (!visible) {
            return false;
        }
        float dx = point.x - x;
        float dy = point.y - y;
        // Turns the offset back by the icon's angle, so the size test runs in the icon's own axes.
        float lx = dx * cos + dy * sin;
        float ly = -dx * sin + dy * cos;
        return Math.abs(lx) <= getWidth() * 0.5f && Math.abs(ly) <= getHeight() * 0.5f;
    }
}
