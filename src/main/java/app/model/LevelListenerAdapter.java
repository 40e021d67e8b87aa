/*
 * Base listener with an empty onRetain, so subclasses need only implement onRelease.
 */
package app.model;

public abstract class LevelListenerAdapter implements LevelListener {
    @Override
    public void onRetain(Object target, int level) {
    }
}
