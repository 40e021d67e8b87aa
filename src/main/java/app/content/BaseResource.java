/*
 * Loads database resources under two reference-counted levels, 0 and 1; level 1 is tied to loaded
 * content. fetchOrCreate hands out one shared instance per LoadTarget from resourceMap, creating
 * it by kind. Retaining level 1 first tries memoryCache, then reads resources_ext and either the
 * blob or the resource file from the database picked by the target's level. Subclasses shape the
 * content through readFileData, onDataLoaded, createCacheEntry and restoreFromEntry. Releasing
 * level 1 unloads the content.
 */
package app.content;

import android.util.Log;

import java.io.File;
import java.util.Collection;
import java.util.Locale;

import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.model.LevelListener;
import app.model.LevelRefCounter;

public abstract class BaseResource extends LevelRefCounter<LoadTarget> {

    /**
     * Registry of live resources keyed by LoadTarget; every access synchronizes on this object.
     */
    private static final EntityCache resourceMap = new EntityCache(100);
    /**
     * Shared content cache; its max size is 1 until setCacheSize or trimCache changes it.
     */
    private static ResourceCache memoryCache = new ResourceCache(1);
    private ResourceCache.CacheEntry entry;

    byte[] data;
    File file;
    float scale;
    /**
     * Starts from the constructor flag. While false, memoryCache is neither filled nor read for
     * this resource, and it becomes false for good once createCacheEntry returns null.
     */
    private boolean loadPending;
    /**
     * Set once the resources_ext row was applied, by ensureMetadata, or by markStored; together
     * with downloadable it lets loading go straight to the file.
     */
    private boolean initialized;
    private boolean external;
    /**
     * Set by invalidateResource and never cleared, so isRetainedOnce keeps reporting true.
     */
    private boolean dirty = false;
    boolean downloadable = false;

    public BaseResource(LoadTarget target, boolean loadFromDbPending) {
        super(target);
        this.loadPending = loadFromDbPending;
        initialized = false;
    }

    private static synchronized void adjustCacheSize(int sizeChange) {
        int oldSize = memoryCache.getMaxSize();
        int newSize = oldSize + sizeChange;
        Log.e("BDResource", "changing cache size from " + oldSize + " to " + newSize);
        memoryCache.setMaxSize(newSize);
    }

    /**
     * Kind 3 logs and returns null, so nothing is registered for it. Kinds without a case, such as
     * 4, become MemoryResource. PointListResource is built without the load flag.
     */
    private static BaseResource createResource(LoadTarget loadTarget, boolean loadDataNow) {
        switch (loadTarget.getKind()) {
            case 0:
                return new BitmapResource(loadTarget, loadDataNow);
            case 1:
                return new AudioResource(loadTarget, loadDataNow);
            case 2:
                return new TextResource(loadTarget, loadDataNow);
            case 5:
                return new HtmlResource(loadTarget, loadDataNow);
            case 6:
                return new StringMapResource(loadTarget, loadDataNow);
            case 7:
                return new TreeXmlResource(loadTarget, loadDataNow);
            case 8:
                return new ScaleResource(loadTarget, loadDataNow);
            case 9:
                return new PointListResource(loadTarget);
            case 10:
                return new LayerResource(loadTarget, loadDataNow);
            case 11:
                return new FileResource(loadTarget, loadDataNow);
            case 3: {
                Log.e("CityGuide", "loading an generic resource xml type, " +
                        " resource: " + loadTarget.toString());
                return null;
            }
            default:
                return new MemoryResource(loadTarget, loadDataNow);
        }
    }

    public static synchronized void setCacheSize(int size){
        memoryCache.setMaxSize(size);
    }

    /**
     * The subclass hook sees downloadable before state is dropped. The entry gets setPinned(true),
     * which ResourceCache reads as evictable, before the reference is cleared.
     */
    private void unload() {
        onUnload(downloadable);
        if (entry != null) {
            entry.setPinned(true);
            entry = null;
        }
        file = null;
        data = null;
    }

    private void onDiscard() {
    }

    private JGDatabase getDatabaseForResource() {
        // Negative levels select a database by kind, other levels are ids of kind 7 databases
        if (this.target.getLevel() < 0) {
            // Example: obtainExternalResource with level 0 stores -1, giving case 0 and database
            // 1; level 1 stores -2, giving case 1 and database 5. Other negative levels yield
            // null.
            switch (-this.target.getLevel() - 1) {
                case 0:
                    return DatabaseManager.getInstance().getDatabase(1);
                case 1:
                    return DatabaseManager.getInstance().getDatabase(5);
            }
            return null;
        }
        return DatabaseManager.getInstance().getOpenDatabase(7, target.getLevel());
    }

