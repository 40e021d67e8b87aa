package app.data;

import app.gl.matrix.AtlasLoader;
import app.params.ParamMap;
import mapoverlay.ListenerOverlay;
import mapoverlay.TileOverlay;

/**
 * Every route and map callback is a no-op here, so subclasses override only the events they need.
 */
public abstract class EntityListenerAdapter implements RouteListener {
    @Override
    public void onExtraInfo(WelsaTra map, RouteInfo route) {
        // do nothing by default
    }

    @Override
    public void onGroupsLoaded(WelsaTra map) {
        // do nothing by default
    }

    @Override
    public void onRouteSource(WelsaTra map, ParamMap variables) {
        // do nothing by default
    }

    @Override
    public void onTrackLayer(WelsaTra map, ListenerOverlay listener) {
        // do nothing by default
    }

    @Override
    public void onMarkerLayer(WelsaTra map, TileOverlay tiles) {
        // do nothing by default
    }

    @Override
    public void onIconLayer(WelsaTra map, TileOverlay tiles) {
        // do nothing by default
    }

    @Override
    public void onLoaded(WelsaTra map) {
        // do nothing by default
    }

    @Override
    public void onPanoTiles(WelsaTra map, AtlasLoader loader) {
        // do nothing by default
    }
}
