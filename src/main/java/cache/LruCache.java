package cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRU cache whose eviction can be vetoed per entry (shouldEvict) and whose size is the sum of
 * entrySize over the entries (1 each unless overridden). Methods lock on the cache itself, so
 * callers may synchronize on it too.
 */
public class LruCache<K, V> {
    private final LinkedHashMap<K, V> map;
    private int size;
    private int maxSize;
    private boolean enabled = true;

    public LruCache(int maxSize) {
        this.maxSize = maxSize;
        // Access order is used, so get and put move an entry to the end and iteration starts at
        // the least recently used.
        this.map = new LinkedHashMap<K, V>(0, 0.75f, true);
    }

    /**
     * Only entries answering true are evicted when the cache trims; the others stay until removed
     * or replaced.
     */
    protected boolean shouldEvict(K key, V value) {
        return true;
    }

    /**
     * Called when an entry leaves the cache, evicted (evicted true) or removed (newValue null), and
     * on every put (evicted false, oldValue null for a new key).
     */
    protected void onEntryRemoved(boolean evicted, K key, V oldValue, V newValue) {
    }

    protected int entrySize(K key, V value) {
        return 1;
    }

    public final synchronized V get(K key) {
        return map.get(key);
    }

    /**
     * While the cache is disabled nothing is stored and null is returned.
     */
    public final V put(K key, V value) {
        V previous;
        synchronized (this) {
            if (!enabled) {
                return null;
            }
            // entrySize must give the same answer for an entry each time it is asked. Otherwise
            // size drifts from the real sum.
            size += entrySize(key, value);
            previous = map.put(key, value);
            if (previous != null) {
                size -= entrySize(key, previous);
            }
        }
        // Also called for a new key (oldValue null), so a cache can take its own hold on value.
        onEntryRemoved(false, key, previous, value);
        // The new entry is the most recently used, yet it is still evicted when every older entry
        // is vetoed.
        trim(maxSize, false);
        return previous;
    }

    public final V remove(K key) {
        V previous;
        synchronized (this) {
            previous = map.remove(key);
            if (previous != null) {
                size -= entrySize(key, previous);
            }
        }
        if (previous != null) {
            // evicted false with a null newValue tells a removal apart from a put.
            onEntryRemoved(false, key, previous, null);
        }
        return previous;
    }

    /**
     * Evicts least recently used entries until the size is at most maxSize (-1 empties the cache).
     * Entries vetoed by shouldEvict are skipped unless force is set.
     */
    public void trim(int maxSize, boolean force) {
        evict(maxSize, Integer.MAX_VALUE, force);
    }

    /**
     * Evicts evictable entries, least recently used first, until at least bytes have been freed;
     * returns the size freed.
     */
    public int evictBytes(int bytes) {
        return evict(-1, bytes, false);
    }

    private int evict(int maxSize, int wanted, boolean force) {
        int freed = 0;
        // Callbacks run after the lock is released, so onEntryRemoved can call into the cache.
        ArrayList<Object[]> removed = new ArrayList<Object[]>();
        synchronized (this) {
            Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
            // With maxSize -1, even size 0 counts as over, so every evictable entry goes. Since
            // whole entries go, evictBytes may free more than asked.
            while (size > maxSize && freed < wanted && it.hasNext()) {
                Map.Entry<K, V> e = it.next();
                // Vetoed entries keep their place and order. A trim can therefore end with size
                // still above maxSize.
                if (force || shouldEvict(e.getKey(), e.getValue())) {
                    int s = entrySize(e.getKey(), e.getValue());
                    it.remove();
                    size -= s;
                    freed += s;
                    removed.add(new Object[]{e.getKey(), e.getValue()});
                }
            }
        }
        for (Object[] kv : removed) {
            onEntryRemoved(true, (K) kv[0], (V) kv[1], null);
        }
        return freed;
    }

    /**
     * Drops every entry that shouldEvict now allows (all of them when force is set); used after
     * entries changed their eviction answer.
     */
    public void rebuild(boolean force) {
        trim(-1, force);
    }

    /**
     * Switching empties the cache of its evictable entries; while disabled put keeps nothing.
     */
    public void setEnabled(boolean enabled) {
        synchronized (this) {
            this.enabled = enabled;
        }
        trim(-1, false);
    }

    /**
     * A copy of the values, most recently used last.
     */
    public final synchronized Collection<V> values() {
        return new ArrayList<V>(map.values());
    }

    public final synchronized int currentSize() {
        return size;
    }

    public final synchronized int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        synchronized (this) {
            this.maxSize = maxSize;
        }
        trim(maxSize, false);
    }
}
