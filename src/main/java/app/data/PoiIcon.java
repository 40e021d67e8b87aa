/*
 * Reference-counts a marker image shared by the pois that name the same icon, on two levels. Level
 * bit 1 reads the icon's row from the iconos table, whether from a given database, a given cursor
 * or the guide database for poiId, and obtains its BitmapResource. Level bit 2 keeps that bitmap
 * loaded. Releasing undoes the levels in reverse order, bit 2 first.
 */
package app.data;

import android.graphics.drawable.BitmapDrawable;

import app.content.BaseResource;
import app.content.BitmapResource;
import app.content.LoadTarget;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.model.LevelListener;
import app.model.LevelRefCounter;

// imagen de marcador compartida entre pois
public class PoiIcon extends LevelRefCounter
{
	private BitmapResource image;
	private int poiId;
	
	protected long getSize()
	{
		// Returns the id of the image's LoadTarget target, not a byte count; 0 when no image has
		// been obtained.
		return image == null? 0 : ((LoadTarget) image.getTarget()).getId();
	}

	@Override public int getLevelCount()
	{
		return 2;
	}

	@Override public int getRetainedMask()
	{
		// Mask 3 covers both level bits.
		return 3;
	}

	@Override
	public synchronized void attachTo(JGDatabase db, int level)
	{
		if (db == null) throw new NullPointerException("db == null");
		
		// Work runs only when retainLevel reports true; db is not closed here, so the caller keeps
		// ownership of it.
		if ((level&1) != 0) if (retainLevel(0)) loadRecord(db);
		if ((level&2) != 0) if (retainLevel(1)) releaseImage();
	}	
		
	@Override
	public synchronized void attachCollection(Cursor2 rs, int level)
	{
		if (rs == null) throw new NullPointerException("rs == null");
		
		// Same bit-to-slot mapping as attachTo, but the image is read straight from the given
		// cursor with no query.
		if ((level&1) != 0) if (retainLevel(0)) loadImage(rs);
		if ((level&2) != 0) if (retainLevel(1)) releaseImage();
	}	
	
	@Override
	public synchronized void releaseLevels(int level, LevelListener listener)
	{
		// Only bits still retained are released, and level 1 is undone before level 0.
		int retainLevel = maskUnretained(level);
		
		if ((retainLevel&2) != 0)
		{
			if (releaseLevelCount(1)) unloadPrimary();
			notifyRetain(listener, 1);
		}
		if ((retainLevel&1) != 0)
		{
			if (releaseLevelCount(0)) unloadSecondary();
			notifyRetain(listener, 0);
		}
	}	
	
	private void unloadPrimary()
	{		
		releaseTo(image, 2);
	}
	
	private void unloadSecondary()
	{	
		releaseTo(image, 1);
	}	
	
	@Override
	public synchronized void retainLevels(int level, LevelListener listener)
	{
		if ((level&1) != 0)
		{
			if (retainLevel(0)) loadFromDatabase();
			notifyRelease(listener, 0);
		}
		if ((level&2) != 0)
		{
			if (retainLevel(1)) releaseImage();
			notifyRelease(listener, 1);
		}
	}
	
	private void releaseImage()
	{
		// Uses a cached buffer when one is available; otherwise it retains level 2 of the image.
		if (image != null && !image.tryLoadCached()) image.retainLevelOnly(2); // si no se puede retornar buffer, se recarga aqui
	}
	
	private void loadFromDatabase()	
	{
		JGDatabase db = DatabaseManager.getInstance().getDatabase(7, poiId);
		
		if (db != null && db.open())
		{
			loadRecord(db);
			db.close();
		}
	}
	
	private void loadRecord(JGDatabase db)
	{
		// target is the icon id given to the constructor; only the first matching row is read.
		Cursor2 rs = db.rawQueryArgs("SELECT * FROM iconos WHERE id = ?", new String[] { (String) target });
		
		if (rs.next()) loadImage(rs);
		rs.close();
	}
		
	private void loadImage(Cursor2 rs)
	{		
		image = (BitmapResource) BaseResource.obtainResource(rs.getLong("image_res"), poiId, 0, true);
	}
	
	/**
	 * idPoi selects the guide database in loadFromDatabase and is the owner id of the obtained
	 * resource.
	 */
	public PoiIcon(String id, int idPoi) 
	{
		super(id);
		poiId = idPoi;
		
	}

	public BitmapDrawable getDrawable()
	{
		return image != null? image.getBitmap() : null;
	}

}
