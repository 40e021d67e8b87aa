/*
 * Holds center, resolution, zoom and rotation and derives from them cached cos/sin, the view's
 * size in meters, four rotated corners and an axis-aligned bounding box. Setters store the new
 * value and mark zoom or bounds dirty; when attached, the dirty parts are recomputed at once, and
 * when detached they wait for attach() or refresh(), so a batch of changes costs one
 * recomputation. Zoom is requested as a target and resolved in updateZoom against the limits,
 * either hard-clamped or, with clamping on, allowed past them with logarithmic damping. Conversion
 * methods map between Mercator points and pixel offsets. mapToScreenInto and mapToScreenUnrotated
 * keep the map's y direction, while the others flip it so screen y points down.
 */
package map.view;

import android.graphics.PointF;

import app.geo.BoundingBox;
import app.geo.MercatorConstants;
import app.geo.MercatorPoint;

/**
 * Converts between screen and spherical Mercator coordinates for the current
 * center, zoom and rotation of the view, and keeps the view's bounds and
 * corners.
 */

public class MapTransform {

    /**
     * Mutated in place by setCenter and translate; getCenter hands out this same object.
     */
    private MercatorPoint center = new MercatorPoint(0, 0); // Center of
    // the
    // transform
    private double scale; // Resolution in meters
    /**
     * Set by invalidateZoom and cleared once updateZoom resolves the target.
     */
    private boolean zoomDirty;

    /**
     * Reciprocal of scale, kept so map-to-screen conversion multiplies instead of dividing.
     */
    private double inverseScale;
    private double baseResolution; // in meters per pixel at zoom 0

    /**
     * The view size in pixels, set by setSize; multiplied by scale it gives the view's size in
     * meters.
     */
    private float pivotX; // x size
    private float pivotY; // y size

    private double minZoom; // Min allowable zoom level
    private double maxZoom; // Max allowable zoom level
    /**
     * zoom is the resolved value and targetZoom the requested one; they differ when a limit
     * applies.
     */
    private double zoom;
    private double targetZoom;
    private boolean boundsDirty;

    private float rotation; // Map rotation
    private double sin; // sin value from the current rotation
    private double cos; // cos value from the current rotation

    /**
     * False only for a rotation of exactly 0, in which case cos and sin are fixed at 1 and 0.
     */
    private boolean rotated;
    private BoundingBox bounds = new BoundingBox(); // Bounding box of the
    // transform

    private MercatorPoint[] corners = new MercatorPoint[4];
    private boolean snapZoom;
    private boolean clampZoom;
    /**
     * Set when the last resolve passed a limit while clamping was on.
     */
    private boolean zoomClamped;
    private boolean attached;

    /**
     * Width and height of the view in meters, recomputed in updateCorners.
     */
    private double mapWidth;
    private double mapHeight;

    /**
     * Detached transforms only mark the flag; refresh() does the work later.
     */
    private void invalidateBounds() {
        boundsDirty = true;
        if (attached) {
            updateCorners();
        }
    }

    private void invalidateZoom() {
        zoomDirty = true;
        if (attached) {
            updateZoom();
        }
    }

    /**
     * Any rotation change invalidates the bounds, since corners depend on cos and sin.
     */
    private void updateRotation() {
        if (rotated) {
            cos = Math.cos(rotation);
            sin = Math.sin(rotation);

        } else {
            cos = 1.0;
            sin = 0.0;
        }
        invalidateBounds();
    }

