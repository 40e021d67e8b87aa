/*
 * Draws a route polyline as cached texture groups whose stroke width follows the map zoom. The
 * constructor computes Mercator bounds and a projection from the points, setLevels parses zoom
 * ranges that update interpolates between, and build creates one PolylineTiler per zoom from the
 * stored levels and stroke width. build must run before draw first collects groups. draw plots the
 * groups collected from the tiler for the current zoom, putting newly visible ones into the
 * TextureCache and repainting them before the renderer draws them.
 */
package polyline;

import app.geo.BoundingBox;
import app.geo.MercatorConstants;
import app.geo.PixelBounds;
import app.geo.TileProjection;

import com.meldetec.library.extensions.map.MapRenderer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Represents a plottable polyline displayed on the map.
 */
public class PolylineOverlay {
    private boolean paused = false;
    private BoundingBox bounds = new BoundingBox();
    private BoundingBox visibleBounds = new BoundingBox();
    private int fillColor;
    private int strokeColor;
    private int selectedIndex;
    private float strokeWidth;
    private int minZoom;
    private int baseLevel;
    
    private ArrayList points;
    private ArrayDeque highlighted = new ArrayDeque();
    private ArrayList lines = new ArrayList();
    private ArrayList levels;
    
    private TileProjection projection;
    private ArrayList tiles;
    
    /**
     * Zoom ranges sorted by start zoom, or null when at most one range was given and currentRange
     * alone applies.
     */
    private ArrayList ranges = null;
    private int levelIndex;
    private ZoomRange currentRange = new ZoomRange();
    /**
     * Cached for the pair at levelIndex and levelIndex + 1, so update does not recompute them.
     */
    private double zoomSpan, deltaX, deltaY, deltaZ;
    
    
    public PolylineOverlay (ArrayList points, ArrayList levels) {
        // An empty list is stored as null, so initBounds leaves the bounds at their default.
        this.points = (points != null && points.size() > 0) ? points : null;
        this.levels = levels;
        // The first level's number is the lowest zoom build will start from.
        baseLevel = (levels != null && levels.size() > 0) ? ((PolylineLevel)levels.get(0)).level : 0;
        initBounds();
        computeStrokeWidth();
    }
    
    private void updateLevel(double zoom) {
        
        // Moving down: step back while the range start lies above zoom, e.g. starts 5, 10, 15 at
        // index 2 with zoom 7 end at index 0. At exactly a start, such as zoom 10 from index 1,
        // the lower pair 5–10 is chosen, whose end gives the same values.
        if (levelIndex > 0 && ZoomRange.getZoomStart((ZoomRange) ranges.get(levelIndex)) >= zoom) {
            do {
                --levelIndex;
            } while (levelIndex > 0 && ZoomRange.getZoomStart((ZoomRange) ranges.get(levelIndex)) > zoom);
            
        } else {
            // Moving up: return unless the next range starts below zoom; from index 0 with zoom 12
            // the loop stops at index 1.
            if (levelIndex >= ranges.size() - 1 || !(ZoomRange.getZoomStart((ZoomRange) ranges.get(levelIndex + 1)) < zoom))
                return;
            
            while (++levelIndex < ranges.size() - 1 && ZoomRange.getZoomStart((ZoomRange) ranges.get(levelIndex + 1)) < zoom);
            
            // The last range has no upper neighbour, so no deltas are computed and update copies
            // that range as is.
            if (levelIndex >= ranges.size() - 1)
                return;
        }
        
        computeDeltas((ZoomRange) ranges.get(levelIndex), (ZoomRange) ranges.get(levelIndex + 1));
    }
    
