/*
 * Base class for tile cache entries. An entry has a long key from its TileKey, optional byte data
 * and a pending count. Its state is 4 while the pending count is nonzero, 2 when it holds data,
 * and 0 otherwise. setData and setPending derive the state and pass it to the subclass hook
 * setState, so a cache can track weight and counts. Equality and the hash use only the key.
 */
package app.lrucache;

import app.geo.TileKey;

public abstract class CacheEntry {
    private byte[] data;
    private boolean dirty;
    protected long key;
    private boolean locked;
    private int pendingCount;
    protected int state;
    private TileKey source;
    private int weight;

    public CacheEntry(TileKey tileKey) {
        this.source = tileKey;
        this.key = tileKey.toKey();
        this.state = 0;
        this.data = null;
        this.pendingCount = 0;
        this.weight = 0;
    }

    public void clearPending() {
        if (this.pendingCount != 0) {
            this.pendingCount = 0;
            // Writes the field directly instead of calling setState, so no subclass hook runs
            // here.
            this.state = this.data != null ? 2 : 0;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof CacheEntry) && this.key == ((CacheEntry) obj).key;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getPendingCount() {
        return this.pendingCount;
    }

    public TileKey getSource() {
        return this.source;
    }

    public int getState() {
        return this.state;
    }

    public int getTileX() {
        return this.source.tileX;
    }

    public int getTileY() {
        return this.source.tileY;
    }

    public int getTileZ() {
        return this.source.zoom;
    }

    public int getWeight() {
        return this.weight;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setData(byte[] bArr) {
        if (bArr != null) {
            this.data = bArr;
            // The data is stored before setState runs, so a hook that reads getSize sees the new
            // length.
            setState(2);
            return;
        }
        // setState runs while the old data is still held, so a hook can still read the size that
        // is being removed.
        setState(0);
        // Dropping data also drops any pending count, after the state change has seen it.
        if (this.pendingCount != 0) {
            this.pendingCount = 0;
        }
        this.data = null;
    }

    public void setDirty(boolean z) {
        this.dirty = z;
    }

    public void setLocked(boolean z) {
        this.locked = z;
    }

    public void setPending(int i) {
        // The state changes before pendingCount is overwritten, so the hook sees the old count.
        // For example, setPending(3) gives state 4, and a later setPending(0) on an entry with
        // data gives state 2 while the hook still reads 3.
        setState(i != 0 ? 4 : this.data != null ? 2 : 0);
        this.pendingCount = i;
    }

    public int getSize() {
        byte[] bArr = this.data;
        if (bArr != null) {
            return bArr.length;
        }
        return 0;
    }

    @Override
    public int hashCode() {
        long j = this.key;
        // Folds the high and low 32 bits of the key together, the same way Long.hashCode does.
        return (int) (j ^ (j >>> 32));
    }

    protected abstract void setState(int i);

    public void setWeight(int i) {
        this.weight = i;
    }

    public long getKey() {
        return this.key;
    }
}
