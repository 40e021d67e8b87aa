package polyline;

import app.geo.BoundingBox;
import app.geo.PixelBounds;
import app.geo.QuadTreeNode;
import app.geo.TileKey;
import app.geo.TileProjection;

import java.util.ArrayList;

/**
 * Splits a polyline level into path groups that fit into textures at a given resolution.
 */
public class PolylineTiler {
    private ArrayList clipped;
    private QuadTreeNode labelRenderer;
    
    public PolylineTiler (TextureCache target, PolylineLevel source, double resolution, float strokeWidth, TileProjection projection) {
        // With no points, clipped stays null and collect then adds nothing when labelRenderer is
        // null as well.
        if (!source.hasPoints()) return;
        clipped = new ArrayList();
    
        if (projection != null) {
            TileKey key = new TileKey(0, 0, projection.getZoom());
            labelRenderer = new QuadTreeNode(key);
        } else {
            labelRenderer = null;
        }
    
        tile(target, source, resolution, strokeWidth, projection);
    }
    
    
    /**
     * Walks the points in chunks whose bounding box fits the texture capacity minus the stroke,
     * cutting mid-segment where needed.
     */
    private void tile(TextureCache target, PolylineLevel source, double resolution, float strokeWidth, TileProjection projection) {
        ArrayList points = source.points;
        RoutePoint p0 = ((RoutePoint)points.get(0));
        ArrayList scratch = new ArrayList();
        int totalPoints = points.size() - 1;
        // Example: capacity 512, stroke 10 and resolution 2 give a Mercator box limit of (512 -
        // 10) * 2 = 1004.
        double maxSize = (target.capacity - strokeWidth) * resolution;
        float maxLength = (float) (strokeWidth * resolution);
        Cursor2 c0 = new Cursor2();
    
        int z0 = 0;
        if (projection != null)
            z0 = projection.getZoom();
    
        PathGroup g = new PathGroup(target.nextId(), target.capacity);
        // The loop keeps going while the cursor is short of the last point, or still sits
        // mid-segment after a cut.
        while (c0.getIndex() != totalPoints || c0.isAtEnd()) {
            boolean crossTiles = c0.isAtEnd();
            int previousIndex = c0.getIndex();
            c0 = advance(p0.x, p0.y, points, crossTiles, previousIndex, maxSize, maxLength, c0);
    
            int numSegments = c0.getIndex() - previousIndex;
            // build a subset of points to construct the chunk
            scratch.clear();
            // One extra slot for p0 plus one for the interpolated cut point when the chunk ends
            // mid-segment.
            scratch.ensureCapacity(numSegments + 1 + (c0.isAtEnd() ? 1 : 0));
            scratch.add(p0);
            if (numSegments > 0) scratch.addAll(points.subList(previousIndex + 1, c0.getIndex() + 1));
    
            // add interpolated point
            if (c0.isAtEnd()) {
                // The next chunk starts at this interpolated point, so consecutive chunks join
                // without a gap.
                p0 = RoutePoint.interpolate((RoutePoint) points.get(c0.getIndex()), (RoutePoint) points.get(c0.getIndex() + 1), c0.getOffset());
                scratch.add(p0);
            } else {
                p0 = (RoutePoint) points.get(c0.getIndex());
            }
            c0.getBounds().extendTo(p0.x, p0.y);
    
            PathChunk chunk = PathChunk.build(scratch, c0.getBounds(), resolution, target.capacity, strokeWidth);
            // A chunk that doesn't fit, or has another orientation, closes the current group and
            // starts a fresh one.
            if (!g.addChunk(chunk)) {
                clipped.add(g);
                if (projection != null) {
                    PixelBounds pb = projection.toPixels(g.getBounds(), z0);
                    labelRenderer.insert(g, pb, source.level);
                }
                // build a new group from last chunk
                g = new PathGroup(target.nextId(), target.capacity);
                g.addChunk(chunk);
            }
        }
        // The last group is added only if it holds chunks.
        if (g.chunkCount() > 0) {
            clipped.add(g);
            if (projection != null) {
                PixelBounds pb = projection.toPixels(g.getBounds(), z0);
                labelRenderer.insert(g, pb, source.level);
            }
        }
    }
    
