/*
 * Contract for objects whose data is handled in numbered levels: level count, retained mask,
 * attaching data from a database or cursor, and retaining or releasing levels with an optional
 * listener.
 */
package app.model;

import app.db.Cursor2;
import app.db.JGDatabase;

public interface LevelManager {
    int getLevelCount();

    int getRetainedMask();

    void attachTo(JGDatabase database, int level);

    void attachCollection(Cursor2 cursor, int level);

    void retainLevels(int levels, LevelListener listener);

    void releaseLevels(int levels, LevelListener listener);
}
