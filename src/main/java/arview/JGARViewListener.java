/*
 * Callback interface through which a JGARView reports position updates, marker taps, scroll and
 * touch movement, readiness, visibility changes, and targets being found or lost.
 */
package arview;

import app.geo.MercatorPoint;

import com.meldetec.library.extensions.augmentedreality.ARItem;
import com.meldetec.library.extensions.augmentedreality.JGARView;

import java.util.ArrayList;

public interface JGARViewListener {
    void onPositionUpdated(JGARView arView, MercatorPoint location);

    boolean onMarkerTapped(JGARView arView, ARItem item);

    void onScroll(JGARView arView, float deltaX, float deltaY);

    /**
     * The lists here and in onTargetsFound are raw ArrayLists, so their element types are not
     * checked at compile time.
     */
    void onTargetsLost(JGARView arView, ArrayList visibleItems);

    void onViewReady(JGARView arView);

    void onVisibilityChanged(JGARView arView, boolean hasTargets);

    void onTouchMoved(JGARView arView, float deltaX, float deltaY);

    void onTargetsFound(JGARView arView, ArrayList visibleItems);
}
