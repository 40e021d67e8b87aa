/*
 * Holds an axis-aligned box in zoom-scaled coordinates, tagged with the zoom its values belong to.
 * A box can be rescaled by powers of two, built from a tile range or from a mercator box.
 * Comparisons first bring both boxes to the lower of their two zooms.
 */
package app.geo;

public class PixelBounds {
    public double minX, minY, maxX, maxY;
    public int zoom;

    public PixelBounds(double x0, double y0, double x1, double y1, int z) {
        minX = x0;
        minY = y0;
        maxX = x1;
        maxY = y1;
        zoom = z;
    }

    public void rescale(int z) {
        if (z == zoom)
            return;
        double scaleFactor;
        if (zoom > z) {
            // Going down levels divides by 2 to the difference; e.g. zoom 5 to 3 gives factor
            // 0.25, so minX 40 becomes 10.
            scaleFactor = 1.0 / (1 <<(zoom - z));
        } else
            scaleFactor = (1 << (z - zoom));
        minX *= scaleFactor;
        minY *= scaleFactor;
        maxX *= scaleFactor;
        maxY *= scaleFactor;
        zoom = z;
    }

    public PixelBounds(PixelBounds p, int z) {
        minX = p.minX;
        minY = p.minY;
        maxX = p.maxX;
        maxY = p.maxY;
        zoom = p.zoom;
        // The fields are copied before rescale runs, so only the copy changes and p keeps its
        // zoom.
        rescale(z);
    }

    public PixelBounds(TileRange tr) {
        minX = tr.minX;
        minY = tr.minY;
        // Tile maxima are inclusive, so adding one gives the far edge of the last tile; tiles 2..3
        // become bounds 2..4.
        maxX = tr.maxX + 1;
        maxY = tr.maxY + 1;
        zoom = tr.zoom;
    }

    public static boolean overlaps(PixelBounds a, PixelBounds b) {
        // Only a copy of the higher-zoom box is rescaled, so neither argument is modified.
        if (a.zoom != b.zoom) {
            if (a.zoom < b.zoom)
                b = new PixelBounds(b, a.zoom);
            else
                a = new PixelBounds(a, b.zoom);
        }
        // The comparisons are inclusive, so boxes that only touch at an edge count as overlapping.
        return (a.minX <= b.maxX && a.maxX >= b.minX && a.minY <= b.maxY && a.maxY >= b.minY);
    }

    // create a pixelbounds object from a mercatorbox and a zoom level
    public static PixelBounds fromMercator(BoundingBox mb, int z) {
        // North sets minY and south sets maxY, so y grows downward.
        return new PixelBounds((mb.west + 2.0037508342789244E07)
               * MercatorConstants.resolutions[z],
               (2.0037508342789244E07 - mb.north)
               * MercatorConstants.resolutions[z],
               (mb.east + 2.0037508342789244E07)
               * MercatorConstants.resolutions[z],
               (2.0037508342789244E07 - mb.south)
               * MercatorConstants.resolutions[z], z);
    }


    public boolean intersects(PixelBounds m) {
        return overlaps(this, m);
    }

    public boolean containsPoint(ScaledPoint p) {
        if (p.zoom != zoom)
            p = new ScaledPoint(p, zoom);
        return (p.coordX >= minX && p.coordX <= maxX && p.coordY >= minY && p.coordY <= maxY);
    }

    /**
     * Widens the box in place to take in the point, which must already be in this box's zoom.
     */
    public void expandTo(double nx, double ny) {
        if (minX > nx)
            minX = nx;
        if (maxX < nx)
            maxX = nx;
        if (minY > ny)
            minY = ny;
        if (maxY < ny)
            maxY = ny;
    }
}
