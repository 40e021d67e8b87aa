package app.geo;

// converts boxes to pixel bounds relative to a local origin;
// the bounding box given at construction sets the origin
// and the starting zoom level
public class TileProjection {
    private MercatorPoint origin;
    private int zoom;

    /**
     * The zoom is floor(log2(world circumference / longer side)). For example, a side one fifth of
     * the world gives log2(5) ≈ 2.32, so zoom 2.
     */
    public TileProjection(BoundingBox b) {
        origin = b.center();
        double distMax = Math.max(b.width(), b.height());
        zoom = (int)Math.floor( Math.log(4.007501668557849E07 / distMax) * MercatorConstants.invLn2);
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * Pixel y grows southward, so minY comes from the north edge and maxY from the south.
     */
    public PixelBounds toPixels(BoundingBox tb, int tz) {
        return new PixelBounds((tb.west - origin.x) * MercatorConstants.resolutions[tz],
                (origin.y - tb.north) * MercatorConstants.resolutions[tz],
                (tb.east - origin.x) * MercatorConstants.resolutions[tz],
                (origin.y - tb.south) * MercatorConstants.resolutions[tz],
                tz
        );
    }

    // get real world bounds from a PixelBounds box relative to
    // our 'local origin' coordinate system
    public BoundingBox toMercatorBox(PixelBounds p, BoundingBox b) {
        b.setBounds(origin.x + p.minX / MercatorConstants.resolutions[p.zoom],
                    origin.y - p.maxY / MercatorConstants.resolutions[p.zoom],
                    origin.x + p.maxX / MercatorConstants.resolutions[p.zoom],
                    origin.y - p.minY / MercatorConstants.resolutions[p.zoom]);
        return b;
    }
}
