/*
 * Holds an image entry at two reference-counted levels: mask bit 1 covers the zoom and image
 * resource read from a database row, and mask bit 2 covers the loaded image content. retainLevels
 * and releaseLevels act only when the inherited counter reports a first retain or a last release.
 * Content is read synchronously from database 1 when no listener is given; otherwise a LoadTask
 * runs, and onTaskDone calls back every listener gathered while it was pending.
 */
package app.data;

import android.util.Log;
import app.content.BaseResource;
import app.content.BitmapResource;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.model.LevelListener;
import app.model.LevelRefCounter;
import app.model.LoadTask;
import java.util.ArrayDeque;

public class ImageSprite extends LevelRefCounter {
    private float zoom;
    private BitmapResource image;
    private LoadTask pendingLoad;
    /**
     * Set from the resource helpers' return values; onTaskDone adds bit 1, and unloadImage passes
     * it on and then resets it to 0.
     */
    private int pendingFlags = 0;

    public ImageSprite(Cursor2 c) {
        // Passing mask 1 reads zoom and image from this same row at once, so the row must carry
        // id_image, zoom and image_res.
        super(c.getInt("id_image"));
        attachCollection(c, 1);
    }

    protected void unloadImage() {
        releaseIfMasked(image, 2, pendingFlags, 1);
        pendingFlags = 0;
    }

    protected void releaseImage() {
        releaseTo(image, 1);
    }

    protected void loadFromDatabase() {
        final JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
        if (db != null && db.open()) {
            readFlags(db);
            db.close();
        }
    }

    protected void readFlags(JGDatabase db) {
        pendingFlags = attachIfReady(image, db, 1);
    }

    protected boolean requestLoad(LevelListener l) {
        boolean result = true;
        // The helper fills this queue, and a task starts only when it is non-empty; returning true
        // then tells retainLevels that onTaskDone will notify the listener.
        ArrayDeque tasks = new ArrayDeque(1);
        pendingFlags = queueIfPending(image, tasks, 1);
        if (tasks.size() > 0) {
            pendingLoad = new LoadTask(1, this, l);
            pendingLoad.start(tasks);
        }
        if (tasks.size() <= 0) {
            result = false;
        }
        return result;
    }

    protected void readImageRow(Cursor2 c) {
        zoom = c.getFloat("zoom");
        image = (BitmapResource) BaseResource.obtainExternalResource(c.getLong("image_res"), 0, 0, true);
    }

    @Override
    public void releaseLevels(int level, LevelListener listener) {
        // Clears bits for levels not held, so a mask of 3 on an entry holding only level 0
        // releases just level 0.
        level = maskUnretained(level);
        if ((level & 2) != 0) {
            if (releaseLevelCount(1)) {
                if (pendingLoad != null) {
                    pendingLoad.cancelIfNotDone();
                    pendingLoad = null;
                }
                unloadImage();
            } else if(pendingLoad != null &&listener!=null) {
                pendingLoad.getResults().remove(listener);
            }
            notifyRetain(listener, 1);
        }
        if ((level & 1) != 0) {
            if (releaseLevelCount(0)) {
                releaseImage();
            }
            notifyRetain(listener, 0);
        }
    }

    @Override
    public synchronized void onTaskDone(LoadTask done) {
        // A task cancelled in releaseLevels no longer matches pendingLoad, so its late completion
        // is ignored.
        if (done == pendingLoad) {
            pendingFlags |= 1;
            for (Object l : done.getResults()) {
                ((LevelListener)l).onRelease(this, 1);
            }
            pendingLoad = null;
        }
    }

    @Override
    public void attachTo(JGDatabase db, int level) {

    }

    @Override
    public void attachCollection(Cursor2 c, int level) {
        if ((level & 1) != 0 && retainLevel(0)) {
            readImageRow(c);
        }
    }

    @Override
    public void retainLevels(int level, LevelListener listener) {
        if ((level & 2) != 0) {
            if (retainLevel(1)) {
                if (listener == null) {
                    loadFromDatabase();
                } else if (requestLoad(listener)) {
                    return;
                }
            } else if (pendingLoad != null) {
                if (listener != null) {
                    pendingLoad.getResults().add(listener);
                    return;
                }
                Log.e("GuideApp", getClass().getSimpleName() + " - " + target + " - Try to load level while package load pending");
            }
            notifyRelease(listener, 1);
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

}
