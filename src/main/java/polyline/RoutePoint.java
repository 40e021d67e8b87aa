package polyline;

import app.params.AttributeReader;

/**
 * A point of a route in Mercator coordinates.
 */
public class RoutePoint {
    protected float z;         // Altitude
    /**
     * Interpolation and chunk cutting are both driven by this value; -1 when the attribute is
     * missing.
     */
    protected float distance;  // Horizontal distance from track starting point
    protected float elevation; // Distance from track starting point
    protected float pitch;     // Orientation pitch
    protected float bearing;   // Orientation bearing in radians
    protected double x;        // a Mercator X coordinate
    protected double y;        // a Mercator Y coordinate
    
    
    public RoutePoint() {
        // just for easing data interpolation computations
    }

    /**
     * Creates a RoutePoint from an attribute reader.
     * @param props the reader
     */
    public RoutePoint (AttributeReader props) {
        x = props.getDoubleAttribute("x", .0);
        y = props.getDoubleAttribute("y", .0);
        z = props.getFloatAttribute("z", .0f);
        distance = props.getFloatAttribute("dh", -1);
        elevation = props.getFloatAttribute("d", -1);
        pitch = props.getFloatAttribute("p", 0);
        // degrees to radians
        bearing = (float)(props.getDoubleAttribute("a", .0) * 0.017453292519943295);
    }
    
    /**
     * Interpolates a route point linearly by distance; the angles are taken from p1.
     *
     * @param p0  the starting point in the trajectory
     * @param p1  the end point in the trajectory
     * @param a   the distance at which to interpolate
     * @return a RoutePoint
     */
    public static RoutePoint interpolate (RoutePoint p0, RoutePoint p1, float a) {
        return interpolateInto(p0, p1, a, new RoutePoint());
    }
    
    /**
     * Interpolates a route point linearly by distance; the angles are taken from p1.
     * @param p0  the starting point in the trajectory
     * @param p1  the end point in the trajectory
     * @param a   the distance at which to interpolate
     * @param dst the destination point
     * @return the input RoutePoint containing the interpolated values
     */
    public static RoutePoint interpolateInto (RoutePoint p0, RoutePoint p1, float a, RoutePoint dst) {
        if (dst == null) dst = new RoutePoint();
        // Divides by zero if both points have the same distance.
        float t = (a - p0.distance) / (p1.distance - p0.distance);
        dst.x = p0.x + (p1.x - p0.x) * t;
        dst.y = p0.y + (p1.y - p0.y) * t;
        dst.z = p0.z + (p1.z - p0.z) * t;
        dst.distance = a;
        dst.elevation = p0.elevation + (p1.elevation - p0.elevation) * t;
        dst.pitch = p1.pitch;
        dst.bearing = p1.bearing;
        
        return dst;
    }
    
    
    /**
     * Returns the horizontal distance from the start point.
     *
     * @return the horizontal distance from the start point.
     */
    public float getDistance() { return distance; }
    
    /**
     * Returns the distance from the start point.
     *
     * @return the distance from the start point.
     */
    public float getElevation() { return elevation; }
    
    /**
     * Returns the altitude.
     *
     * @return the altitude
     */
    public float getZ() {
        return z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
}
