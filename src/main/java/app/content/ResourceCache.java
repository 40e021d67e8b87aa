/*
 * LRU cache of loaded resource content keyed by LoadTarget; each CacheEntry supplies its own size
 * and evictability.
 */
package app.content;

import cache.LruCache;

public class ResourceCache extends LruCache<LoadTarget, ResourceCache.CacheEntry> {
    public ResourceCache(int size) {
        super(size);
    }

    @Override
    protected boolean shouldEvict(LoadTarget resourceLoadTarget, CacheEntry cacheEntry) {
        return cacheEntry.isPinned();
    }

    @Override
    protected void onEntryRemoved(boolean evicted, LoadTarget target, CacheEntry oldEntry, CacheEntry newEntry) {
        // Only the entry being replaced or dropped is released; the new entry is left alone.
        if (oldEntry != null)
            oldEntry.release();
    }

    @Override
    protected int entrySize(LoadTarget resource, CacheEntry cacheEntry) {
        return cacheEntry.getSize();
    }

    public abstract static class CacheEntry {
        protected abstract int getSize();
        protected abstract boolean isPinned();
        protected abstract void setPinned(boolean pinned);
        // Called when the entry is removed from the cache
        protected void release(){

        }
    }
}