    /**
     * Rotated corners are the offsets (-w,+h), (+w,+h), (+w,-h) and (-w,-h), half sizes in meters,
     * rotated by the angle and added to center; the bounds enclose all four. Unrotated, the bounds
     * come directly from the half sizes and corners is left untouched. For example, at 2 m/px an
     * 800 by 600 view spans 1600 by 1200 m, or center plus or minus 800 and 600.
     */
    private void updateCorners() {
        if (boundsDirty) {
            mapWidth = pivotX * scale;
            mapHeight = pivotY * scale;
            double halfW = mapWidth * 0.5;
            double halfH = mapHeight * 0.5;
            if (rotated) {
                corners[0].x = center.x - (halfW * cos) - (halfH * sin);
                corners[0].y = center.y - (halfW * sin) + (halfH * cos);
                corners[1].x = center.x + (halfW * cos) - (halfH * sin);
                corners[1].y = center.y + (halfW * sin) + (halfH * cos);
                corners[3].x = center.x - (halfW * cos) + (halfH * sin);
                corners[3].y = center.y - (halfW * sin) - (halfH * cos);
                corners[2].x = center.x + (halfW * cos) + (halfH * sin);
                corners[2].y = center.y + (halfW * sin) - (halfH * cos);
                bounds.setFromPoints(corners);
            } else {
                bounds.west = center.x - halfW;
                bounds.east = center.x + halfW;
                bounds.south = center.y - halfH;
                bounds.north = center.y + halfH;
            }
            boundsDirty = false;
        }
    }

    /**
     * Resolves targetZoom against the limits. Without clamping it is cut to the limit; with
     * clamping and no snapping it overshoots by log10 of one plus the excess. For example, with a
     * minimum of 3 a target of 1 resolves to 3 - log10(3), about 2.52, and with a maximum of 18 a
     * target of 20 resolves to about 18.48. Scale and bounds are recomputed only when the resolved
     * zoom actually changes.
     */
    private void updateZoom() {
        if (zoomDirty) {
            double nextZoom = targetZoom;
            double minZ = minZoom;
            zoomClamped = false;
            if (nextZoom < minZ) {
                if (clampZoom) {
                    zoomClamped = true;
                    if (!snapZoom) {
                        // The +1 keeps the log10 argument at 1 or more, so the overshoot is 0
                        // right at the limit and grows slowly beyond it.
                        nextZoom = minZ - Math.log10(minZ + 1 - nextZoom);
                    }
                } else {
                    nextZoom = minZ;
                }
            } else {
                double maxZ = maxZoom;
                if (nextZoom > maxZ) {
                    if (clampZoom) {
                        zoomClamped = true;
                        if (!snapZoom) {
                            nextZoom = maxZ + Math.log10(nextZoom + 1 - maxZ);
                        }
                    } else {
                        nextZoom = maxZ;
                    }
                }
            }

            if (nextZoom != zoom) {
                zoom = nextZoom;
                scale = baseResolution / Math.pow(2, zoom);
                inverseScale = 1.0 / scale;
                invalidateBounds();
            }
            zoomDirty = false;
        }
    }

    public double getMapWidth() {
        return mapWidth;
    }

    public double getBoundsWidth() {
        return bounds.width();
    }

    public double getZoom() {
        return zoom;
    }

    /**
     * Inverse of resolutionForZoom: a resolution of baseResolution / 2^n gives zoom n.
     */
    public double zoomForScale(double nS) {
        return (double) Math.log(baseResolution / nS)
                * MercatorConstants.invLn2;
    }

    public boolean isRotated() {
        return rotated;
    }

    /**
     * Returns a fresh point offset from the center in pixels, with no pivot added.
     */
    public PointF toScreen(MercatorPoint point) {
        return mapToScreenInto(point, new PointF());
    }

    public PointF toScreenScaled(MercatorPoint point, float offsetX, float offsetY,
                                 float screenScale) {
        return mapToScreenScaledInto(point, offsetX, offsetY, new PointF(), screenScale);
    }

    public MercatorPoint screenToMap(PointF point, float offsetX, float offsetY) {
        return screenToMapInto(point, offsetX, offsetY, new MercatorPoint(0, 0));
    }

    public void setCenter(MercatorPoint point) {
        center.x = point.x;
        center.y = point.y;
        invalidateBounds();
    }

