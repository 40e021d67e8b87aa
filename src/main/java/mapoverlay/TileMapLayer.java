package mapoverlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

import app.geo.BoundingBox;
import app.geo.MercatorPoint;
import app.geo.ScaledPoint;
import app.geo.TileKey;
import app.geo.TileRange;
import app.lrucache.CacheEntry;
import app.lrucache.SegmentedLruCache;
import app.params.SerialExecutor;
import render.TileRenderer;
import com.meldetec.library.extensions.map.MapRenderer;
import overlay.MapOverlayItem;
import map.view.MapLayer;

/**
 * Keeps a grid of slots over currentRect, one per tile at zoomLevel, stored row-major, so a slot
 * index is row * columns + col. Cached tiles from any zoom level are assigned to the slots they
 * cover.
 */
public class TileMapLayer extends Overlay {
    private boolean complete;
    private boolean dirty;
    private TileRenderer renderer;
    private int rows, columns, tileCount;

    /**
     * This is static, so every layer shares one serial queue and decodes run one at a time across
     * all layers.
     */
    private static SerialExecutor worker = new SerialExecutor("TileMapLayerQueue");

    /**
     * Per-slot bookkeeping. listIndex points into tileLists and is -1 when the slot has no list;
     * requested marks a slot whose list was dropped.
     */
    private class TileSlot {
        public boolean requested;
        public boolean visible;
        public int listIndex;

        public TileSlot() {
            reset();
        }

        public void reset() {
            listIndex = -1;
            visible = false;
            requested = false;
        }

        /**
         * Unlike reset, this keeps visible, so visibility survives when tile lists are rebuilt
         * without a zoom change.
         */
        public void clearList() {
            listIndex = -1;
            requested = false;
        }
    }

    private SegmentedLruCache tileCache;
    private Bitmap placeholderBitmap;
    private ArrayList<MapLayer> sourceTiles;

    private int zoomLevel;

    private TileRange visibleRect;
    private TileRange currentRect;
    private TileRange targetRect;

    private final ArrayDeque<CacheEntry> pendingTiles;
    private final ArrayList<ArrayList<CacheEntry>> tileLists;
    private final ArrayList<CacheEntry> readyTiles;
    private byte[] tileState;
    private ArrayList<TileSlot> tileSlots;
    private final ArrayList<CacheEntry> activeTiles;
    private int cursor;
    private Bitmap reusableBitmap;
    private int pendingCount;
    // Is there a decoder running?
    private boolean loading;
    private boolean needsRedraw;
    private boolean notifyPending;

    public TileMapLayer(TileRenderer renderer, ArrayList<MapLayer> sourceTiles, Bitmap placeholder, SegmentedLruCache cache) {
        setActive(false);

        dirty = true;
        placeholderBitmap = placeholder;
        this.renderer = renderer;
        loading = false;

        zoomLevel = -1; // Unset

        if (sourceTiles != null && sourceTiles.size() > 0) {
            this.sourceTiles = new ArrayList<>(sourceTiles);
            // We must sort the tiles sources by higher zoom levels first
            if (this.sourceTiles.size() > 1) {
                // Sorts by descending getMaxZoom, so rebuildTileSlots asks the most detailed
                // layers first and can stop once the rect is covered.
                Collections.sort(this.sourceTiles, new Comparator() {
                    public int compareLayers(MapLayer a, MapLayer b) {
                        return b.getMaxZoom() - a.getMaxZoom();
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareLayers((MapLayer) o1, (MapLayer) o2);
                    }
                });
            }
        } else {
            // No sources given, keep an empty list
            this.sourceTiles = new ArrayList<>(1);
        }

        tileCache = cache;

        visibleRect = new TileRange();
        currentRect = new TileRange();
        targetRect = new TileRange();

        pendingTiles = new ArrayDeque<>();
        tileLists = new ArrayList<>();
        readyTiles = new ArrayList<>();

        tileState = new byte[64];
        tileSlots = new ArrayList<>();

        activeTiles = new ArrayList<>();

        pendingCount = 0;
    }