    private PolylineTiler tileAt(int zoom) {
        int index;
        
        // Clamps to the built tilers, e.g. minZoom 3 with 16 tilers maps zoom 1 to index 0 and
        // zoom 20 to index 15.
        if (zoom < minZoom)
            index = 0;
        else if (zoom - minZoom < tiles.size())
            index = zoom - minZoom;
        else
            index = tiles.size() - 1;
        
        return (PolylineTiler)tiles.get(index);
    }
    
    
    private void initBounds() {
        if (points != null && points.size() > 0) {
            // The box starts as the first point and grows to cover every point.
            bounds.west = ((RoutePoint) points.get(0)).getX();
            bounds.south = ((RoutePoint) points.get(0)).getY();
            bounds.east = bounds.west;
            bounds.north = bounds.south;
            for (Object o : points) {
                RoutePoint point = (RoutePoint) o;
                bounds.extendTo(point.x, point.y);
            }
        }
        projection = new TileProjection(bounds);
    }
    
    
    private void computeDeltas (ZoomRange z0, ZoomRange z1) {
        // Interpolation is exponential in zoom, and this denominator 2^(z1 − z0) − 1 is, e.g., 3
        // for starts 10 and 12.
        zoomSpan = Math.pow(2, ZoomRange.getZoomStart(z1) - ZoomRange.getZoomStart(z0)) - 1.0;
        deltaX = ZoomRange.getWidthScale(z1) - ZoomRange.getWidthScale(z0);
        deltaY = ZoomRange.getHeightScale(z1) - ZoomRange.getHeightScale(z0);
        deltaZ = ZoomRange.getLineWidth(z1) - ZoomRange.getLineWidth(z0);
    }
    
    
    private void computeStrokeWidth() {
        // With no ranges the single range's line width is used, otherwise the largest over all
        // ranges; the result is doubled, e.g. widths 3 and 8 give 16 and the default range gives
        // 20.
        strokeWidth = (ranges == null ? ZoomRange.getLineWidth(currentRange) : (strokeWidth = 0));
        
        if (ranges != null)
            for (Object r : ranges) {
                ZoomRange zoom = (ZoomRange)r;
                if (ZoomRange.getLineWidth(zoom) > strokeWidth) strokeWidth = ZoomRange.getLineWidth(zoom);
            }
        
        strokeWidth *= 2;
    }
    
