/*
 * A mutable x/y position in spherical Mercator meters, built from degrees or from zoom-level
 * pixels, convertible back to GeoPoint, with planar distances. Several methods repeat GeoPoint's
 * inverse formula inline to recover latitude, then scale planar distances by its cosine, since
 * Mercator stretches lengths away from the equator. Equality compares each axis within 0.0001.
 */
package app.geo;

public class MercatorPoint {
    public double x;
    public double y;

    public MercatorPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public MercatorPoint(MercatorPoint p) {
        x = p.x;
        y = p.y;
    }

    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Dividing by resolutions[zoom] turns a pixel coordinate into meters from the top-left corner;
     * offsetting by half the circumference moves the origin to the map center with y growing
     * north. At zoom 0 the pixel range is 0..1, so mx = 0.5 gives x = 0 and my = 0 gives the top
     * edge. zoom outside 0..27 throws ArrayIndexOutOfBoundsException.
     */
    public static MercatorPoint fromPixel(double mx, double my, int zoom) {
        return new MercatorPoint(mx / MercatorConstants.resolutions[zoom] - 2.0037508342789244E07, 2.0037508342789244E07 - (my / MercatorConstants.resolutions[zoom]));
    }

    // degrees to spherical mercator meters
    public static MercatorPoint fromLonLat(double lon, double lat) {
        // At latitude 0, tan(pi/4) = 1 and ln 1 = 0, so y = half circumference - 0.5 *
        // circumference = 0. Latitudes of ±90 make the tangent term infinite.
        double y = 2.0037508342789244E07 - (0.5 - Math.log(Math.tan(MercatorConstants.quarterPi + lat * 0.5 * (Math.PI / 180.0))) / MercatorConstants.twoPi) * 4.007501668557849E07;

        return new MercatorPoint(lon * 111319.49079327358, y);
    }

    public GeoPoint toGeoPoint() {
        return GeoPoint.fromMercator(x, y);
    }

    /**
     * Same formula as fromLonLat, applied in place.
     */
    public void setFromGeoPoint(GeoPoint p) {
        x = p.longitude * 111319.49079327358;
        y = 2.0037508342789244E07 - ((0.5 - Math.log(Math.tan(MercatorConstants.quarterPi + (p.latitude * 0.5 * (Math.PI / 180.0)))) / MercatorConstants.twoPi) * 4.007501668557849E07);
    }

    public void copyFrom(MercatorPoint p) {
        x = p.x;
        y = p.y;
    }

    public boolean equals(Object p) {
        return p instanceof MercatorPoint && isClose((MercatorPoint)p);
    }

    public double distanceTo(MercatorPoint p) {
        double dx = x - p.x;
        double dy = y - p.y;

        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Skips the square root, so it suits ordering and threshold comparisons where the squared
     * value is enough.
     */
    public double squaredDistanceTo(MercatorPoint p) {
        double dx = x - p.x;
        double dy = y - p.y;

        return (dx * dx + dy * dy);
    }

    /**
     * Recovers latitude from y as GeoPoint.fromMercator does and returns its cosine, the factor by
     * which Mercator lengths exceed ground lengths at that y.
     */
    public double cosLatitude() {
        double z = MercatorConstants.pi - MercatorConstants.twoPi * ((2.0037508342789244E07 - y) / 4.007501668557849E07);
        double lat = ((Math.exp(z) - Math.exp(-z)) * 0.5);

        return Math.abs(Math.cos(Math.atan(lat)));
    }

    /**
     * Approximates ground distance by shrinking the planar distance with the cosine at the mean of
     * the two latitudes, which is reasonable only for short spans.
     */
    public double scaledDistanceTo(MercatorPoint p) {
        return distanceTo(p) * averageCosLatitude(p);
    }

    public void offsetBy(double offx, double offy) {
        x += offx;
        y += offy;
    }

    public double averageCosLatitude(MercatorPoint p) {
        double z = MercatorConstants.pi - MercatorConstants.twoPi * ((2.0037508342789244E07 - y) / 4.007501668557849E07);
        double lat0 = ((Math.exp(z) - Math.exp(-z)) * 0.5);
        z = MercatorConstants.pi - MercatorConstants.twoPi * ((2.0037508342789244E07 - p.y) / 4.007501668557849E07);
        double lat1 = ((Math.exp(z) - Math.exp(-z)) * 0.5);

        return Math.abs(Math.cos((Math.atan(lat0) + Math.atan(lat1)) * 0.5));
    }

    public boolean isClose(MercatorPoint p) {
        return Math.abs(x - p.x) < 0.0001 && Math.abs(y - p.y) < 0.0001;
    }

    public boolean matchesAny(MercatorPoint[] p) {
        return false;
    }
}
