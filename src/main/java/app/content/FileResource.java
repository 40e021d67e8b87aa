/*
 * Resource whose content is exposed as a File. A path loaded from the resource file goes to
 * cachedFile through readFileData. A blob read from the database is first externalized by
 * markStored, and its file becomes cachedFile. Both routes end with a file for createCacheEntry to
 * wrap.
 */
package app.content;

import java.io.File;

import app.content.ResourceCache.CacheEntry;

public class FileResource extends BaseResource {
    private File cachedFile;

    public FileResource(LoadTarget loadTarget, boolean loadFromDbPending) {
        super(loadTarget, loadFromDbPending);
    }

    /**
     * Null-safe. The reference taken for loading is released with releaseLevel(2) before the file
     * is returned.
     */
    public static File fetchFile(FileResource sRes) {
        if (sRes == null) return null;
        if (!sRes.tryLoadCached()) {
            sRes.retainLevelOnly(2);
        }
        File cachedFile = sRes.getCachedFile();
        sRes.releaseLevel(2);
        return cachedFile;
    }

    @Override
    protected void onUnload(boolean removeFromPersistence) {
    }

    @Override
    protected CacheEntry createCacheEntry() {
        if (cachedFile != null) {
            return new FileEntry(cachedFile);
        } else {
            return null;
        }
    }

    @Override
    protected void restoreFromEntry(CacheEntry cacheEntry) {
        cachedFile = FileEntry.getFile((FileEntry) cacheEntry);
    }

    @Override
    protected void onDataLoaded() {
        // Runs before addToMemoryCache, so createCacheEntry finds the externalized file.
        super.markStored();
        cachedFile = this.file;
    }

    @Override
    protected  void readFileData(){
        cachedFile= this.file;
        this.file = null;
    }

    public File getCachedFile() {
        return this.cachedFile;
    }

    private static class FileEntry extends CacheEntry {

        private File file;
        private boolean released;

        FileEntry(File file) {
            this.file = file;
            this.released = false;
        }

        static File getFile(FileEntry entry) {
            return entry.file;
        }

        @Override
        protected int getSize() {
            // Counts 512 toward the cache limit for any file.
            return 512;
        }

        @Override
        protected boolean isPinned() {
            return released;
        }

        @Override
        protected void setPinned(boolean released) {
            this.released = true;
        }
    }
}
