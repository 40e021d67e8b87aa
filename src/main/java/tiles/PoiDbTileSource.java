package tiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import app.db.Cursor2;
import app.db.JGDatabase;
import app.lrucache.CacheEntry;
import render.TileRenderer;

/**
 * Reads map tiles from the guide's map database, table tiles(tileKey, image), where tileKey is
 * z<<56 | x<<28 | y (the CacheEntry key, see app.geo.TileKey). A request with priority 0 is read at
 * once. Inside a begin/end batch, a request with a higher priority waits in that queue and is read
 * when the batch ends. A tile missing from the table is left without data. With no map database
 * (guides without a map) no tile ever gets data.
 */
public class PoiDbTileSource extends TileRenderer {

    private static final String SQL_TILE = "SELECT image FROM tiles WHERE tileKey = ?";

    private final JGDatabase database;
    // Waiting tiles, in request order, with the priority (queue) they wait in.
    private final LinkedHashMap waiting = new LinkedHashMap();
    private int batchDepth;

    public PoiDbTileSource(JGDatabase database) {
        this.database = database;
    }

    @Override
    public synchronized void begin() {
        ++batchDepth;
    }

    @Override
    public synchronized void end() {
        // Nested begins only count up. Just the outermost end loads, and an end without a begin
        // does nothing. The keys are copied and the map cleared, so the next batch starts empty.
        if (batchDepth > 0 && --batchDepth == 0 && waiting.size() > 0) {
            ArrayList tiles = new ArrayList(waiting.keySet());
            waiting.clear();
            load(tiles);
        }
    }

    @Override
    public synchronized void enqueue(CacheEntry tile, int priority) {
        // Priority 0, or a request outside any batch, is read at once.
        if (batchDepth > 0 && priority > 0) {
            // A tile already waiting keeps its place in request order and takes the new priority.
            waiting.put(tile, priority);
        } else {
            // Dropped from the queue so that a tile read now is not read again when the batch
            // ends.
            waiting.remove(tile);
            load(Collections.singletonList(tile));
        }
    }

    /**
     * The priority a tile waits with, or 0 when it is not waiting.
     */
    @Override
    public synchronized int queueOf(CacheEntry tile) {
        Integer queue = (Integer) waiting.get(tile);
        return queue != null ? queue : 0;
    }

    private void load(List tiles) {
        JGDatabase db = this.database;
        if (db == null) {
            return;
        }
        // The downloader writes this database under the same lock.
        synchronized (db.getLock()) {
            // When the database does not open, these tiles get no data and are not queued again.
            if (db.open()) {
                String[] args = new String[1];
                for (Object item : tiles) {
                    CacheEntry tile = (CacheEntry) item;
                    // Bound as the key's decimal text, e.g. z=1, x=0, y=0 gives 1<<56 =
                    // 72057594037927936.
                    args[0] = String.valueOf(tile.getKey());
                    Cursor2 cursor = db.rawQueryArgs(SQL_TILE, args);
                    if (cursor.moveToNext()) {
                        byte[] image = cursor.getBlobAt(0);
                        // A NULL image leaves the tile without data, the same as a missing row.
                        if (image != null) {
                            tile.setData(image);
                        }
                    }
                    cursor.close();
                }
                // The database is opened and closed once per load call, not once per tile.
                db.close();
            }
        }
    }
}
