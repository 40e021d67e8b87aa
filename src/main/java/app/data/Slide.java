/*
 * Describes a slide that covers the id range [id, id + range), with an ordering value, title
 * templates filled from position and count, and an image resource. setCounters stores pending
 * values, and resetCounters restores them after setPosition has changed the shown ones. When the
 * current load task finishes, the task's listeners are notified and the slide is marked loaded.
 */
package app.data;

import java.util.ArrayDeque;

import app.content.BaseResource;
import app.content.BitmapResource;
import app.db.Cursor2;
import app.model.LevelListener;
import app.model.LoadTask;
import app.model.TaskListener;
import app.params.TextManager;

public class Slide implements TaskListener
{
	private int id;
	private int range;
	private int order;
	private int position, count, pendingPosition, pendingCount;
	private String descrip, shortDescrip, keys;
	private boolean loaded;
	private LoadTask loadTask;
	private BitmapResource image;
	
	
	public boolean contains(int id)
	{
		// E.g. id 100 with range 10 accepts 100..109 and rejects 110.
		return id >= this.id && id - this.id < range;
	}
	
	@Override
	public synchronized void onTaskDone(LoadTask task)
	{
		if (task == loadTask)
		{
			for (LevelListener listener : (ArrayDeque<LevelListener>) task.getResults()) listener.onRelease(this, 0);
			
			loadTask = null;
			loaded = true;
		}
	}
	
	public synchronized void release()
	{
		if (image != null) image.releaseBase();
	}
	
	public String getTitle()
	{
		// Replaces each $[position] and $[count]; e.g. position 2 and count 5 turn "$[position] of
		// $[count]" into "2 of 5".
		return descrip.replace("$[position]", Integer.toString(position)).replace("$[count]", Integer.toString(count));
	}
	
	public int getEnd()
	{
		return id + range;
	}
	
	public int getOrder()
	{
		return order; 
	}
	
	public int getRange()
	{
		return range;
	}
	
	public String getShortTitle()
	{
		return shortDescrip.replace("$[position]", Integer.toString(position));
	}
	
	public int getId()
	{
		return id;
	}
	
	public void resetCounters()
	{
		position = pendingPosition;
		count = pendingCount;
	}
	
	public void setCounters(int newPosition, int newCount)
	{
		pendingPosition = newPosition;
		pendingCount = newCount;
		resetCounters();
	}
	
	public void setRange(int delta)
	{
		// delta is an end id: id 100 with setRange(130) gives range 30 and getEnd 130.
		range = delta - id;
	}
	
	public void setPosition(int pos, int c)
	{
		position = pos;
		count = c;
	}
	
	Slide(Cursor2 rs, int id)
	{
		TextManager textManager = TextManager.getInstance();
		
		descrip = rs.getString(textManager.withLanguageSuffix("descrip"));
		keys = rs.getString(textManager.withLanguageSuffix("keys"));
		if (keys.isEmpty()) keys = descrip;
		shortDescrip = rs.optString(textManager.withLanguageSuffix("descrip_short"), descrip);
		this.id = rs.getInt("id");
		range = rs.getInt("range");
		order = rs.optInt("orden", -1);
		// A missing or negative orden falls back to the id, and position starts at that order.
		if (order < 0) order = this.id;
		position = order;
		count = 0;
		image = (BitmapResource) BaseResource.obtainResource(rs.getLong("image_res"), id, 0, true);
	}
}
