/*
 * Callbacks a map view reports to: view changes, scroll offsets, animation state and element
 * clicks, plus access to its MapCamera.
 */
package map.view;

import overlay.MapOverlayItem;

public interface MapViewCallback {
    void onViewChanged(MapTransformState transformState);

    void onScroll2(float offsetX, float offsetY);

    void setAnimating(boolean b);

    boolean onElementClick(MapOverlayItem item);

    MapCamera getCoords();
}
