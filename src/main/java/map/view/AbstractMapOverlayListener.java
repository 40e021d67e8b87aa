/*
 * Partial MapOverlayListener whose only default, createElementView, returns null, so no view is
 * built for an element unless a subclass overrides it; because the class is abstract, subclasses
 * still implement the interface's remaining methods.
 */
package map.view;

import com.meldetec.library.extensions.map.JGMapView;
import overlay.AnimatedOverlay;
import overlay.MapOverlayItem;

public abstract class AbstractMapOverlayListener
        implements
        MapOverlayListener {

    public AbstractMapOverlayListener() {
    }

    @Override
    public AnimatedOverlay createElementView(JGMapView view,
                                             MapOverlayItem element) {
        return null;
    }
}