    public static BaseResource obtainResource(Long resourceId, int level, int kind, boolean loadData) {
        // Id 0 means no resource; a null Long throws here when unboxed.
        if (resourceId == 0) return null;
        LoadTarget target = new LoadTarget(resourceId, level, kind);
        return fetchOrCreate(target, loadData);
    }

    public static BaseResource obtainExternalResource(Long resourceId, int level, int kind, boolean loadData) {
        // Level 2 would be stored as -3, which getDatabaseForResource resolves to null.
        if (resourceId == 0 || level == 2) return null;
        LoadTarget target = new LoadTarget(resourceId, -level - 1, kind);
        return fetchOrCreate(target, loadData);
    }

    private static BaseResource fetchOrCreate(LoadTarget target, boolean loadData) {
        synchronized (resourceMap) {
            BaseResource resource = (BaseResource) resourceMap.get(target);
            if (resource == null) {
                if ((resource = createResource(target, loadData)) == null) {
                    return null;
                }
                resourceMap.put(target, resource);
            }
            // Each call adds a level-0 reference, even for an instance already in the map, so a
            // caller holds one reference per call.
            resource.retainLevelSync(0);
            return resource;
        }
    }

    private void loadFromFile(JGDatabase dObject) {
        data = null;
        file = dObject.getResourceFile(target.getId());
        if (file.exists()) {
            readFileData();
            addToMemoryCache();
        }
    }

    abstract protected void readFileData();

    private void loadResourceData() {
        JGDatabase dObject = getDatabaseForResource();
        if (dObject != null) {
            // A known file-backed resource skips opening the database; otherwise the metadata row
            // is queried between open and close.
            if (initialized && downloadable) {
                loadFromFile(dObject);
            } else if (dObject.open()) {
                queryExtendedInfo(dObject);
                dObject.close();
            }
        }
    }

    private void queryExtendedInfo(JGDatabase db) {
        // Checked again because attachTo calls this directly with a caller-supplied database.
        if (initialized && downloadable) {
            loadFromFile(db);
            return;
        }
        Cursor2 cursor = db.rawQuery(String.format(
                Locale.ENGLISH,
                "SELECT external, downloadable, type, scale, data FROM resources_ext WHERE id_resource = %d", target.getId()));
        // With no row, initialized stays false and the next load queries again.
        if (cursor.moveToFirst()) {
            applyCursor(cursor);
        }
        cursor.close();
    }

    /**
     * Reads the row in the five-column order selected above: indexes 0 and 1 give the two flags, 3
     * the scale, 4 the blob. The cursor must already be on the row.
     */
    private void applyCursor(Cursor2 cursor2) {
        initialized = true;
        downloadable = cursor2.getBoolean(0);
        external = cursor2.getBoolean(1);
        scale = cursor2.getFloat(3);
        if (downloadable) {
            loadFromFile(cursor2.getDatabase());
        } else {
            data = cursor2.getBlob(4);
            file = null;
            // A null blob ends the load with no content and no cache entry.
            if (data == null) return;
            // onDataLoaded runs before caching so a subclass can convert or drop the content that
            // createCacheEntry then wraps.
            onDataLoaded();
            addToMemoryCache();
        }
    }

    protected void onDataLoaded() {
    }

    private void onUnloadOptional() {
    }

    private void addToMemoryCache() {
        if (!loadPending) {
            return;
        }
        // A null entry from the subclass turns caching off for this resource.
        entry = createCacheEntry();
        loadPending = entry != null;
        if (loadPending) {
            entry.setPinned(false);
            memoryCache.put((LoadTarget) target, entry);
        }
    }

    protected abstract ResourceCache.CacheEntry createCacheEntry();

    protected abstract void restoreFromEntry(ResourceCache.CacheEntry cacheEntry);

    protected void onUnload(boolean downloadable) {
    }

    /**
     * Asks the cache to evict expectedBytes, then lowers the limit by at most 512 KiB: a request
     * of 1,000,000 shrinks it by 524,288, a request of 4096 by 4096.
     */
    public static synchronized int trimCache(int expectedBytes) {
        int trimmed = memoryCache.evictBytes(expectedBytes);
        adjustCacheSize(-Math.min(512 * 1024, expectedBytes));
        return trimmed;
    }

    public static synchronized int getCacheSize() {
        return memoryCache.currentSize();
    }