    /**
     * The resolved zoom is re-derived only in the cases in the comment below.
     */
    public void setMaxZoom(double nM) {
        if (maxZoom != nM) {
            // Re-clamps if the target sat at or above the old maximum or exceeds the new one;
            // otherwise the target is unaffected.
            boolean save = targetZoom >= maxZoom || targetZoom > nM;
            maxZoom = nM;
            if (save) {
                setTargetZoom(targetZoom);
            }
        }
    }

    /**
     * Rotates the pixel offset by the current angle and keeps the map's y direction; the result is
     * relative to the center.
     */
    public PointF mapToScreenInto(MercatorPoint point, PointF pointf) {
        if (rotated) {
            double dx = point.x - center.x;
            double dy = point.y - center.y;
            dx *= inverseScale;
            dy *= inverseScale;
            pointf.set((float) (dx * cos - dy * sin), (float) (dx * sin + dy
                    * cos));
        } else {
            double dx = point.x - center.x;
            double dy = point.y - center.y;
            dx *= inverseScale;
            dy *= inverseScale;
            pointf.set((float) dx, (float) (dy));
        }
        return pointf;
    }

    /**
     * Flips y so screen y points down, rotates in the opposite sense to mapToScreenInto, and adds
     * the pivot. For example, unrotated at 2 m/px with screenScale 1.5 and offset (400, 300), a
     * point 100 m east of center lands at x = 400 + 100 × 0.5 × 1.5 = 475.
     */
    public PointF mapToScreenScaledInto(MercatorPoint point, float offsetX, float offsetY,
                                        PointF pointf, float screenScale) {
        if (rotated) {
            double dx = point.x - center.x;
            double dy = point.y - center.y;
            dx = dx * inverseScale * screenScale;
            dy = dy * inverseScale * screenScale;
            dy = -dy;// flip
            pointf.set(offsetX + (float) (dx * cos + dy * sin), offsetY + (float) (dy * cos - dx * sin));
        } else {
            double dx = point.x - center.x;
            double dy = point.y - center.y;
            dx = dx * inverseScale * screenScale;
            dy = dy * inverseScale * screenScale;
            pointf.set(offsetX + (float) dx, offsetY - (float) dy);
        }
        return pointf;
    }

    /**
     * Ignores rotation even when the transform is rotated.
     */
    public PointF mapToScreenUnrotated(MercatorPoint point, PointF pointf) {
        double dx = point.x - center.x;
        double dy = point.y - center.y;
        dx *= inverseScale;
        dy *= inverseScale;
        pointf.set((float) dx, (float) dy);
        return pointf;
    }

    public void setMinZoom(double nM) {
        // The target is re-resolved only when it now lies below the new minimum.
        if (minZoom != nM) {
            minZoom = nM;
            if (targetZoom < minZoom) {
                setTargetZoom(targetZoom);
            }
        }
    }

    public void setRotation(float nR) {
        if (rotation != nR) {
            rotation = nR;
            // An exact 0 switches off the rotation math altogether.
            rotated = rotation != 0;
            updateRotation();
        }
    }

    /**
     * A real size change invalidates the bounds, because mapWidth and mapHeight scale with the
     * pivot size.
     */
    public void setSize(float width, float height) {
        if (pivotY != height || pivotX != width) {
            pivotY = height;
            pivotX = width;
            invalidateBounds();
        }
    }

    /**
     * Inverts mapToScreenScaledInto with screenScale 1: subtract the pivot, flip y, undo the
     * rotation and multiply by scale. For example, unrotated at 2 m/px with pivot (400, 300), the
     * screen point (500, 250) maps to center plus (200, 100) m.
     */
    public MercatorPoint screenToMapInto(PointF point, float offsetX, float offsetY,
                                         MercatorPoint mercatorPoint) {
        if (rotated) {
            mercatorPoint.setXY(center.x + (point.x - offsetX) * scale * cos
                            + (offsetY - point.y) * scale * sin,
                    center.y - (point.x - offsetX) * scale * sin
                            + (offsetY - point.y) * scale * cos
            );
        } else {
            mercatorPoint.setXY(center.x + (point.x - offsetX) * scale,
                    center.y + (offsetY - point.y) * scale
            );
        }
        return mercatorPoint;
    }

