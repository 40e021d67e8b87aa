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
    public void onRouteInfo(WelsaTra map, RouteInfo route) {
        // do nothing by default
    }

    @Override
    public void onMapLoaded(WelsaTra map) {
        // do nothing by default
    }

    @Override
    public void onVariables(WelsaTra map, ParamMap variables) {
        // do nothing by default
    }

    @Override
    public void onListenerOverlay(WelsaTra map, ListenerOverlay listener) {
        // do nothing by default
    }

    @Override
    public void onTileOverlay(WelsaTra map, TileOverlay tiles) {
        // do nothing by default
    }

    @Override
    public void onMapUnloaded(WelsaTra map) {
        // do nothing by default
    }

    @Override
    public void onAtlasLoader(WelsaTra map, AtlasLoader loader) {
        // do nothing by default
    }
}
