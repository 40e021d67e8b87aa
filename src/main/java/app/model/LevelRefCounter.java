/*
 * Reference-counts retains per numbered level for a wrapped target and keeps a bitmask of the
 * levels currently held. retainLevel and releaseLevelCount change the per-level counts and a
 * total, and return true only when a level goes from zero to one retain or back to zero, so
 * subclasses implementing retainLevels and releaseLevels can load or free that level once. Static
 * helpers release every counter in a list or map and then clear it. EntityCache, an LruCache,
 * moves a base retain from a replaced entry to its replacement.
 */
package app.model;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import cache.LruCache;
import app.content.BaseResource;
import app.db.Cursor2;
import app.db.JGDatabase;

public abstract class LevelRefCounter<T> implements LevelManager, TaskListener {
    protected T target;
    private int levelMask;
    private boolean flagged;
    private final int[] levelCounts;
    /**
     * Sum of retains over all levels; isRetainedOnce and EntityCache's eviction check read it.
     */
    private int totalCount;

    public LevelRefCounter(T target) {
        this.target = target;
        // getLevelCount runs during construction, before subclass field initializers, so its
        // result must not depend on subclass fields.
        int nLevels = getLevelCount();
        if (nLevels > 0) {
            this.levelCounts = new int[nLevels];
            for (int i = 0; i < nLevels; i++) {
                this.levelCounts[i] = 0;
            }
        } else {
            // With no levels, only totalCount and the mask are tracked, and every retain or
            // release reports a change.
            this.levelCounts = null;
        }
        this.totalCount = 0;
        reset();
    }

    /**
     * Each element must be a LevelRefCounter, and each one has releaseLevel called with the same
     * level.
     */
    public static void releaseIterator(Iterator iterator, int level) {
        if (iterator == null) {
            return;
        }
        while (iterator.hasNext()) {
            ((LevelRefCounter) iterator.next()).releaseLevel(level);
        }
    }

    public static void releaseList(List list) {
        releaseListLevel(list, 1);
    }

    public static void releaseListLevel(List list, int level) {
        if (list != null) {
            releaseIterator(list.iterator(), level);
            // Clearing after release leaves the list holding no counters that were just released.
            list.clear();
        }
    }

    public static void releaseMap(Map map) {
        releaseMapLevel(map, 1);
    }

    public static void releaseMapLevel(Map map, int level) {
        if (map != null) {
            releaseIterator(map.values().iterator(), level);
            map.clear();
        }
    }

    public void attach(JGDatabase db) {
        attachTo(db, 1);
    }

    public void attachAll(Cursor2 cursor) {
        attachCollection(cursor, 1);
    }

    protected boolean retainLevel(int level) {
        // Example: for level 2 with count 0 the count becomes 1, the call returns true and bit 4
        // is set in the mask; a second retain makes the count 2 and returns false without changing
        // the mask. A level beyond the array is logged and counts nothing.
        if (this.levelCounts != null) {
            if (level >= this.levelCounts.length) {
                Log.e("ExampleTech", getClass().getSimpleName() + ": Try to load an invalid level: " + level);
                return false;
            }
            this.totalCount++;
            int count = this.levelCounts[level] + 1;
            this.levelCounts[level] = count;
            if (count > 1) {
                return false;
            }
        } else {
            this.totalCount++;
        }
        this.levelMask = (1 << level) | this.levelMask;
        return true;
    }

    /**
     * retainLevel itself is unsynchronized; this wrapper takes the object's lock for callers on
     * other threads.
     */
    protected synchronized boolean retainLevelSync(int level) {
        return retainLevel(level);
    }

    public final void retainLevelOnly(int level) {
        retainLevels(level, null);
    }

    /**
     * A resource that is not cached is attached synchronously at level 2; any non-null resource
     * returns retainedMask unchanged, and a null one returns 0.
     */
    protected int attachIfReady(BaseResource resource, JGDatabase db, int retainedMask) {
        if (resource != null) {
            if (!resource.tryLoadCached()) {
                resource.attachTo(db, 2);
            }
            return retainedMask;
        }
        return 0;
    }

    /**
     * An uncached resource goes into the queue for later loading and yields 0, meaning not yet
     * ready; a null or cached resource yields retainedMask.
     */
    protected int queueIfPending(BaseResource resource, ArrayDeque queue, int retainedMask) {
        if (resource != null && !resource.tryLoadCached()) {
            queue.add(resource);
            return 0;
        }
        return retainedMask;
    }

