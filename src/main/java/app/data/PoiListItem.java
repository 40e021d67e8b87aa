/*
 * Builds one list entry from a cursor row: text, ficha, image and a distance value. Missing text,
 * ficha or image are taken from the Poi found in poiMap under id_poi. When no distance came from
 * that poi, PoiCard.queryCardType supplies it. getDrawable holds the image only while reading it,
 * and recycle gives it back.
 */
package app.data;

import android.graphics.drawable.BitmapDrawable;

import app.cards.PoiCard;
import app.content.BaseResource;
import app.content.BitmapResource;
import app.db.Cursor2;
import app.params.TextManager;

import java.util.HashMap;

public class PoiListItem
{
	private BitmapResource image;
	private String ficha;
	private String text;
	private int id;
	private int distance;
	
	

	private void releaseDrawable()
	{
		if (image != null) image.releaseLevel(2);
	}
	
	private void releaseImage()
	{
		if (image != null && !image.tryLoadCached()) image.retainLevelOnly(2);
	}
	
	public void recycle()
	{
		if (image != null) 
		{
			image.releaseBase();
			image = null;
		}
	}
	
	public String getFicha()
	{
		return ficha;
	}
	
	public int getDistance()
	{
		return distance;
	}	
	
	public BitmapDrawable getDrawable()
	{
		releaseImage();
		BitmapDrawable drawable = image != null? image.getBitmap() : null;
		releaseDrawable();
		
		return drawable;
	}
	
	public int getId()
	{
		return id;
	}
	
	public String getText()
	{
		return text;
	}
	
	PoiListItem(Cursor2 rs, HashMap poiMap, int index)
	{
		TextManager textManager = TextManager.getInstance();
		
		id = rs.getInt("id");
		text = rs.getString(textManager.withLanguageSuffix("texto"));
		ficha = rs.getString("ficha");
		distance = -1;
		
		image = (BitmapResource) BaseResource.obtainResource(rs.getLong("image_res"), index, 0, true);
		
		if (image == null || text.isEmpty() || ficha.isEmpty())
		{
			Poi poi = (Poi) poiMap.get(rs.getString("id_poi"));
			
			if (poi != null)
			{
				if (text.isEmpty()) text = poi.getFichaDescription();
				
				if (ficha.isEmpty()) 
				{
					ficha = poi.getFichaText();
					// distance becomes the poi's flags value; if that is -1, the card type query
					// below still runs.
					distance = poi.getRouteId();
				}
				// Falls back to the poi's ficha icon (slot 4), using its target id as the resource
				// id.
				if (image == null) image = (BitmapResource) BaseResource.obtainResource(poi.getIconSize(4), index, 0, true);
			}
		}
		
		if (distance == -1) distance = PoiCard.queryCardType(ficha, rs.getDatabase());
	}
}
