/*
 * Callbacks that receive an object and a level number when that level is retained or released.
 */
package app.model;

public interface LevelListener {
    void onRetain(Object target, int level);

    void onRelease(Object target, int level);
}