    /**
     * Advances the iterator while the tile size is smaller than maxSize
     *
     * @param ini        the x coordinate of the first point in the tile
     * @param previous   the y coordinate of the first point in the tile
     * @param data       The point source
     * @param crossTiles whether the previous chunk stopped between two points
     * @param start      Starting point for the search
     * @param maxSize    maximum size the bounding box can grow
     * @param maxLength  maximum length the chunk can be
     * @param result      result object
     * @return the updated cursor
     */
    private Cursor2 advance(double ini, double previous, ArrayList data, boolean crossTiles, int start, double maxSize, float maxLength, Cursor2 result) {
        
        BoundingBox g0 = new BoundingBox(ini, previous, ini, previous);
        result.getBounds().setBounds(ini, previous, ini, previous);
        RoutePoint p0 = null;
        boolean more = false;
        int end = data.size() - 1;
        // Scans forward from start, growing the box one point at a time until it is wider or
        // taller than maxSize.
        for (int i = start; i < end; ++i) {
            // extend the box
            p0 = (RoutePoint) data.get(i + 1);
            g0.extendTo(p0.x, p0.y);
            // check if the bbox is too big and break
            if (g0.width() > maxSize || g0.height() > maxSize) {
                more = true;
                start = i;
                break;
            }
            // update the current bounding box
            result.getBounds().copyFrom(g0);
        }
        
        if (!more) {
            // end of the traversal, tiles are over
            result.getBounds().copyFrom(g0);
            // No overflow means every remaining point fits, so the cursor moves to the last point
            // with no cut.
            result.setIndex(end);
            result.setAtEnd(false);
            result.setOffset(((RoutePoint)data.get(end)).distance);
            return result;
        }
        
        // last point that still fit in the box
        RoutePoint p1 = (RoutePoint)data.get(start);
        // compute the maximum offset to extend the chunk
        float length = p0.distance - p1.distance;
        float offset = length;
        if (g0.width() > maxSize) {
            // Linear proportion along the segment p1 to p0, giving the distance where the box edge
            // reaches maxSize on the side the segment leaves by.
            offset =  (float) ((p0.x > result.getBounds().east ?
                    length * (result.getBounds().west + maxSize - p1.x) / (p0.x - p1.x) :
                    length * (result.getBounds().east - maxSize - p1.x) / (p0.x - p1.x)));
            offset = offset < length ? offset : length;
        }
        if (g0.height() > maxSize) {
            float offsetHeight = (float) ((p0.y > result.getBounds().north ?
                    length * (result.getBounds().south + maxSize - p1.y) / (p0.y - p1.y) :
                    length * (result.getBounds().north - maxSize - p1.y) / (p0.y - p1.y)));
            // The smaller of the horizontal and vertical limits is kept so that both dimensions
            // fit.
            offset = offsetHeight < offset ? offsetHeight : offset;
        }
        
        // A cut closer than a stroke width would make a sliver chunk, so the cut moves back into
        // the previous segment.
        if (offset < maxLength) {
            // too short a remainder: step back into the previous segment, by at most maxLength
            start--;
            p0 = (RoutePoint) data.get(start);
            length = p1.distance - p0.distance;
            // Backs off by maxLength, or by half the previous segment when it is no more than 2 *
            // maxLength long.
            result.setOffset(p1.distance - (float)(length > 2 * maxLength ? maxLength : length * 0.5));
        } else
            // stop within the segment at the computed offset
            result.setOffset(p1.distance + offset);
        
        result.setIndex(start);
        result.setAtEnd(true);
        
        return result;
    }
    
    /**
     * Uses the quad-tree query when a projection was given; otherwise it returns every group.
     */
    public void collect(PixelBounds bounds, ArrayList dst) {
        if (labelRenderer != null)
            labelRenderer.collectItems(bounds, dst);
        else if (clipped != null) dst.addAll(clipped);
    }
    
    /**
     * Scan state between chunks: last index, whether the chunk ended mid-segment, the distance
     * offset of that cut, and the chunk box.
     */
    private class Cursor2 {
        private BoundingBox bounds;
        private int index;
        private boolean atEnd;
        private float offset;
        
        public Cursor2() {
            bounds = new BoundingBox();
            atEnd = false;
            index = 0;
            offset = 0f;
        }
    
        BoundingBox getBounds() {
            return bounds;
        }
    
        float getOffset() {
            return offset;
        }
    
        int getIndex() {
            return index;
        }
    
        boolean isAtEnd() {
            return atEnd;
        }
    
        void setOffset(float offset) {
            this.offset = offset;
        }
    
        void setIndex(int index) {
            this.index = index;
        }
    
        void setAtEnd(boolean atEnd) {
            this.atEnd = atEnd;
        }
    }
}