    /**
     * Plots the visible path groups of the track.
     *
     * @param renderer the map renderer
     * @param recorder the cache owning the OpenGL textures
     * @param state the painter used for the frame
     * @param zoom the current map zoom level
     * @param forceRedraw forces the visible groups to be collected again
     */
    public void draw (MapRenderer renderer, TextureCache recorder, Painter state, int zoom, boolean forceRedraw) {
        if (paused || (!bounds.intersects(renderer.getVisibleBounds())))
            return;
        BoundingBox g0 = renderer.getVisibleBounds();
        
        // Groups are collected again only when forced, or while animating once the view has left
        // the area last collected; otherwise the previous list is reused.
        if (forceRedraw || (renderer.isAnimating() && !visibleBounds.intersects(g0))) {
            PixelBounds px0 = projection.toPixels(g0, zoom);
            px0.expandTo(0, 0);
            // Stores the collected area so later frames can tell when the view has left it.
            projection.toMercatorBox(px0, visibleBounds);
            lines.clear();
            tileAt(zoom).collect(px0, lines);
        }
        
        highlighted.clear();
        int numElements = 0;

        // groups missing from the cache go first so that they get cached below
        for (Object t : lines) {
            PathGroup chunkArray = (PathGroup) t;
            if (chunkArray.updateVisible(g0)) {
                if (recorder.get(chunkArray.getKey()) != null) {
                    highlighted.add(chunkArray);
                    continue;
                }
                // Uncached visible groups are pushed to the front and cached ones appended, so the
                // first numElements entries are exactly the uncached groups.
                highlighted.push(chunkArray);
                ++numElements;
            }
        }
        
        if (highlighted.size() > 0) {
            float pixelScale = (float)(renderer.convertScale(zoom) / renderer.getContentScale());
            state.setFillColor(fillColor);
            // The width is evaluated at the current zoom and then turned into pixels.
            state.setStrokeWidth(getWidthAt(zoom) / pixelScale);
            state.setStroke(false);
            
            for (Object h : highlighted) {
                PathGroup chunkArray = (PathGroup) h;
                // Putting a group may evict older entries from the LRU cache, which queues their
                // texture deletions.
                if (numElements > 0) {
                    recorder.put(chunkArray.getKey(), chunkArray);
                    --numElements;
                }
                
                // Dirty chunks are repainted with the stroke set above before the renderer draws
                // the group.
                chunkArray.refresh(state, renderer);
                renderer.drawGroup(chunkArray, pixelScale);
            }
        }
    }
    
    
    public void build (TextureCache recorder, float minZoom, float maxZoom, float mapDensity) {
        if (levels == null) throw new NullPointerException("levels == null");
        
        this.minZoom = Math.max((int)Math.floor(minZoom), baseLevel);
        // One tiler per zoom from minZoom up to maxZoom raised by mapDensity's log scaled by
        // invLn2, e.g. maxZoom 18, density 1 and minZoom 3 give 16.
        int levelCount = (int)Math.ceil(maxZoom + Math.log(mapDensity) * MercatorConstants.invLn2) - this.minZoom + 1;
        tiles = new ArrayList(levelCount);

        // k starts at the level matching minZoom's offset from the base level and then advances
        // one per zoom, repeating the last level once the list runs out.
        int k = Math.min(this.minZoom - baseLevel, levels.size() - 1);
        for (int i = 0; i < levelCount; ++i) {
            // Resolution halves with each zoom step and grows with mapDensity; strokeWidth is read
            // here, so setLevels must come first to affect tiling.
            double resolution = 156543.03392804097 * mapDensity / Math.pow(2, this.minZoom + i);
            tiles.add(new PolylineTiler(recorder, (PolylineLevel)levels.get(k),
                    resolution, strokeWidth * mapDensity, projection));
            if (k < levels.size() - 1)
                ++k;
        }
    }
    
    
    /**
     * The width of the track for the last updated zoom.
     *
     * @return the current width scale
     */
    public float getStrokeWidth () { return ZoomRange.getWidthScale(currentRange); }
    
    public float getWidthAt (double zoom) {
        update(zoom);
        return getStrokeWidth();
    }
    
    public void setColor (int color) {
        // The stroke colour is made fully opaque while the fill, which draw uses, gets alpha 0xc0;
        // the incoming alpha is discarded.
        strokeColor = 0xff000000 | (color & 0xffffff);
        selectedIndex = -1;
        fillColor = 0xc0000000 | (color & 0xffffff);
    }
    
    
    public void setPaused (boolean enabled) { paused = enabled; }
    
