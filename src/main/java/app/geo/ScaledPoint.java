package app.geo;

// allows a point to remember the zoom level from which it was
// converted. this allows us to rescale the point and compare it
// with other points, or with PixelBounds boxes
public class ScaledPoint {
    public double coordX, coordY;
    public int zoom;

    public ScaledPoint(double inX, double inY, int z) {
        coordX = inX;
        coordY = inY;
        zoom = z;
    }

    /**
     * Mercator metres are shifted so the world's west/north corner is 0, then scaled to tile units
     * at zoom z.
     */
    public static ScaledPoint fromMercator(double mx, double my, int z) {
        return new ScaledPoint((mx + 2.0037508342789244E07)
                               * MercatorConstants.resolutions[z],
                               (2.0037508342789244E07 - my)
                               * MercatorConstants.resolutions[z], z);
    }

    public static ScaledPoint fromMercatorPoint(MercatorPoint m, int z) {
        return fromMercator(m.x, m.y, z);
    }

    /**
     * Each zoom step scales by 2. For example, going from zoom 5 to zoom 3 multiplies by 1/4. The
     * zoom difference must stay below 31 for the int shift.
     */
    public void rescale(int z) {
        if (zoom == z)
            return;
        double scaleFactor;
        if (zoom > z) {
            scaleFactor = 1.0 / (1 <<(zoom - z));
        } else
            scaleFactor = (1 << (z - zoom));
        coordX *= scaleFactor;
        coordY *= scaleFactor;
        zoom = z;
    }

    // copy a point rescaled to the basis z
    // without changing the initial value
    public ScaledPoint(ScaledPoint a, int z) {
        coordX = a.coordX;
        coordY = a.coordY;
        zoom = a.zoom;
        rescale(z);
    }

}
