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
	void onExtraInfo(WelsaTra map, RouteInfo route);
	void onGroupsLoaded(WelsaTra map);
	void onRouteSource(WelsaTra map,  ParamMap newParams);
	void onTrackLayer(WelsaTra map, ListenerOverlay overlay);
	void onMarkerLayer(WelsaTra map, TileOverlay newTile);
	void onLoaded(WelsaTra map);
	
	void onIconLayer(WelsaTra map, TileOverlay tile);
	void onPanoTiles(WelsaTra map, AtlasLoader atlas);
}