    /**
     * Sets the level range settings for the track
     *
     * @param str the string describing the zooming scale
     */
    public void setLevels (String str) {
        
        if (str != null && str.length() > 0) {
            // Ranges are separated by semicolons and each is parsed by ZoomRange.parse, e.g.
            // "4|10;10|12" gives two ranges.
            String[] arr = str.split(";");
            // A single range disables interpolation and replaces currentRange directly.
            if (arr.length == 1) {
                ranges = null;
                currentRange.parse(arr[0]);
            } else {
                if (ranges == null)
                    ranges = new ArrayList<>(arr.length);
                else {
                    ranges.clear();
                    ranges.ensureCapacity(arr.length);
                }
                for (String s : arr)
                    ranges.add(new ZoomRange(s));
                // Sorting by start zoom lets updateLevel walk the list in order; the index and
                // deltas restart at the first pair.
                Collections.sort(ranges);
                levelIndex = 0;
                computeDeltas((ZoomRange) ranges.get(0), (ZoomRange) ranges.get(1));
            }
        } else ranges = null;
        computeStrokeWidth();
    }
    
    
    /**
     * Sets the screen width of the track according to the current map zoom.
     *
     * @param zoom the current map zoom level.
     */
    public void update(double zoom) {
        // Without ranges currentRange is left untouched.
        if (ranges != null) {
            updateLevel(zoom);
            
            // Before the first start or at the last range, that range's values are copied; in
            // between each value rises by delta × (2^(zoom − z0) − 1) / zoomSpan, e.g. widths 4 at
            // zoom 10 and 10 at zoom 12 give 4 + 6/3 = 6 at zoom 11.
            if (levelIndex == ranges.size() - 1 || (levelIndex == 0 && ZoomRange.getZoomStart((ZoomRange) ranges.get(0)) >= zoom)) {
                currentRange.copyFrom((ZoomRange) ranges.get(levelIndex));
            } else {
                ZoomRange.setWidthScale(currentRange, ZoomRange.getWidthScale((ZoomRange) ranges.get(levelIndex)) +
                        (float) (deltaX * ((Math.pow(2, zoom - ZoomRange.getZoomStart((ZoomRange) ranges.get(levelIndex))) - 1.0) / zoomSpan)));
                ZoomRange.setHeightScale(currentRange, ZoomRange.getHeightScale((ZoomRange) ranges.get(levelIndex)) +
                        (float) (deltaY * ((Math.pow(2, zoom - ZoomRange.getZoomStart((ZoomRange) ranges.get(levelIndex))) - 1.0) / zoomSpan)));
                ZoomRange.setLineWidth(currentRange, ZoomRange.getLineWidth((ZoomRange) ranges.get(levelIndex)) +
                        (float) (deltaZ * ((Math.pow(2, zoom - ZoomRange.getZoomStart((ZoomRange) ranges.get(levelIndex))) - 1.0) / zoomSpan)));
            }
        }
    }
    
    
    /**
     * Stroke settings that apply from a given zoom level on.
     */
    
    private static class ZoomRange implements Comparable {
        private float zoomStart;
        private float widthScale;
        private float heightScale;
        private float lineWidth;
        
        public ZoomRange() {
            zoomStart = 0.0f;
            widthScale = heightScale = 6.0f;
            lineWidth = 10.0f;
        }
    
        static float getZoomStart(ZoomRange zoomRange) {
            return zoomRange.zoomStart;
        }
    
        static float getWidthScale(ZoomRange zoomRange) {
            return zoomRange.widthScale;
        }
    
        static float getHeightScale(ZoomRange zoomRange) {
            return zoomRange.heightScale;
        }
    
        static float getLineWidth(ZoomRange zoomRange) {
            return zoomRange.lineWidth;
        }
    
        static void setWidthScale(ZoomRange zoomRange, float widthScale) {
            zoomRange.widthScale = widthScale;
        }
    
        static void setHeightScale(ZoomRange zoomRange, float heightScale) {
            zoomRange.heightScale = heightScale;
        }
    
        static void setLineWidth(ZoomRange zoomRange, float lineWidth) {
            zoomRange.lineWidth = lineWidth;
        }
    
        public ZoomRange(String str) { parse(str); }
        
        @Override
        public int compareTo(Object o) { return compareStart((ZoomRange)o); }
        
        public int compareStart(ZoomRange range) {
            return zoomStart < range.zoomStart ? -1 : (zoomStart > range.zoomStart ? 1 : 0);
        }
        
        public void copyFrom(ZoomRange range) {
            widthScale = range.widthScale;
            heightScale = range.heightScale;
            lineWidth = range.lineWidth;
            zoomStart = range.zoomStart;
        }

        /**
         * Fields are width|zoomStart|lineWidth|heightScale; a missing zoom start becomes 0 and a
         * missing line width or height scale takes the width, e.g. "4|10" gives start 10 and all
         * three widths 4.
         */
        public void parse(String str){
            String[] arr = str.split("\\|");
            widthScale = Float.parseFloat(arr[0]);
            zoomStart = arr.length > 1 ? Float.parseFloat(arr[1]) : 0f;
            lineWidth = arr.length > 2 ? Float.parseFloat(arr[2]) : widthScale;
            heightScale = arr.length > 3 ? Float.parseFloat(arr[3]) : widthScale;
        }
    }
}