    public static void invalidateResource(int level) {
        synchronized (resourceMap) {
            // For every resource whose target has this level, one level-1 count is released and
            // dirty is set; the map is then rebuilt, all under the map's lock.
            for (BaseResource resource : (Collection<BaseResource>) resourceMap.values()) {
                if (level == resource.target.getLevel()) {
                    resource.releaseLevelCounted(1);
                    resource.dirty = true;
                }
            }
            resourceMap.rebuild(false);
        }
    }


    /**
     * Returns the loaded file, else the path the database gives for this id, or null when no
     * database matches the level.
     */
    File getFile() {
        File result = file;
        if (result == null) {
            JGDatabase db = getDatabaseForResource();
            if (db != null) {
                result = db.getResourceFile(target.getId());
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * True means level 1 was retained without a database load, either because it was already held
     * or because a cached entry was restored. False means no reference was taken.
     */
    public synchronized boolean tryLoadCached() {
        if (isLevelRetained(1)) {
            retainLevel(1);
            return true;
        }
        if (loadPending) {
            entry = (ResourceCache.CacheEntry) memoryCache.get(target);
            if (entry != null) {
                entry.setPinned(false);
                retainLevel(1);
                restoreFromEntry(entry);
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void releaseLevels(int mask, LevelListener listener) {
        // Level 1 is released before level 0, the reverse of retainLevels; unload runs only when
        // releaseLevelCount reports true.
        int toRet = maskUnretained(mask);
        if ((toRet & 2) != 0) {
            if (releaseLevelCount(1)) {
                unload();
            }
            notifyRetain(listener, 1);
        }
        if ((toRet & 1) != 0) {
            if (releaseLevelCount(0)) {
                onDiscard();
            }
            notifyRetain(listener, 0);
        }
    }


    /**
     * Moves the content to file storage through externalizeResource and switches this resource to
     * file-backed loading, so later loads read that file.
     */
    void markStored() {
        JGDatabase db = getDatabaseForResource();
        if (db != null) {
            db.externalizeResource(target.getId());
            initialized = true;
            downloadable = true;
            file = db.getResourceFile(target.getId());
        }
    }

    /**
     * Reads the flags and scale without the blob. initialized is set even when no database or row
     * was found, so the lookup is not repeated.
     */
    final void ensureMetadata() {
        if (!initialized) {
            JGDatabase dObject = getDatabaseForResource();
            if (dObject != null && dObject.open()) {
                Cursor2 cursor = dObject.rawQuery(String.format(
                        Locale.ENGLISH,
                        "SELECT external, downloadable, type, scale FROM resources_ext WHERE id_resource = %d",
                        target.getId()));
                if (cursor.moveToFirst()) {
                    downloadable = cursor.getBoolean(0);
                    external = cursor.getBoolean(1);
                    scale = cursor.getFloat(3);
                }
                cursor.close();
                dObject.close();
            }
            initialized = true;
        }
    }

    @Override
    public synchronized void attachTo(JGDatabase db, int mask) {
        if ((mask & 1) != 0) {
            Log.e("CityGuide", "Try to load init level for resource " + target + " with db");
        }
        // Bit 2 loads content from the given database only when retainLevel(1) returns true.
        if ((mask & 2) != 0 && retainLevel(1)) {
            queryExtendedInfo(db);
        }
    }

    @Override
    public synchronized void attachCollection(Cursor2 rs, int mask) {
        if ((mask & 1) != 0) {
            Log.e("CityGuide", "Try to load init level for resource " + target + " with rs");
        }
        // The cursor must be on this resource's row, in the column layout that applyCursor reads.
        if ((mask & 2) != 0 && retainLevel(1)) {
            applyCursor(rs);
        }
    }

    @Override
    public synchronized void retainLevels(int mask, LevelListener callback) {
        if ((mask & 1) != 0) {
            if (retainLevel(0)) {
                onUnloadOptional();
            }
            notifyRelease(callback, 0);
        }
        if ((mask & 2) != 0) {
            if (retainLevel(1)) {
                // Content is loaded only when retainLevel(1) returns true.
                loadResourceData();
            }
            notifyRelease(callback, 1);
        }
    }

    @Override
    public int getLevelCount() {
        return 2;
    }

    @Override
    public int getRetainedMask() {
        return 3;
    }

    @Override
    protected synchronized boolean isRetainedOnce() {
        return dirty || super.isRetainedOnce();

    }

    String describeResource() {
        return " resource: " + target.toString();
    }
}
