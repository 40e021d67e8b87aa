/*
 * Abstract listener that gives empty visibility and scroll callbacks, so subclasses implement only
 * the other six methods.
 */
package arview;

import com.meldetec.library.extensions.augmentedreality.JGARView;

public abstract class JGARViewListenerAdapter implements JGARViewListener {

    @Override
    public void onVisibilityChanged(JGARView arView, boolean hasTargets) {
    }

    @Override
    public void onScroll(JGARView arView, float deltaX, float deltaY) {
    }
}
