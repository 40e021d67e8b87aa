/*
 * Contract for code that reacts to a map's overlay items: ranking items by priority, handling
 * selection, supplying an animated view per item, and following view and center changes.
 */
package map.view;

import com.meldetec.library.extensions.map.JGMapView;
import app.geo.MercatorPoint;
import overlay.AnimatedOverlay;
import overlay.MapOverlayItem;

public interface MapOverlayListener {

    public int getElementPriority(JGMapView view, MapOverlayItem item);

    public void onElementSelected(JGMapView view, MapOverlayItem element);

    public AnimatedOverlay createElementView(JGMapView view, MapOverlayItem element);

    public void onViewUpdate(JGMapView view, MapTransformState transformState);

    public void onCenterChanged(MercatorPoint newPoint);
}
