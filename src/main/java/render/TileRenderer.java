package render;

import app.lrucache.CacheEntry;

/**
 * Source of tile data for a TileMapLayer. The layer brackets a batch of requests with begin and
 * end, and asks queueOf where a requested tile is waiting (0 is the first queue).
 */
public abstract class TileRenderer {

    public abstract void begin();

    public abstract void end();

    /**
     * The priority names the queue the tile waits in, and 0 is the first.
     */
    public abstract void enqueue(CacheEntry tile, int priority);

    public abstract int queueOf(CacheEntry tile);
}
