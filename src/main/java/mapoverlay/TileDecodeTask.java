/*
 * Runs on the layer's shared worker queue: queues the entry with the layer's renderer while its
 * state is below 2, decodes any data it holds into the layer's reusable bitmap, then posts the
 * entry back to the layer through the map surface's event queue.
 */
package mapoverlay;

import android.graphics.BitmapFactory;

import app.lrucache.CacheEntry;

class TileDecodeTask implements Runnable {
    final TileMapLayer layer;
    final CacheEntry tile;

    TileDecodeTask(TileMapLayer layer, CacheEntry tileInfo) {
        this.layer = layer;
        this.tile = tileInfo;
    }

    @Override
    public void run() {
        if (this.tile != null) {
            // Request the raw tile blob from the renderer
            if (tile.getState() < 2) {
                TileMapLayer.getRenderer(layer).enqueue(tile, 0);
            }
            // Data can still be null here, for example when the renderer has not filled it yet;
            // then no bitmap is set, but the layer is still notified below.
            if (tile.getData() != null) {
                // Decode the tile data
                TileMapLayer.setReusableBitmap(layer,
                        BitmapFactory.decodeByteArray(
                                tile.getData(), 0,
                                tile.getData().length, TileMapLayer.getDecodeOptions(layer))
                );
            }
        }

        // Holding the layer's lock keeps the map check in step with the layer's synchronized draw.
        // A null tile is still posted, and onTileReady then only calls processPending.
        synchronized (layer) {
            // Notify the layer on the render thread
            if (layer.map != null)
                layer.map.getSurfaceView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        TileMapLayer.dispatchTileLoaded(layer, tile);
                    }
                });
        }
    }
}
