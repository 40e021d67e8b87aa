/*
 * Holds a longitude and latitude in degrees and converts them to and from spherical Mercator
 * meters, measures great-circle distance, and compares points with small tolerances. fromMercator
 * and setFromMercator share one inverse formula, while toMercator delegates to
 * MercatorPoint.fromLonLat.
 */
package app.geo;

public class GeoPoint {

    public double longitude;
    public double latitude;

    public GeoPoint(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * Parses "lon;lat", for example "2.5;41.0" gives longitude 2.5 and latitude 41.0. With null
     * input or fewer than two fields both stay 0; extra fields are ignored; non-numeric text
     * throws NumberFormatException.
     */
    public GeoPoint(String s) {
        if (s != null) {
            String[] d = s.split(";");
            if (d.length >= 2) {
                longitude = Double.parseDouble(d[0]);
                latitude = Double.parseDouble(d[1]);
            }
        }
    }

    public boolean equals(Object p) {
        return (p instanceof GeoPoint
                && Math.abs(longitude - ((GeoPoint)p).longitude) < 1e-9
                && Math.abs(latitude - ((GeoPoint)p).latitude) < 1e-9);
    }

    public boolean isNear(double lon, double lat) {
        // Each axis is tested on its own against the threshold, so the accepted area is a square,
        // not a circle.
        return (Math.abs(lon - longitude) < 9.259259e-07
                && Math.abs(lat - latitude) < 9.259259e-07);
    }

    public void setCoordinates(double lon, double lat) {
        longitude = lon;
        latitude = lat;
    }

    // spherical mercator meters to degrees
    public static GeoPoint fromMercator(double mx, double my) {
        // z maps y onto an angle range centered on 0, and the exp expression is sinh(z), so atan
        // gives latitude in radians. Example: my = 0 gives z = pi - 2pi * 0.5 = 0, sinh 0 = 0,
        // latitude 0; mx = 0 gives longitude 0.
        double z = MercatorConstants.pi - MercatorConstants.twoPi * ((2.0037508342789244E07 - my) / 4.007501668557849E07);
        double lat = ((Math.exp(z) - Math.exp(-z)) * 0.5);

        return new GeoPoint(mx / 111319.49079327358, Math.atan(lat) * 57.29577951308232);
    }

    /**
     * Same conversion as fromMercator, written into this point instead of allocating a new one.
     */
    public void setFromMercator(MercatorPoint p) {
        double z = MercatorConstants.pi - MercatorConstants.twoPi * ((2.0037508342789244E07 - p.y) / 4.007501668557849E07);
        double lat = ((Math.exp(z) - Math.exp(-z)) * 0.5);

        longitude = p.x / 111319.49079327358;
        latitude = Math.atan(lat) * 57.29577951308232;
    }

    // great-circle distance in meters (haversine)
    public double haversineTo(double lon, double lat) {
        // x and y are sines of half the longitude and latitude differences in radians, and v is
        // the haversine term. atan2 yields half the central angle, so the constant multiplier is
        // twice the sphere radius in meters. Identical points give v = 0, atan2(0, 1) = 0,
        // distance 0.
        double x = Math.sin((lon - longitude) * (Math.PI / 180.0) * 0.5);
        double y = Math.sin((lat - latitude) * (Math.PI / 180.0) * 0.5);
        double v = y * y + Math.cos(latitude * (Math.PI / 180.0)) * Math.cos(lat * (Math.PI / 180.0)) * x * x;

        return Math.atan2(Math.sqrt(v), Math.sqrt(1.0 - v)) * 1.2756274E07;
    }

    public double distanceTo(GeoPoint p) {
        return haversineTo(p.longitude, p.latitude);
    }

    public MercatorPoint toMercator() {
        return MercatorPoint.fromLonLat(longitude, latitude);
    }
}
