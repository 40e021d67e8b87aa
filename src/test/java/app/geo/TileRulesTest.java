package app.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.lrucache.SegmentedLruCache;

/** Tile keys, tile ranges and the tile cache, which the map database, the tile downloads and the map rest on. */
@RunWith(RobolectricTestRunner.class)
public class TileRulesTest
{
    @Test
    public void keyPacksZoomXAndY()
    {
        long key = TileKey.pack(7, 9, 15);
        assertEquals((15L << 56) | (7L << 28) | 9L, key);
        assertEquals(key, new TileKey(7, 9, 15).toKey());
    }

    @Test
    public void zoomingATileKeepsItsCorner()
    {
        TileKey t = new TileKey(5, 6, 3);
        t.setZoom(1);
        assertEquals(1, t.tileX);
        assertEquals(1, t.tileY);
        t.setZoom(3);
        assertEquals(4, t.tileX);
        assertEquals(4, t.tileY);
    }

    @Test
    public void rangeFromMercatorIsInclusive()
    {
        TileRange r = new TileRange();
        // the whole world at zoom 1 is tiles 0..1 both ways
        r.setFromMercator(new BoundingBox(-2.0037508342789244E07, -2.0037508342789244E07,
                                          2.0037508342789244E07, 2.0037508342789244E07), 1);
        assertEquals(0, r.minX);
        assertEquals(1, r.maxX);
        assertEquals(0, r.minY);
        assertEquals(1, r.maxY);
        assertEquals(4, r.getArea());
        // the download areas take the same rule
        assertEquals(r, TileRange.fromWebMercator(-2.0037508342789244E07, -2.0037508342789244E07,
                                                  2.0037508342789244E07, 2.0037508342789244E07, 1));
        assertTrue(r.containsTile(new TileKey(3, 3, 2)));
        assertFalse(new TileRange(0, 0, 0, 0, 1).containsTile(new TileKey(2, 0, 2)));
    }

    @Test
    public void raisingARangeCoversEveryChildTile()
    {
        // tiles 0..1 at zoom 1 are tiles 0..3 at zoom 2 and 0..7 at zoom 3
        TileRange r = new TileRange(0, 0, 1, 1, 1);
        r.setZoom(2);
        assertEquals(3, r.maxX);
        assertEquals(3, r.maxY);
        assertEquals(16, r.getArea());
        TileRange deeper = new TileRange(new TileRange(1, 1, 1, 1, 1), 3);
        assertEquals(4, deeper.minX);
        assertEquals(7, deeper.maxX);
        assertTrue(deeper.containsTile(new TileKey(7, 7, 3)));
        // and back down it is the range it came from
        r.setZoom(1);
        assertEquals(new TileRange(0, 0, 1, 1, 1), r);
    }

    @Test
    public void theTileCacheKeepsToItsByteLimitAndPoolsTheIdsOfDroppedTiles()
    {
        SegmentedLruCache cache = new SegmentedLruCache(100, 10);
        SegmentedLruCache.LruEntry a = cache.createEntry(new TileKey(0, 0, 2));
        SegmentedLruCache.LruEntry b = cache.createEntry(new TileKey(1, 0, 2));
        SegmentedLruCache.LruEntry c = cache.createEntry(new TileKey(2, 0, 2));
        cache.put(a);
        cache.put(b);
        cache.put(c);
        a.setData(new byte[60]);
        b.setData(new byte[60]);
        assertNull(a.getData());
        c.setData(new byte[60]);
        assertNull(b.getData());
        assertNotNull(c.getData());

        // a pending tile that drops its data gives its texture id back
        c.setPending(7);
        c.setData(null);
        assertEquals(7, cache.takeFreeId());
    }
}
