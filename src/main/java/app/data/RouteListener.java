package app.data;

import app.gl.matrix.AtlasLoader;
import app.params.ParamMap;
import mapoverlay.ListenerOverlay;
import mapoverlay.TileOverlay;

public interface RouteListener 
{
	/**
	 * Receives the WelsaTra that raised the event, plus the route, overlay, tile, params or atlas
	 * involved.
	 */
	void onRouteReady(WelsaTra map, RouteInfo route);
	void onRouteCleared(WelsaTra map);
	void onParamsChanged(WelsaTra map,  ParamMap newParams);
	void onOverlayChanged(WelsaTra map, ListenerOverlay overlay);
	void onTileChanged(WelsaTra map, TileOverlay newTile);
	void onRouteFinished(WelsaTra map);
	
	void onTileAdded(WelsaTra map, TileOverlay tile);
	void onAtlasLoaded(WelsaTra map, AtlasLoader atlas);
}
