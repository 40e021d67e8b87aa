/*
 * Packs path chunks side by side into one texture-sized strip and keeps the union of their
 * Mercator extents. PolylineTiler feeds chunks through addChunk until one is refused,
 * updateVisible tests them against the view, and refresh repaints dirty chunks with a Painter.
 * setZoom marks every chunk dirty whenever the stored zoom changes, and groups count as equal when
 * their keys match.
 */
package polyline;

import app.geo.BoundingBox;

import com.meldetec.library.extensions.map.MapRenderer;

import java.util.ArrayList;

/**
 * Groups path chunks stacked into one texture
 */
public class PathGroup {
    private BoundingBox bounds;
    private ArrayList chunks;
    private boolean visible;
    private int length;
    private int capacity;
    /**
     * True only while the group holds exactly one chunk, so updateVisible can test that chunk
     * alone.
     */
    private boolean fresh;
    private int key;
    private int orientation;
    private int zoom;
    
    public PathGroup(int key, int capacity) {
        this.key = key;
        bounds = new BoundingBox();
        this.capacity = capacity;
        chunks = new ArrayList();
        visible = false;
        length = 0;
        fresh = false;
        zoom = 0;
    }
    
    /**
     * Adds a new polyline to the group if there's enough room.
     *
     * @param chunk the polyline snippet being added
     * @return true if the chunk has been added, false on not enough room available or a different orientation
     */
    public boolean addChunk(PathChunk chunk) {
        // The first chunk is accepted whatever its thickness; later ones must share its
        // orientation and still fit, e.g. with capacity 512 five chunks 100 thick fill 500 and a
        // sixth is refused since 512 < 600.
        int dy = chunk.getThickness();
        
        if (chunks.size() == 0) {
            // copy the bounds on first element
            bounds.copyFrom(chunk.getExtent());
            orientation = chunk.getOrientation();
            fresh = true;
        } else if (chunk.getOrientation() != orientation || capacity < (length + dy)) {
            return false;
        } else {
            bounds.union(chunk.getExtent());
            fresh = false;
        }

        // Horizontal strips stack downward and vertical strips rightward, each at the running
        // length.
        if (orientation == 0) chunk.moveTo(0, length);
        else chunk.moveTo(length, 0);
        
        length += dy;
        chunks.add(chunk);
        
        return true;
    }
    
    public boolean updateVisible(BoundingBox viewBounds) {
        if (fresh) visible = ((PathChunk)chunks.get(0)).checkIntersects(viewBounds);
        else {
            visible = false;
            // Every chunk is tested without stopping at the first hit, because each caches its own
            // intersection flag.
            for (Object c : chunks) {
                PathChunk chunk = (PathChunk) c;
                if (chunk.checkIntersects(viewBounds)) visible = true;
            }
        }
        return visible;
    }
    
    public BoundingBox getBounds() { return bounds; }
    
    public int chunkCount() { return chunks.size(); }
    
    public int getKey() { return key; }
    
    public ArrayList getChunks() { return chunks; }
    
    public int getCapacity() { return capacity; }
    
    public int getZoom() { return zoom; }
    
    public void setZoom(int zoom) {
        if (this.zoom != zoom) {
            this.zoom = zoom;
            
            for (Object c : chunks) {
                PathChunk chunk = (PathChunk) c;
                chunk.markDirty();
            }
        }
    }

    public void refresh (Painter state, MapRenderer map) {
        boolean refreshed = false;
        for(Object c : chunks) {
            PathChunk chunk = (PathChunk)c;
            // draw is evaluated first in the condition, so every chunk can repaint even after
            // refreshed is set.
            if (chunk.draw(state) && !refreshed)
                refreshed = true;
        }
        
        // A changed zoom from the painter marks all chunks dirty for the next refresh.
        if (refreshed)
            setZoom(state.zoomScale(zoom, map));
    }
    
    @Override
    public boolean equals (Object o) {
        return this == o || (o instanceof PathGroup && key == ((PathGroup) o).key);
    }
    
    @Override
    public int hashCode () {
        return key;
    }
}
