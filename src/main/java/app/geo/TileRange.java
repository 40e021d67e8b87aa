/*
 * Holds an inclusive rectangle of tile indices at one zoom. It can be filled from mercator values,
 * raw doubles or a PixelBounds, always flooring the minima and taking the ceiling of max minus
 * one, so a partly covered tile counts but an exact edge does not. setZoom rescales by powers of
 * two. The static intersection, overlap and containment tests bring both ranges to the lower zoom
 * on copies, and the instance methods delegate to them.
 */
package app.geo;

public class TileRange {
    /**
     * All four bounds are inclusive tile indices.
     */
    public int minX, minY, maxX, maxY, zoom;

    public TileRange() {
        minX = 0;
        minY = 0;
        maxX = 0;
        maxY = 0;
        zoom = 0;
    }

    public void copyFrom(TileRange tr) {
        this.minX = tr.minX;
        this.minY = tr.minY;
        this.maxX = tr.maxX;
        this.maxY = tr.maxY;
        this.zoom = tr.zoom;
    }

    // set this TileRange from a web mercator bounding box
    // this is done by transforming the WebMercator 'map coordinates'
    // into zoom-appropriate tile X/Y values
    public void setFromMercator(BoundingBox mb, int z) {
        zoom = z;
        // zoom is set first, so the lines below may index with z or zoom alike.
        minX = (int) Math.floor((mb.west + 2.0037508342789244E07)
                                * MercatorConstants.resolutions[z]);
        minY = (int) Math.floor((2.0037508342789244E07 - mb.north)
                                * MercatorConstants.resolutions[zoom]);
        // Subtracting one before the ceiling gives the last tile actually touched: an edge at 4.0
        // gives 3, one at 4.3 gives 4.
        maxX = (int) Math.ceil((mb.east + 2.0037508342789244E07)
                               * MercatorConstants.resolutions[zoom] - 1);
        maxY = (int) Math.ceil((2.0037508342789244E07 - mb.south)
                               * MercatorConstants.resolutions[zoom] - 1);
    }

    public void setBounds(double w, double s, double e, double n, int z) {
        zoom = z;
        minX = (int)Math.floor(w);
        // s sets minY and n sets maxY, with the same floor and ceiling-minus-one rule.
        minY = (int)Math.floor(s);
        maxX = (int)Math.ceil(e - 1);
        maxY = (int)Math.ceil(n - 1);
    }

    public TileRange (int minx, int miny, int maxx, int maxy, int z) {
        minX = minx;
        minY = miny;
        maxX = maxx;
        maxY = maxy;
        zoom = z;
    }

    public TileRange(TileRange tr, int s) {
        this.minX = tr.minX;
        this.minY = tr.minY;
        this.maxX = tr.maxX;
        this.maxY = tr.maxY;
        this.zoom = tr.zoom;
        // The fields are copied before rescaling, so tr is untouched.
        setZoom(s);
    }

    public TileRange(PixelBounds pb) {
        zoom = pb.zoom;
        minX = (int)Math.floor(pb.minX);
        minY = (int)Math.floor(pb.minY);
        // Undoes the plus one in PixelBounds(TileRange): bounds 2..4 become tiles 2..3.
        maxX = (int)Math.ceil(pb.maxX - 1);
        maxY = (int)Math.ceil(pb.maxY - 1);
    }

    // rejig our internal values to match a different basis
    // (zoom) level
    public void setZoom(int nz) {
        if (nz != zoom) {
            if (zoom > nz) {
                final int factor = zoom - nz;
                // A coarser zoom maps each index to its parent; 5..9 at zoom 4 becomes 2..4 at
                // zoom 3.
                minX >>>= factor;
                minY >>>= factor;
                maxX >>>= factor;
                maxY >>>= factor;
            } else {
                final int factor = nz - zoom;
                minX <<= factor;
                minY <<= factor;
                // A finer zoom must cover every child of the last tile; 2..3 up one level becomes
                // 4..7, where plain shifting would give 4..6.
                maxX = ((maxX + 1) << factor) - 1;
                maxY = ((maxY + 1) << factor) - 1;
            }
            zoom = nz;
        }
    }

    public int getHeight() {
        // Inclusive bounds, so min equal to max gives height 1.
        return maxY - minY + 1;
    }

    public int getWidth() {
        return maxX - minX + 1;
    }

    public int getArea() { return getHeight() * getWidth(); }

    public static TileRange intersection(TileRange a, TileRange b) {
        if (a.zoom != b.zoom) {
            if (a.zoom < b.zoom)
                b = new TileRange(b, a.zoom);
            else
                a = new TileRange(a, b.zoom);
        }
        // Disjoint ranges give min above max here, so getWidth or getHeight come out zero or
        // negative.
        return new TileRange(Math.max(a.minX, b.minX), Math.max(a.minY, b.minY),
                Math.min(a.maxX, b.maxX), Math.min(a.maxY, b.maxY), a.zoom);
    }

    public static boolean overlaps(TileRange a, TileRange b) {
        if (a.zoom != b.zoom) {
            if (a.zoom < b.zoom)
                b = new TileRange(b, a.zoom);
            else
                a = new TileRange(a, b.zoom);
        }
        // The comparisons are inclusive, so sharing a single tile counts as overlap.
        return (a.minX <= b.maxX && a.maxX >= b.minX && a.minY <= b.maxY && a.maxY >= b.minY);
    }

    public static boolean containsBox(TileRange a, TileRange b) {
        if (a.zoom != b.zoom) {
            if (a.zoom < b.zoom)
                b = new TileRange(b, a.zoom);
            else
                a = new TileRange(a, b.zoom);
        }
        // True when b lies wholly within a, including when both are equal.
        return (a.minX <= b.minX && a.maxX >= b.maxX && a.minY <= b.minY && a.maxY >= b.maxY);
    }

    // build a TileRange from web mercator west/south/east/north values
    public static TileRange fromWebMercator(double w, double s, double e, double n, int z) {
        // Same floor and ceiling-minus-one rule as setFromMercator, with n giving minY.
        return new TileRange((int) Math.floor((w + 2.0037508342789244E07)
                                              * MercatorConstants.resolutions[z]),
                (int) Math.floor((2.0037508342789244E07 - n)
                                 * MercatorConstants.resolutions[z]),
                (int) Math.ceil((e + 2.0037508342789244E07)
                                * MercatorConstants.resolutions[z] - 1),
                (int) Math.ceil((2.0037508342789244E07 - s)
                                * MercatorConstants.resolutions[z] - 1), z);
    }

    // the tile is converted to this range's zoom level before
    // testing, so that both are in the same basis
    public boolean containsTile(TileKey t) {
        if (t.zoom != zoom) {
            // A copy is rescaled, so the caller's tile is unchanged; at a coarser range zoom it
            // becomes its ancestor, at a finer one its top-left descendant.
            t = new TileKey(t, zoom);
        }
        return (t.tileX >= minX && t.tileX <= maxX && t.tileY >= minY && t.tileY <= maxY);
    }

    public TileRange intersect(TileRange tr) {
        return intersection(this, tr);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TileRange) {
            TileRange tr = (TileRange)o;
            // Zoom is not compared, so equal indices at different zooms count as equal.
            return (tr.minX == minX && tr.minY == minY && tr.maxX == maxX && tr.maxY == maxY);
        } else
            return false;
    }

    public boolean intersects(TileRange tr) {
        return overlaps(this, tr);
    }

    public boolean contains(TileRange tr) {
        return containsBox(this, tr);
    }
}
