/*
 * Declares bitmap operations: obtain by size, recycle, store under a string key, and decode a file
 * given a bitmap.
 */
package app.params;

import android.graphics.Bitmap;

import java.io.File;

public interface BitmapPool {
    public Bitmap obtain(int width, int height);

    public void recycle(Bitmap temp);

    public Bitmap store(String key, Bitmap bitmap);

    public Bitmap decode(File file, Bitmap inBitmap);
}
