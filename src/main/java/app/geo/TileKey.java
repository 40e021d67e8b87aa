/*
 * Names one map tile by x, y and zoom, moves it to another zoom by bit shifts, and packs all three
 * into one long.
 */
package app.geo;

public class TileKey {
    public int tileX, tileY, zoom;

    public TileKey(int tx, int ty, int z) {
        tileX = tx;
        tileY = ty;
        zoom = z;
    }

    public static long pack(int tx, int ty, int z) {
        // Zoom fills bits 56 and up, x starts at bit 28 and y takes the low bits; (1,2,3) packs to
        // (3<<56)|(1<<28)|2.
        return (((long)z) << 56) | (((long)tx) << 28) | ((long)ty);
    }

    public long toKey() {
        return (((long)zoom) << 56) | (((long)tileX) << 28) | ((long)tileY);
    }

    public TileKey(TileKey t) {
        this(t.tileX, t.tileY, t.zoom);
    }

    public TileKey(TileKey t, int z) {
        this (t);
        setZoom(z);
    }

    public void setZoom (int s) {
        if (s != zoom) {
            if (zoom > s) {
                final int factor = zoom - s;
                // Shifting to a coarser zoom gives the ancestor tile: (6,10) at zoom 5 becomes
                // (3,5) at zoom 4; a finer zoom gives the top-left descendant.
                tileX >>>= factor;
                tileY >>>= factor;
            } else {
                final int factor = s - zoom;
                tileX <<= factor;
                tileY <<= factor;
            }
            zoom = s;
        }
    }

}
