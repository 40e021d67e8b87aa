package polyline;

import android.graphics.Path;
import android.graphics.Rect;

import app.geo.BoundingBox;
import app.geo.MercatorPoint;

import java.util.ArrayList;
import java.util.Iterator;

public class PathChunk {
    
    private MercatorPoint center;
    private Path path;
    private Rect bounds;
    private BoundingBox extent;
    private boolean intersecting;
    private boolean dirty;
    private int lastRound;
    private int orientation;
    
    /**
     * Orientation follows the longer side, so chunks stack along their thin direction.
     */
    private PathChunk(BoundingBox e0) {
        extent = new BoundingBox(e0);
        center = e0.center();
        dirty = true;
        lastRound = -1;
        intersecting = false;
        // 0: horizontal strip, 1: vertical strip
        orientation = extent.width() > extent.height() ? 0 : 1;
    }
    
    /**
     * Builds a {@link PathChunk} from a set of {@link RoutePoint}s
     *
     * @param points the polyline's points in Mercator coordinates
     * @param g0 the polyline's bounding box
     * @param scale the zoom scaling from Mercator coordinates
     * @param maxSize the maximum extent each OpenGL texture can have
     * @param padding additional padding (if needed)
     * @return a chunk spawned from the given points
     */
    public static PathChunk build (ArrayList points, BoundingBox g0, double scale, int maxSize, float padding) {
    
        PathChunk chunk = new PathChunk(g0);
        // Converts Mercator units to pixels at this scale.
        double constant = 1.0 / scale;
        // four extra pixels across the strip
        if (chunk.orientation == 0)
            chunk.bounds = new Rect(0, 0, Math.min(maxSize, (int) Math.ceil(chunk.extent.width() * constant + padding)),
                    Math.min(maxSize, (int) Math.ceil(chunk.extent.height() * constant + padding) + 4));
        else
            chunk.bounds = new Rect(0, 0, Math.min(maxSize, (int) Math.ceil(chunk.extent.width() * constant + padding) + 4),
                    Math.min(maxSize, (int) Math.ceil(chunk.extent.height() * constant + padding)));
        chunk.path = new Path();
        
        if (points.size() > 1) {
            Iterator i0 = points.listIterator();
            RoutePoint p0 = ((RoutePoint) i0.next());
            
            // Y is flipped because screen y grows downward, and the path is centred on the
            // extent's centre.
            chunk.path.moveTo((float)((p0.x - chunk.center.x) * constant), (float)((chunk.center.y - p0.y) * constant));
            
            while (i0.hasNext()) {
                p0 = (RoutePoint) i0.next();
                chunk.path.lineTo((float)((p0.x - chunk.center.x) * constant), (float)((chunk.center.y - p0.y) * constant));
            }
        }
        
        return chunk;
    }
    
    /**
     * Checks if a bounding box intersects with polyline bounding box and caches the result
     *
     * @param g0 a bounding box in Mercator coordinates
     * @return a boolean indicating if the polyline bounding box intersects with the provided bounding box
     */
    public boolean checkIntersects(BoundingBox g0) {
        intersecting = extent.intersects(g0);
        return isIntersecting();
    }
    
    /**
     * Draws the path when it is dirty or the painter's rounded stroke width changed
     *
     * @param state the painter used for rendering
     * @return a boolean that indicates if the chunk has been drawn
     */
    public boolean draw(Painter state) {
        int zoomInt =  Math.round(state.getStrokeWidth());
        // Redraws only when dirty or when the rounded stroke width changed since the last draw.
        if (!dirty && lastRound == zoomInt) return false;
        lastRound = zoomInt;

        state.setClip(bounds);
        // The path is centred on the chunk's rect, which moveTo placed inside the group texture.
        state.drawPath(path, bounds.exactCenterX(), bounds.exactCenterY());

        dirty = false;
        return true;
    }
    
    public BoundingBox getExtent() { return extent; }
    
    public MercatorPoint getCenter() { return center; }
    
    public int getOrientation () { return orientation; }
    
    public Rect getRect() { return bounds; }
    
    public int getThickness() { return orientation == 0 ? bounds.height() : bounds.width(); }
    
    public boolean isIntersecting() { return intersecting; }
    
    public void markDirty() { dirty = true; }
    
    public void moveTo (int x, int y) {
        bounds.offsetTo(x, y);
    }
}
