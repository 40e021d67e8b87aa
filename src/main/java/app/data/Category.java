/*
 * Builds a searchable group from one database row, holding its id, localized description, search
 * keys, parent id and an image resource. As a TaskListener it reacts only to the task stored in
 * loadTask: it notifies that task's listeners and marks itself loaded. release gives the image
 * back.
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

public class Category implements TaskListener 
{
	private String keys;
	private String descrip;
	private String parentId;
	private int id;
	private LoadTask loadTask;	
	private boolean loaded;
	private BitmapResource image;
	
	public synchronized void release()
	{
		if (image != null) image.releaseBase();
		
	}
	
	@Override
	public synchronized void onTaskDone(LoadTask task)
	{
		if (task == loadTask) // solo se atiende la tarea vigente
		{
			// The task's results are the deque of waiting LevelListeners; each gets onRelease with
			// level 0 before the task reference is dropped.
			for (LevelListener listener : (ArrayDeque<LevelListener>) task.getResults()) listener.onRelease(this, 0);
			
			loadTask = null;
			loaded = true;
		}		
	}
	
	public int getId()
	{
		return id;
	}
	
	public String getKeys()
	{
		return keys;
	}
	
	Category(Cursor2 rs, int id)
	{
		TextManager textManager = TextManager.getInstance();
		
		this.id = rs.getInt("id");
		descrip = rs.getString(textManager.withLanguageSuffix("descrip"));
		// Row 0 gets empty keys; other rows join the keys column (or "" when empty), a space and
		// the description, then strip accents; e.g. keys "x y" and descrip "Z" give
		// removeAccents("x y Z"), and empty keys give " Z".
		keys = (this.id == 0)? "" : TextManager.removeAccents((TextManager.isEmpty(keys = rs.getString(textManager.withLanguageSuffix("keys")))? "" : keys) +" "+descrip); // el grupo 0 no lleva texto de busqueda
		parentId = rs.getString("parent_id");
		// The image is obtained under the constructor argument id, not under the row id read
		// above.
		image = (BitmapResource) BaseResource.obtainResource(rs.getLong("image_res"), id, 0, true);
	}

	@Override
	public String toString()
	{
		return descrip;
	}
}