    private BitmapFactory.Options createDecodeOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding has to produce a mutable bitmap, otherwise reusableBitmap could not be passed
        // back in as inBitmap.
        options.inMutable = true;
        options.inSampleSize = 1;
        if (reusableBitmap != null)
            options.inBitmap = reusableBitmap;
        return options;
    }

    private void resetSlots() {
        tileLists.clear();
        for (int index = 0; index < tileCount; index++)
            tileSlots.get(index).clearList();
    }

    /**
     * Returns true only if the tile was appended. Each append adds one to the tile's weight, and
     * releaseTileSlot later takes that one back.
     */
    private boolean addTile(CacheEntry tile, int row, int col) {
        // Append the tile to the list of the slot unless the slot was already requested
        TileSlot slot = tileSlots.get(row * columns + col);
        if (!slot.requested) {
            int listIndex = slot.listIndex;
            ArrayList<CacheEntry> tileList;

            if (listIndex == -1) {
                // Create new list and index it
                slot.listIndex = tileLists.size();
                tileList = new ArrayList<CacheEntry>(1);
                tileLists.add(tileList);
            } else {
                tileList = tileLists.get(listIndex);
                // Compares against the last tile in the list. When that tile has a z below
                // zoomLevel, no further tiles go into this slot.
                int listTileZ = tileList.get(tileList.size() - 1).getTileZ();
                // Validate tile z-index against the current list
                if (listTileZ < zoomLevel)
                    return false;
            }
            // Add the tile to the list
            tile.setWeight(tile.getWeight() + 1);
            tileList.add(tile);
            return true;
        }
        return false;
    }

    /**
     * Pops tiles until it finds one with state below 4, hands that one to the worker, and returns.
     * Any ready tiles popped along the way are dropped from the queue. The layer is reported idle
     * only when the queue runs empty.
     */
    private void processPending() {
        // Drain immediately queue pending tiles
        while (pendingTiles.size() > 0) {
            CacheEntry tile = pendingTiles.pop();
            // Queue the bitmap if not ready
            if (tile.getState() < 4) {
                updateLoadingState(!tile.isLocked());
                scheduleDecode(tile);
                return;
            }
        }
        updateLoadingState(true);
        loading = false;
    }

    /**
     * Converts tile coordinates to slot indices using currentRect as the origin. At a coarser
     * zoom, a source tile covers factor x factor slots. Example: a tile 2 levels above zoomLevel
     * gives factor 4, so 16 slots.
     */
    private void invalidateRegion(TileKey source) {
        if (zoomLevel == source.zoom) {
            // Same level: mark the slot of the tile if it is inside the visible rect
            if (visibleRect.containsTile(source)) {
                int row = source.tileY - currentRect.minY;
                int col = source.tileX - currentRect.minX;
                refreshSlot(row * columns + col);
            }
        } else if (zoomLevel > source.zoom) {
            // Lower level tile: mark every covered slot inside the visible rect
            int factor = 1 << (zoomLevel - source.zoom);
            TileKey minKey = new TileKey(source, zoomLevel);
            TileKey cursor = new TileKey(minKey);
            for (int y = 0; y < factor; y++) {
                cursor.tileY = minKey.tileY + y;
                for (int x = 0; x < factor; x++) {
                    cursor.tileX = minKey.tileX + x;
                    if (visibleRect.containsTile(cursor)) {
                        int row = cursor.tileY - currentRect.minY;
                        int col = cursor.tileX - currentRect.minX;
                        refreshSlot(row * columns + col);
                    }
                }
            }
        }
    }

    private void drainPending() {
        if (loading || pendingTiles.size() <= 0) return;
        // Start decoding pending tiles
        processPending();
    }

    private void clearPending() {
        pendingTiles.clear();
    }

    /**
     * Walks the grid starting at currentRect's origin and sets each slot's visible flag by testing
     * it against visibleRect. Returns true if any flag changed.
     */
    private boolean updateVisibleTiles() {
        // Update the visibility of every slot against the visible rect
        boolean changed = false;
        TileKey target = new TileKey(currentRect.minX, currentRect.minY, currentRect.zoom);
        for (int y = 0; y < rows; y++) {
            target.tileX = currentRect.minX;
            int slotIndex = y * columns;
            for (int x = 0; x < columns; x++) {
                boolean visible = target.tileX >= visibleRect.minX && target.tileX <= visibleRect.maxX &&
                        target.tileY >= visibleRect.minY && target.tileY <= visibleRect.maxY;
                if (tileSlots.get(slotIndex).visible != visible) {
                    tileSlots.get(slotIndex).visible = visible;
                    changed = true;
                }
                slotIndex++;
                target.tileX++;
            }
            target.tileY++;
        }

        return changed;
    }

    private void applySampleSize(SegmentedLruCache.LruEntry entry) {
        int id = 0;
        byte[] data = entry.getData();
        // Same as decodeTileBitmap but without decoding. It uploads whatever reusableBitmap holds,
        // which is the bitmap the worker decoded. An id of 0 means nothing was uploaded.
        if (data != null && entry.isInFold() && reusableBitmap != null && !changed)
            id = map.uploadTexture(reusableBitmap, this.tileCache.takeFreeId());
        entry.setPending(id);
    }

    /**
     * Runs on the calling thread. A decode result of null, or an entry that is not linked, leaves
     * the state at 0.
     */
    private void decodeTileBitmap(SegmentedLruCache.LruEntry entry) {
        int id = 0;
        byte[] data = entry.getData();
        if (data != null && entry.isInFold()) {
            reusableBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, createDecodeOptions());
            if (reusableBitmap != null && !changed)
                id = map.uploadTexture(reusableBitmap, this.tileCache.takeFreeId());
        }
        entry.setPending(id);
    }

    /**
     * Package-level accessors used by TileDecodeTask, which has no direct access to the private
     * fields.
     */
    static TileRenderer getRenderer(TileMapLayer layer) {
        return layer.renderer;
    }

    static void setReusableBitmap(TileMapLayer layer, Bitmap bitmap) {
        layer.reusableBitmap = bitmap;
    }

    static void dispatchTileLoaded(TileMapLayer layer, CacheEntry tile) {
        layer.onTileReady(tile);
    }

    static BitmapFactory.Options getDecodeOptions(TileMapLayer layer) {
        return layer.createDecodeOptions();
    }

    @Override
    public synchronized boolean draw(int renderType) {
        // Returning true means there is nothing left to wait for.
        if (disabled || map == null) return true;

        if (changed)
            changed = false;

        // No texture assigned to the placeholder yet
        if (cursor == 0 && placeholderBitmap != null) onReset();

        boolean zoomChanged = false;
        if (zoomLevel < 0 || map.isZooming()) {
            // Subtracting 0.2 before ceil keeps a zoom just over an integer on that integer.
            // Example: 5.1 gives ceil(4.9) = 5, while 5.3 gives 6.
            int targetZoom = (int) Math.ceil(map.getZoom() - 0.2);
            if (zoomLevel != targetZoom) {
                zoomLevel = targetZoom;
                zoomChanged = true;
            }
        }

        BoundingBox box = map.getVisibleBounds();
        // Calculate MercatorPoints coordinates based on scroll position and their ranges
        ScaledPoint point1 = ScaledPoint.fromMercator(box.west, box.north, zoomLevel);
        ScaledPoint point2 = ScaledPoint.fromMercator(box.east, box.south, zoomLevel);

        // Calculate the region covered by the visible map
        visibleRect.setBounds(point1.coordX, point1.coordY, point2.coordX, point2.coordY, zoomLevel);

        // Calculate the region that should be covered by the draw cache
        computeMargins(point1, point2);

        // A change of the cached region is handled like a zoom change
        if (!zoomChanged)
            zoomChanged = !currentRect.equals(targetRect);

        int newLength;
        if (!dirty && !zoomChanged && !updateVisibleTiles()) {
            newLength = 0;
        } else {
            // currentRect has to be updated before slots are rebuilt and laid out, because every
            // slot index is computed relative to it.
            currentRect.copyFrom(targetRect);

            // Clear pending tiles
            clearPending();

            if (zoomChanged) {
                // Rebuild all the slots tiles
                newLength = rebuildTileSlots();
                // Update the visibility information
                updateVisibleTiles();
                // Clear all cached tile lists
                tileLists.clear();
            } else {
                // Clear all the tiles slots associations
                resetSlots();
                newLength = 0;
            }

            // Layout each tile in a list for every slot
            layoutTiles(renderType);

            dirty = false;
        }

        // Runs on every frame, after layout and before the ready tiles are removed from the cache.
        tileCache.renumberEpochs();

        for (CacheEntry tile : readyTiles) {
            tileCache.remove((SegmentedLruCache.LruEntry) tile);
        }

        if (zoomChanged)
            tileCache.reduceMaxCount(newLength);

        map.setLayerTiles(readyTiles);

        // The layer counts as done only when no visible tile is still waiting to load.
        return pendingCount == 0;
    }

    private void refreshSlot(int index) {
        // Basically invalidate the current association
        TileSlot slot = tileSlots.get(index);
        slot.requested = true;
        if (slot.listIndex != -1)
            releaseTileSlot(index);
    }

    /**
     * A border tile is added on a side when the view lies within half a tile of that edge.
     * Example: point1.coordX 10.3 with minX 10 gives distance 0.3, so minX becomes 9.
     */
    private void computeMargins(ScaledPoint point1, ScaledPoint point2) {
        // Extend the visible rect by generating draw cache margins
        double distance;
        double threshold = 0.5;
        // Extend to the left
        distance = point1.coordX - visibleRect.minX;
        targetRect.minX = visibleRect.minX;
        if (distance <= threshold) targetRect.minX--;
        // Extend to the top
        distance = point1.coordY - visibleRect.minY;
        targetRect.minY = visibleRect.minY;
        if (distance <= threshold) targetRect.minY--;
        // Extend to the right and bottom
        distance = point2.coordX - visibleRect.maxX;
        targetRect.maxX = visibleRect.maxX;
        // The far edges are tested with a negated comparison, so a distance of exactly 0.5 extends
        // the rect there too, matching the <= on the near edges.
        if (!(distance < threshold)) targetRect.maxX++;
        distance = point2.coordY - visibleRect.maxY;
        targetRect.maxY = visibleRect.maxY;
        if (!(distance < threshold)) targetRect.maxY++;
        // Set the target zoom level to the visible rect
        targetRect.zoom = visibleRect.zoom;
    }

    /**
     * Returns false if a visible slot inside visibleRect is still in state -1, meaning no layer
     * supplied a tile for it. An index outside the grid is clamped to slot 0.
     */
    private boolean isRegionReady() {
        // We test visible tiles only to be ready
        int offsetX = visibleRect.minX - currentRect.minX;
        int offsetY = visibleRect.minY - currentRect.minY;
        int width = visibleRect.getWidth();
        int height = visibleRect.getHeight();

        int row, col;
        int slotIndex;

        for (int y = 0; y < height; y++) {
            row = (y + offsetY);
            row = row * columns;
            for (int x = 0; x < width; x++) {
                col = x + offsetX;
                slotIndex = row + col;
                if (slotIndex < 0 || slotIndex >= tileCount)
                    slotIndex = 0;
                if (tileSlots.get(slotIndex).visible && tileState[slotIndex] == -1)
                    return false;
            }
        }
        return true;
    }

    /**
     * Sends the ready notification at most once per armed notifyPending, and only after loaded
     * becomes true.
     */
    private void updateLoadingState(boolean loaded) {
        if (notifyPending && loaded) {
            notifyPending = false;
            synchronized (this) {
                if (map != null)
                    map.removeOverlay(this);
            }
        }
    }

    /**
     * Walks the tiles from the previous frame backwards. Ready tiles still marked dirty, meaning
     * they were not reused at the current zoom, can stand in for slots that are still loading.
     */
    private void updateReadyList(ArrayList<CacheEntry> condemned) {
        if (condemned == null || condemned.size() == 0) return;

        // Scan tiles to see if they can stand in for slots of the current zoom level
        ArrayDeque<CacheEntry> combinedPending = new ArrayDeque<>(condemned.size());

        ListIterator iterator = condemned.listIterator(condemned.size());
        while (iterator.hasPrevious()) {
            CacheEntry tile = (CacheEntry) iterator.previous();
            if (!tile.isDirty()) continue;
            // Clear this tile after validation
            tile.setDirty(false);

            if (tile.getState() == 4 && tile.getTileZ() != zoomLevel) {
                boolean added = false;
                tile.setWeight(0);
                if (zoomLevel <= tile.getTileZ()) {
                    // Locate the slot of the current zoom level that contains this tile
                    TileKey minKey = new TileKey(tile.getSource(), zoomLevel);
                    if (visibleRect.containsTile(minKey))
                        added = addTile(tile, minKey.tileY - currentRect.minY, minKey.tileX - currentRect.minX);
                } else {
                    // factor is the span minus one, so the TileRange below is inclusive. Example:
                    // a difference of 1 covers slots x to x+1.
                    int factor = (1 << (zoomLevel - tile.getTileZ())) - 1;
                    TileKey minKey = new TileKey(tile.getSource(), zoomLevel);

                    // Rather than locating the parent, we calculate
                    // the rect covered by the tile in the current zoom level
                    TileRange subRect = new TileRange(minKey.tileX, minKey.tileY,
                            minKey.tileX + factor, minKey.tileY + factor, zoomLevel);

                    // If there is no visible intersection there is no point
                    // in marking this tile as used
                    if (!subRect.intersects(visibleRect)) continue;

                    // Get the intersection region of the current visible rect
                    subRect = subRect.intersect(visibleRect);

                    int minX = subRect.minX - currentRect.minX;
                    int maxX = subRect.maxX - currentRect.minX;
                    int minY = subRect.minY - currentRect.minY;
                    int maxY = subRect.maxY - currentRect.minY;

                    for (int y = minY; y <= maxY; y++) {
                        for (int x = minX; x <= maxX; x++) {
                            // A coarser tile is added to at most one slot per row, because the
                            // break only leaves the inner loop.
                            if (addTile(tile, y, x)) {
                                added = true;
                                break;
                            }
                        }
                    }
                }
                // Add this tile to the pending pile
                if (added)
                    combinedPending.push(tile);
            }
        }

        if (combinedPending.size() > 0) {
            // Merge the tiles into the ready list ordered by zoom level
            ArrayList<CacheEntry> oldTiles = new ArrayList<>(readyTiles);
            readyTiles.ensureCapacity(oldTiles.size() + combinedPending.size());
            readyTiles.clear();
            for (CacheEntry tile : oldTiles) {
                while (combinedPending.size() > 0 && tile.getTileZ() > combinedPending.getFirst().getTileZ())
                    readyTiles.add(combinedPending.poll());
                readyTiles.add(tile);
            }
            if (combinedPending.size() > 0)
                readyTiles.addAll(combinedPending);
        }
    }

    /**
     * Resizes the grid to currentRect and returns the number of required tiles that are not yet
     * decoded. Every slot's state is reset to -1, and collectTiles fills it in.
     */
    private int rebuildTileSlots() {
        columns = currentRect.getWidth();
        rows = currentRect.getHeight();
        tileCount = currentRect.getArea();

        // Reallocate tile State
        if (tileCount > tileState.length)
            tileState = new byte[tileCount];

        // Add tile slots if required
        ensureSlotCapacity(tileCount);

        // Reset tile state
        Arrays.fill(tileState, 0, tileCount, (byte) -1);

        // Reset all the slots
        for (int index = 0; index < tileCount; index++)
            tileSlots.get(index).reset();

        ArrayList<TileKey> requiredTiles = new ArrayList<>(tileCount);
        // Rebuild the required tiles for the current rect
        int neededTiles = 0;

        complete = false;

        for (MapLayer layer : sourceTiles) {
            // If the current layer does not support the target zoom level skip it
            if (zoomLevel < layer.getMinZoom()) continue;
            // The layer intersects the current rect
            if (layer.intersects(currentRect)) {
                neededTiles += layer.collectTiles(tileState, currentRect, requiredTiles);
                if (neededTiles >= tileCount) {
                    complete = true;
                    break;
                }
            }
        }

        // Unlocks and unlinks the previous active set before requesting new tiles. New cache
        // entries are counted as tiles that still need fetching.
        tileCache.renumberEpochs();

        // Clear all the previous activeTiles (could have been a large list)
        for (CacheEntry tile : activeTiles)
            tile.setLocked(false);

        activeTiles.clear();

        // Request all the required tiles
        int newEntries = 0;

        for (TileKey key : requiredTiles) {
            SegmentedLruCache.LruEntry tile = tileCache.get(key.toKey());
            if (tile == null) {
                tile = tileCache.createEntry(key);
                tileCache.put(tile);
                newEntries++;
            } else {
                if (tile.getState() < 4)
                    newEntries++;
            }
            tile.setInFold(true);
            activeTiles.add(tile);
        }

        // Return the amount of new tiles to fetch
        return newEntries;
    }

    /**
     * Runs on the render thread after a worker decode finishes. A tile that is still locked, and
     * so still visible, is inserted into readyTiles in z order and then its slots are invalidated.
     */
    private void onTileReady(CacheEntry tile) {
        if (tile != null && tile.getState() < 4) {
            applySampleSize((SegmentedLruCache.LruEntry) tile);
            // If the tile is still locked, insert it in the ready list
            if (tile.isLocked()) {
                int tileZ = tile.getTileZ();
                // Find the correct location for this tile in the ready set
                int insertionIndex = readyTiles.size();
                for (int i = 0; i < readyTiles.size(); i++) {
                    if (readyTiles.get(i).getTileZ() > tileZ) {
                        insertionIndex = i;
                        break;
                    }
                }
                // Add the tile to the ready set
                pendingCount--;
                readyTiles.add(insertionIndex, tile);
                // Invalidate this tile's slot
                invalidateRegion(tile.getSource());
            }
        }
        // Process pending tiles
        processPending();
    }

    /**
     * Ignores indices outside the grid and slots that have no list. The list itself stays in
     * tileLists so existing listIndex values keep pointing at the right entries.
     */
    private void releaseTileSlot(int slotIndex) {
        if (slotIndex < 0 || slotIndex >= tileCount) return;
        TileSlot slot = tileSlots.get(slotIndex);
        // First verify if the slot has a list associated, in case it
        // does not, no more processing is required
        int listIndex = slot.listIndex;
        if (listIndex == -1) return;
        ArrayList<CacheEntry> tileList = tileLists.get(listIndex);
        // Release the weight of every tile in the list, a tile
        // leaves the ready set once no lists reference it
        for (CacheEntry tile : tileList) {
            tile.setWeight(tile.getWeight() - 1);
            if (tile.getWeight() == 0) {
                readyTiles.remove(tile);
            }
        }
        // Clear the list used for this slot reference
        slot.listIndex = -1;
        tileList.clear();
    }

    /**
     * Maps a tile of any zoom level onto the current grid. A finer tile uses the single slot that
     * contains it. A coarser tile counts as visible if any covered slot is visible.
     */
    private boolean isTileVisible(CacheEntry source) {
        if (zoomLevel == source.getTileZ()) {
            int slotIndex = (source.getTileY() - currentRect.minY) * columns + source.getTileX() - currentRect.minX;
            if (slotIndex >= 0)
                return tileSlots.get(slotIndex).visible;
        } else if (zoomLevel < source.getTileZ()) {
            // Use the slot of the current zoom level that contains this tile
            TileKey minKey = new TileKey(source.getSource(), zoomLevel);
            TileSlot slot = tileSlots.get((minKey.tileY - currentRect.minY) * columns + minKey.tileX - currentRect.minX);
            return slot.visible;
        } else {
            // Check whether any of the covered slots is visible
            int factor = (1 << (zoomLevel - source.getTileZ()));
            TileKey minKey = new TileKey(source.getSource(), zoomLevel);
            TileKey key = new TileKey(minKey);

            for (int y = 0; y < factor; y++) {
                key.tileY = minKey.tileY + y;
                for (int x = 0; x < factor; x++) {
                    key.tileX = minKey.tileX + x;
                    if (visibleRect.containsTile(key)) {
                        int slotIndex = (key.tileY - currentRect.minY) * columns + key.tileX - currentRect.minX;
                        if (tileSlots.get(slotIndex).visible)
                            return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Sorts the active tiles into queues: visible ready tiles go to readyTiles, and the rest are
     * queued in priority order, visible before hidden and decodable before unrendered.
     */
    private void layoutTiles(int renderType) {
        // All tiles are queued from here, processing the active tiles in reverse order
        ArrayList<CacheEntry> immediate = new ArrayList<>();
        ArrayDeque<CacheEntry> preemptive = new ArrayDeque<>();
        ArrayList<CacheEntry> priorityImmediate = new ArrayList<>();
        ArrayDeque<CacheEntry> priorityPreemptive = new ArrayDeque<>();

        // Set the renderer priority for the current set of tiles
        int priority = renderType == 0 ? 0 : 1;

        pendingCount = 0;

        ArrayList<CacheEntry> condemned = null;

        int condemnedCount = 0;

        // Prepare the copy of ready tiles
        if (renderType > 2) {
            // Prepare to check those tiles that might have been replaced by existing tiles
            condemned = new ArrayList<>(readyTiles);
        }

        if (condemned != null) {
            condemnedCount = condemned.size();
            for (CacheEntry tile : condemned)
                tile.setDirty(true);
        }

        // Clear the current ready tiles list for an update
        readyTiles.clear();

        // Process all in reverse order
        ListIterator iterator = activeTiles.listIterator(activeTiles.size());

        boolean batch = false;

        while (iterator.hasPrevious()) {
            CacheEntry tile = (CacheEntry) iterator.previous();

            // If the tile is currently visible set as 'locked'
            tile.setLocked(isTileVisible(tile));

            if (tile.getState() >= 4) {
                // If the tile is locked and ready, put it in the ready buffer to render in the correct order
                if (tile.isLocked()) {
                    readyTiles.add(tile);
                    if (tile.isDirty()) {
                        tile.setDirty(false);
                        condemnedCount--;
                    }
                }
            } else {
                if (tile.isLocked()) {
                    // Dispatch the request to the renderer
                    if (renderType <= 1 && tile.getState() < 2) {
                        if (!batch) {
                            // Start a batch of renderer requests
                            renderer.begin();
                            batch = true;
                        }
                        renderer.enqueue(tile, priority);
                    }
                    boolean tentative = true;
                    if (tile.getState() >= 2) {
                        // State 4 may be decoded again here; when renderType is above 2, decoding
                        // is left to the worker.
                        if (renderType <= 2 && tile.getState() <= 4) {
                            // This may stall the current thread
                            decodeTileBitmap((SegmentedLruCache.LruEntry) tile);
                        }
                        if (tile.getState() == 4) {
                            // Tile ready
                            tentative = false;
                            readyTiles.add(tile);
                        }
                    }
                    if (tentative) {
                        // Choose where to save this tile based on the renderer queue
                        if (tile.getState() < 2) {
                            // Tiles the renderer reports queue 0 for go to the back; all others go
                            // to the front.
                            if (renderer.queueOf(tile) == 0)
                                priorityPreemptive.add(tile);
                            else
                                priorityPreemptive.push(tile);
                        } else
                            priorityImmediate.add(tile);
                        // Count the tiles we are waiting for
                        pendingCount++;
                    } else {
                        // Invalidate the tile's screen position to
                        // alter the tile's involved slot state
                        invalidateRegion(tile.getSource());
                    }
                } else {
                    if (tile.getState() < 2) {
                        if (renderer.queueOf(tile) == 0)
                            preemptive.add(tile);
                        else
                            preemptive.push(tile);
                    } else
                        immediate.add(tile);
                }
            }
        }

        if (batch)
            renderer.end();

        // The order of these four addAll calls sets the decode order.
        pendingTiles.addAll(priorityImmediate);
        pendingTiles.addAll(priorityPreemptive);
        pendingTiles.addAll(immediate);
        pendingTiles.addAll(preemptive);

        // This value is not read anywhere in this class.
        needsRedraw = (complete) || isRegionReady();
        if (pendingCount > 0 && condemnedCount > 0) {
            // Let ready tiles of other zoom levels cover the pending slots
            updateReadyList(condemned);
        }

        if (pendingTiles.size() > 0) {
            // Arms the one-shot notification only while visible tiles are still pending.
            notifyPending = pendingCount > 0;
            // Start decoding the pending tiles
            drainPending();
        }
    }

    private void scheduleDecode(CacheEntry tile) {
        loading = true;
        // Run everything on the worker queue
        worker.execute(new TileDecodeTask(this, tile));
    }

    private void ensureSlotCapacity(int tileCount) {
        int added = tileCount - tileSlots.size();
        if (added > 0) {
            tileSlots.ensureCapacity(tileCount);
            for (int i = 0; i < added; i++)
                tileSlots.add(new TileSlot());
        }
    }

    private void onReset() {
    }

    /**
     * Whenever the layer is toggled, it drops every cached tile, resets the cursor, and forces a
     * full rebuild on the next draw.
     */
    @Override
    public void setActive(boolean hadMap) {
        if (tileCache != null) {
            // Release the evicted tiles when requested
            ArrayList<CacheEntry> evicted = tileCache.evictAll();
            if (hadMap && evicted.size() > 0)
                map.releaseTiles(evicted);
        }
        if (hadMap && cursor != 0)
            map.releaseTexture(cursor);
        cursor = 0;
        dirty = true;
    }

    @Override
    public MapOverlayItem findItemAt(MercatorPoint mp, MapRenderer map) {
        // Item picking is not supported by this layer
        return null;
    }

    @Override
    public int getRenderType() {
        return 0;
    }
}