    /**
     * Only records the target; the effective zoom changes once updateZoom runs, which happens
     * immediately when attached.
     */
    public void setTargetZoom(double nZ) {
        targetZoom = nZ;
        invalidateZoom();
    }

    /**
     * Returns the bounding box associated with this transform and stores it in
     * bounds
     */
    public BoundingBox getRotatedBounds(BoundingBox bounds) {
        // Rotates each stored corner by the current angle about the coordinate origin, not about
        // center, and fills the caller's box with the enclosing rectangle.
        MercatorPoint p[] = new MercatorPoint[4];
        for (int i = 0; i < 4; i++) {
            p[i] = new MercatorPoint(corners[i].x * cos - corners[i].y * sin,
                    corners[i].x * sin + corners[i].y * cos);

        }
        bounds.setFromPoints(p);
        return bounds;
    }

    /**
     * Moves a map point by a pixel offset with screen y pointing down; offsetPoint from the center
     * equals screenOffsetToMap.
     */
    public MercatorPoint offsetPointRotated(MercatorPoint point, float dx, float dy,
                                            MercatorPoint mercatorPoint) {
        if (rotated) {
            mercatorPoint.setXY(point.x + dx * scale * cos - dy * scale
                    * sin, point.y - dx * scale * sin - dy * scale * cos
            );
        } else {
            mercatorPoint.setXY(point.x + dx * scale, point.y
                    - dy * scale
            );
        }
        return mercatorPoint;
    }

    /**
     * Moves the center by meters; bounds are invalidated and zoom is left alone.
     */
    public void translate(double dx, double dy) {
        center.offsetBy(dx, dy);
        invalidateBounds();
    }

    /**
     * The factor multiplies the meters-per-pixel resolution, so 0.5 zooms in one level, for
     * example from 10 to 11. Factors below 1e-7 jump straight to maxZoom. targetZoom and the
     * limits are not consulted here.
     */
    public void scaleBy(double factor) {
        if (factor < 0.0000001) {
            zoom = maxZoom;
            scale = baseResolution / Math.pow(2, zoom);
            inverseScale = 1.0 / scale;
        } else {
            scale *= factor;
            inverseScale = 1.0 / scale;
            zoom = (double) Math.log(baseResolution / scale)
                    * MercatorConstants.invLn2;
        }
        invalidateBounds();
    }

    public void detach() {
        // While detached, setters only mark state dirty.
        attached = false;
    }

    public boolean isClampingZoom() {
        return clampZoom;
    }

    /**
     * Copies the derived state as well, so the copy is usable without a refresh. targetZoom,
     * zoomDirty, snapZoom, clampZoom and zoomClamped are not copied, and corners are copied only
     * when rotated.
     */
    public void copyFrom(MapTransform transform2) {
        attached = transform2.attached;
        center.x = transform2.center.x;
        center.y = transform2.center.y;
        rotation = transform2.rotation;
        cos = transform2.cos;
        sin = transform2.sin;
        bounds.copyFrom(transform2.bounds);
        pivotX = transform2.pivotX;
        pivotY = transform2.pivotY;
        zoom = transform2.zoom;
        scale = transform2.scale;
        inverseScale = transform2.inverseScale;
        minZoom = transform2.minZoom;
        maxZoom = transform2.maxZoom;
        baseResolution = transform2.baseResolution;
        mapWidth = transform2.mapWidth;
        mapHeight = transform2.mapHeight;
        boundsDirty = transform2.boundsDirty;
        rotated = transform2.rotated;
        if (rotated) {
            for (int i = 0; i < 4; i++) {
                corners[i].x = transform2.corners[i].x;
                corners[i].y = transform2.corners[i].y;
            }
        }
    }

