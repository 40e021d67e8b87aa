package polyline;

import android.opengl.GLES20;

import java.util.ArrayList;

import cache.LruCache;

/**
 * LRU cache of path groups whose texture deletions are queued
 * and performed later on the GL thread.
 */
public class TextureCache extends LruCache {
    
    /**
     * Texture names waiting for glDeleteTextures; they are filled from eviction callbacks and
     * emptied by flushDeletes or clear.
     */
    private ArrayList<Integer> textureIds;
    private int idCounter;
    protected int capacity;
    
    
    /**
     * Public constructor
     *
     * @param maximum the maximum number of elements on the cache
     * @param texture the desired capacity of each texture being used in OpenGL
     */
    public TextureCache(int maximum, int texture) {
        super(maximum);
        textureIds = new ArrayList<>();
        capacity = texture;
        idCounter = 0;
    }
    
    /**
     * Public constructor which initializes the cache size to 15 and the
     * texture capacity to 512.
     */
    public TextureCache () {
        this(15, 512);
    }
    
    
    /**
     * Queues deletions for later instead of releasing the textures right away.
     */
    @Override
    protected void onEntryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
        queueDelete(evicted, (Integer) key, (PathGroup) oldValue, (PathGroup) newValue);
    }
    
    /**
     * Must run on the thread that owns the GL context; copies the queued ids into an int array
     * because glDeleteTextures takes a primitive array.
     */
    public void flushDeletes() {
        if (textureIds.size() > 0) {
            int[] tracked = new int[textureIds.size()];
            for (int i = 0; i < textureIds.size(); i++) {
                tracked[i] = textureIds.get(i);
            }
            textureIds.clear();
            GLES20.glDeleteTextures(tracked.length, tracked, 0);
        }
    }
    
    
    /**
     * Queues the deletion of the group's OpenGL texture and resets its texture id.
     *
     * @param evicted whether the entry was evicted
     * @param key the value's key
     * @param oldValue the PathGroup object being removed
     * @param newValue the PathGroup object replacing it
     */
    protected void queueDelete(boolean evicted, Integer key, PathGroup oldValue, PathGroup newValue) {
        // A zoom of 0 means no texture is attached, so groups without one queue nothing, and
        // resetting to 0 keeps a texture from being queued twice.
        if (oldValue != null && oldValue.getZoom() != 0) {
            textureIds.add(oldValue.getZoom());
            oldValue.setZoom(0);
        }
    }
    
    /**
     * Empties the cache, queuing the texture deletions, and then either deletes
     * the textures now or drops the queued deletions.
     * @param deleteNow try to delete now
     */
    public void clear(boolean deleteNow) {
        // Trimming to -1 evicts every entry, and each eviction queues its texture through
        // queueDelete.
        trim(-1, true);
        if (deleteNow)
            flushDeletes();
        else
            textureIds.clear();
    }
    
    /**
     * Ids run from 1 to Integer.MAX_VALUE and then wrap back to 1, so they are never 0 or
     * negative.
     */
    public int nextId () {
        idCounter = (idCounter % Integer.MAX_VALUE) + 1;
        return idCounter;
    }
    
    public int getCapacity () { return capacity; }
}