    protected int maskUnretained(int all) {
        // Returns the bits of all that are also set in levelMask, the same value as all &
        // levelMask; for example all 6 and levelMask 3 give 2.
        return all & (~(this.levelMask ^ all));
    }

    protected void notifyRetain(LevelListener listener, int level) {
        if (listener != null) {
            // Listeners receive this counter, not the wrapped target.
            listener.onRetain(this, level);
        }
    }

    protected void notifyRelease(LevelListener listener, int level) {
        if (listener != null) {
            listener.onRelease(this, level);
        }
    }

    @Override
    public synchronized void onTaskDone(LoadTask task) {
    }

    // Drops the extra retains of the level before releasing it.
    public synchronized void releaseLevelCounted(int level) {
        if (this.levelCounts != null) {
            // Example: a count of 3 lowers totalCount by 2 and leaves 1, so the following release
            // brings the level to zero.
            int count = this.levelCounts[level];
            if (count > 1) {
                this.totalCount -= count - 1;
                this.levelCounts[level] = 1;
            }
        }
        releaseLevels(1 << level, null);
    }

    protected synchronized boolean isRetainedOnce() {
        // True for zero or one retain in total across all levels.
        return this.totalCount < 2;
    }

    public final void releaseBase() {
        releaseLevels(1, null);
    }

    protected boolean releaseLevelCount(int level) {
        if (this.levelCounts != null) {
            if (level >= this.levelCounts.length) {
                Log.e("ExampleTech", getClass().getSimpleName() + ": Try to free an invalid level: " + level);
                return false;
            }
            this.totalCount--;
            // Returns true only when the count reaches zero; a count below zero is logged but
            // still treated as released.
            int count = this.levelCounts[level] - 1;
            this.levelCounts[level] = count;
            if (count > 0) {
                return false;
            }
            if (count < 0) {
                Log.e("ExampleTech", getClass().getSimpleName() + ": Retained count for level " + level + " less than 0");
            }
        } else {
            this.totalCount--;
        }
        // Clears the level's bit only when getRetainedMask has that bit, and drops any bits
        // outside getRetainedMask; for example, with getRetainedMask 7, level 1 and levelMask 7,
        // the result is 5.
        this.levelMask = this.levelMask & (getRetainedMask() ^ (1 << level));
        return true;
    }

    public final void releaseLevel(int level) {
        releaseLevels(level, null);
    }

    protected void releaseTo(BaseResource resource, int level) {
        if (resource != null) {
            resource.releaseLevel(level);
        }
    }

    protected void releaseIfMasked(BaseResource resource, int level, int mask, int flags) {
        // The resource is released only when mask and flags share at least one bit.
        if (resource != null && (mask & flags) != 0) {
            resource.releaseLevel(level);
        }
    }

    public T getTarget() {
        return this.target;
    }

    public synchronized boolean isLevelRetained(int level) {
        // Uses the per-level count when counts exist, otherwise the mask bit.
        return this.levelCounts != null ? this.levelCounts[level] > 0 : (levelMask & (1 << level)) != 0;
    }

    protected void reset() {
        // Per-level counts and totalCount are not touched here.
        this.levelMask = 0;
        this.flagged = false;
    }

    public final void retainBase() {
        retainLevels(1, null);
    }

    public static class EntityCache extends LruCache {

        @Override
        protected boolean shouldEvict(Object key, Object target) {
            // An entry counts as evictable only when its counter holds fewer than two retains in
            // total.
            return canRelease((LevelRefCounter) target);
        }

        public EntityCache(int size) {
            super(size);
        }

        @Override
        protected void onEntryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
            transferRetain(evicted, key, (LevelRefCounter) oldValue, (LevelRefCounter) newValue);
        }

        protected boolean canRelease(LevelRefCounter counter) {
            return counter.isRetainedOnce();
        }

        protected void transferRetain(boolean removed, Object key, LevelRefCounter oldValue, LevelRefCounter newValue) {
            // Retaining the new value before releasing the old one keeps the count from reaching
            // zero when an entry is replaced by the same counter.
            if (newValue != null) {
                newValue.retainBase();
            }
            if (oldValue != null) {
                oldValue.releaseBase();
            }
        }
    }
}