    public void attach() {
        // refresh() brings the zoom, scale and bounds deferred while detached up to date.
        attached = true;
        refresh();
    }

    public boolean hasSameBounds(MapTransform transform2) {
        // Compares the view's size in meters and its center, not the bounding box; rotation is
        // compared separately.
        return (mapWidth == transform2.mapWidth)
                && (mapHeight == transform2.mapHeight)
                && center.equals(transform2.center);
    }

    public boolean hasSameRotation(MapTransform transform2) {
        return rotation == transform2.rotation;
    }

    public boolean hasSameZoom(MapTransform transform2) {
        return zoom == transform2.zoom;
    }

    public void refresh() {
        // Zoom goes first because a zoom change marks the bounds dirty for updateCorners.
        updateZoom();
        updateCorners();
    }

    /**
     * Returns the bounding box associated with this transform
     */
    public BoundingBox getBounds() {
        // Returns the live box, which may be stale while detached.
        return bounds;
    }

    public MercatorPoint getCenter() {
        return center;
    }

    public MercatorPoint screenOffsetToMap(float offsetX, float offsetY) {
        return screenOffsetToMapInto(new MercatorPoint(0, 0), offsetX,
                offsetY);
    }

    public MercatorPoint screenOffsetToMapInto(MercatorPoint mercatorPoint,
                                               float offsetX, float offsetY) {
        // The offset is taken from the center with screen y pointing down, rotated like
        // offsetPointRotated.
        if (rotated) {
            mercatorPoint.setXY(center.x + offsetX * scale * cos - offsetY
                            * scale * sin,
                    center.y - offsetY * scale * cos
                            - offsetX * scale * sin
            );
        } else {
            mercatorPoint.setXY(center.x + offsetX * scale, center.y
                    - offsetY * scale
            );
        }
        return mercatorPoint;
    }

    public double getCos() {
        return cos;
    }

    public double getMapHeight() {
        return mapHeight;
    }

    public double getBoundsHeight() {
        return bounds.height();
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    public double getMinZoom() {
        return minZoom;
    }

    public float getRotation() {
        return rotation;
    }

    public double getScale() {
        return scale;
    }

    public double resolutionForZoom(double nR) {
        // For example, with a 256-pixel map, zoom 1 gives about 78271.52 m per pixel.
        return (double) baseResolution / (double) Math.pow(2, nR);
    }

    public double getSin() {
        return sin;
    }

    public MercatorPoint offsetPoint(MercatorPoint point, float screenX, float screenY) {
        return offsetPointRotated(point, screenX, screenY,
                new MercatorPoint(0, 0));
    }

    public MapTransform(MapTransform mapTransform) {
        // this() allocates the corner points first, since copyFrom writes into them.
        this();
        copyFrom(mapTransform);
    }

    public MapTransform(MercatorPoint point, float width, float height, double nZ, int mapSize,
                        float nR) {
        this();
        // Attached from the start, so invalidateBounds below computes the corners and bounds
        // immediately.
        attached = true;
        center.x = point.x;
        center.y = point.y;
        // The resolution at zoom 0 is the equatorial circumference over mapSize pixels; 256 gives
        // about 156543.03 m per pixel.
        baseResolution = 40075016.68557849 / mapSize;
        pivotX = width;
        pivotY = height;
        zoom = nZ;
        targetZoom = nZ;
        scale = baseResolution / Math.pow(2, zoom);
        inverseScale = 1.0 / scale;
        rotation = nR;
        rotated = rotation != 0;
        updateRotation();
        minZoom = 0;
        maxZoom = 28;
        snapZoom = clampZoom = false;
        invalidateBounds();
    }

    /**
     * Only allocates the corner points; all other fields keep Java defaults, detached with zero
     * scale, until copyFrom or another constructor fills them.
     */
    public MapTransform() {
        for (int i = 0; i < 4; i++) {
            corners[i] = new MercatorPoint(0, 0);
        }
    }
}
