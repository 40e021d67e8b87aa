package overlay;

import map.view.MapTransformState;

/**
 * Listener for item change
 *
 */
public interface ItemChangeListener {
  /**
   * Called when item state changes
   *
   * @param item the object that notifies
   * @param state the current map state
   */
  void onItemChanged(MapOverlayItem item, MapTransformState state);
}
