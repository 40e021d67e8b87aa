package app.data;

import android.graphics.drawable.BitmapDrawable;

import app.content.BaseResource;
import app.content.BitmapResource;
import app.db.Cursor2;
import app.geo.BoundingBox;

// datos de una ruta: caja envolvente e imagen de referencia
public class RouteInfo 
{
	private BitmapResource image;
	private BoundingBox bounds; // caja envolvente del mapa
	private int routeId;

	private void holdImage()
	{
		// When tryLoadCached fails, the image is retained at level 2 so it gets reloaded here.
		if (image != null && !image.tryLoadCached()) image.retainLevelOnly(2); // si no se puede retornar buffer, se recarga aqui
	}
	
	private void releaseImage()
	{
		if (image != null) image.releaseLevel(2);
	}
	
	public BoundingBox getBounds()
	{
		return bounds;
	}
	
	/**
	 * Each call does one retain/release pair around getBitmap, so a call leaves the level count
	 * where it was.
	 */
	public BitmapDrawable getDrawable()
	{
		BitmapDrawable drawable;
		
		holdImage();
		drawable = image != null? image.getBitmap() : null;
		releaseImage();
		
		return drawable;
	}
	
	public RouteInfo(Cursor2 rs, int id)
	{
		// Corner order is xmin, ymin, xmax, ymax, all from the *_ref columns.
		bounds = new BoundingBox(rs.getDouble("xmin_ref"), rs.getDouble("ymin_ref"), rs.getDouble("xmax_ref"), rs.getDouble("ymax_ref"));
		routeId = rs.getInt("routeId");
		image = (BitmapResource) BaseResource.obtainResource(rs.getLong("mapa_ref_res"), id, 0, true);
	}
}
