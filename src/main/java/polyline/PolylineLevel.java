/*
 * Holds the route points used from one level on; levels sort ascending by their level number.
 */
package polyline;

import java.util.ArrayList;

/**
 * The route points used from a given level on.
 */
public class PolylineLevel implements Comparable {
    
    protected ArrayList points;
    protected int level;
    
    public PolylineLevel (int level, int initialSize) { points = new ArrayList(initialSize); this.level = level; }
    
    public void addPoint(RoutePoint p) { points.add(p); }
    
    public int compareLevel(PolylineLevel other) { return level - other.level; }
    
    public ArrayList getPoints() { return points; }
    
    @Override
    public int compareTo(Object o) { return compareLevel((PolylineLevel) o); }
    
    public int pointCount() { return points.size(); }
    
    /**
     * False for a null list and for an empty one; PolylineTiler skips tiling when this is false.
     */
    public boolean hasPoints() { return points != null && points.size() > 0; }
}
