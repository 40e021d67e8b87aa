/*
 * Audio resource that keeps its content as a file path, not bytes. fetchAudioFile restores the
 * path from the shared memory cache or loads it through BaseResource, then releases its reference.
 * readFileData moves a loaded path into cachedFile and createCacheEntry wraps that path for the
 * cache. A blob read from the database is dropped by onDataLoaded, so only file-backed audio
 * yields a path.
 */
package app.content;

import android.util.Log;

import java.io.File;

import app.content.ResourceCache.CacheEntry;

public class AudioResource extends BaseResource{
    private File cachedFile;

    public AudioResource(LoadTarget loadTarget, boolean loadFromDbPending) {
        super(loadTarget, loadFromDbPending);
    }

    /**
     * Requires a non-null sRes; releaseLevel(2) runs on both the cached and the freshly loaded
     * path, after cachedFile has been read.
     */
    public static File fetchAudioFile(AudioResource sRes) {
        if (!sRes.tryLoadCached()) {
            sRes.retainLevelOnly(2);
        }
        File cachedSound = sRes.getCachedFile();
        sRes.releaseLevel(2);
        return cachedSound;
    }

    @Override
    protected void onUnload(boolean removeFile) {
    }

    @Override
    protected CacheEntry createCacheEntry() {
        if (cachedFile != null) {
            return new AudioFileEntry(cachedFile);
        } else {
            // A null entry makes addToMemoryCache turn caching off for this resource.
            return null;
        }
    }

    @Override
    protected void restoreFromEntry(CacheEntry cacheEntry) {
        cachedFile = AudioFileEntry.getFile((AudioFileEntry) cacheEntry);
    }

    @Override
    protected void onDataLoaded() {
        // Reached after a database blob was loaded. The bytes and cachedFile are cleared, so the
        // createCacheEntry that follows returns null and caching stops for this resource.
        this.data = null;
        cachedFile = null;
        Log.e("ResourceAudio", "Error trying loading audio resource from memory:" + this.target);
    }

    @Override
    protected  void readFileData(){
        cachedFile= this.file;
        this.file = null;
    }

    public File getCachedFile(){
        return this.cachedFile;
    }

    private static class AudioFileEntry extends CacheEntry {

        private File file;
        private boolean released;

        AudioFileEntry(File file) {
            this.file = file;
            this.released = false;
        }

        static File getFile(AudioFileEntry entry) {
            return entry.file;
        }

        @Override
        protected int getSize() {
            // Each entry counts 512 toward the cache limit, whatever the file's length.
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
