/*
 * Default resource kind, whose content is a byte array. The array comes from a database blob or
 * from reading the whole resource file, and it is cached as is.
 */
package app.content;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

import app.content.ResourceCache.CacheEntry;

public class MemoryResource extends BaseResource{


    public MemoryResource(LoadTarget loadTarget, boolean loadFromDbPending) {
        super(loadTarget, loadFromDbPending);
    }

    @Override
    protected CacheEntry createCacheEntry() {
        if (data != null) {
            return new ByteArrayEntry(data);
        } else {
            return null;
        }
    }

    @Override
    protected void restoreFromEntry(CacheEntry cacheEntry) {
        data = ByteArrayEntry.getData((ByteArrayEntry) cacheEntry);
    }

    @Override
    protected void readFileData(){
        try {
            // The file length must fit an int. One read call fills the array; a shorter read is
            // only logged, and the unread tail stays zero.
            int size = (int) file.length();
            data = new byte[size];
            FileInputStream fd = new FileInputStream(file);
            int readed = fd.read(data, 0, size);
            if (readed != size) {
                Log.e("CityGuide", target.toString() + " - inconsistent data read compared with fileSize");
            }
            fd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static class ByteArrayEntry extends CacheEntry {

        private byte[] data;
        private boolean released;

        ByteArrayEntry(byte[] array) {
            this.data = array;
        }

        static byte[] getData(ByteArrayEntry entry) {
            return entry.data;
        }

        @Override
        protected int getSize() {
            // Sized in bytes, so for these entries the cache limit counts array lengths.
            return data.length;
        }

        @Override
        protected boolean isPinned() {
            return released;
        }

        @Override
        protected void setPinned(boolean released) {
            this.released = released;
        }
    }

}
