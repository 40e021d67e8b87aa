/*
 * Holds one link entry in two reference-counted levels. Level 0 reads the text, group id, action
 * and image resource from the links row keyed by the target id, and level 1 loads that image. Mask
 * bit 1 selects level 0 and bit 2 selects level 1. An asynchronous LoadTask notifies the waiting
 * listeners through onTaskDone.
 */
package app.item;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.util.ArrayDeque;

import app.action.PendingAction;
import app.content.BaseResource;
import app.content.BitmapResource;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.model.LevelListener;
import app.model.LevelRefCounter;
import app.model.LoadTask;
import app.params.TextManager;

public class LevelItem extends LevelRefCounter
{
	private LoadTask loadTask;
	/**
	 * Bit 1 is set once the image is ready.
	 */
	private int imageLoadedFlags;

	private String groupId;
	private BitmapResource image;
	private String text;
	private PendingAction action;
	
	public LevelItem (Integer rImg) {
		super(rImg);
	}
	
	private void finishImgBombingFromDesolation (){
		releaseIfMasked(image, 2, imageLoadedFlags, 1);
		// Cleared so a later level 1 retain checks the image again.
		imageLoadedFlags = 0;
	}

	@Override
	public int getRetainedMask() {
		return 3;
	}
	
	@Override
	public int getLevelCount() {
		return 2;
	}
	
	@Override
	public void releaseLevels(int unretLevelMask, LevelListener loader) {
		unretLevelMask = maskUnretained(unretLevelMask);
		if ((unretLevelMask & 2)!=0) {
			// Only the last release of level 1 cancels a running load and frees the image; earlier
			// releases just take this listener off the task's queue.
			if (releaseLevelCount(1)) {
				if (loadTask!=null) {
					loadTask.cancelIfNotDone();
					loadTask = null;
				}
				finishImgBombingFromDesolation();
			} else if (loadTask!=null) {
				if (loader!=null) {
					loadTask.getResults().remove(loader);
				}
			}
			notifyRetain(loader, 1);
		}
		if ((unretLevelMask & 1)!=0) {
			if (releaseLevelCount(0)) {
				// Level 0 teardown clears the group id and text and hands the image to releaseTo;
				// action is kept.
				groupId = null;
				text = null;
				releaseTo(image, 1);
			}
			notifyRetain(loader, 0);
		}
	}

	@Override
	public synchronized void onTaskDone(LoadTask endTask) {
		// The identity check ignores a task that was cancelled or replaced.
		if (endTask==loadTask) {
			imageLoadedFlags |= 1;
			for (LevelListener rer:(ArrayDeque<LevelListener>) endTask.getResults()) {
				rer.onRelease(this, 1);
			}
			loadTask = null;
		}
	}
	
	@Override
	public void attachTo(JGDatabase opendDb, int columnBits) {
		if ((columnBits & 1)!=0 && retainLevel(0)) {
			this.loadItemData(opendDb);
		}
		if ((columnBits & 2)!=0 && retainLevel(1)) {
			this.loadImage(opendDb);
		}
	}

	@Override
	public void attachCollection(Cursor2 backedRs, int columnBits) {
		// A cursor fills level 0 only; columnBits bit 2 is ignored here, unlike in attachTo.
		if ((columnBits & 1)!=0 && retainLevel(0)) {
			this.loadItemData(backedRs);
		}
	}
	
	@Override
	public void retainLevels (final int levelToLoadMask, LevelListener loader) {
		if ((levelToLoadMask & 1)!=0) {
			if (retainLevel(0)) {
				loadItemDataFromCache();
			}
			notifyRelease(loader, 0);
		}
		if ((levelToLoadMask & 2)!=0) {
			if (retainLevel(1)) {
				// A null listener loads the image synchronously. Otherwise a started task returns
				// early, and onTaskDone notifies the listener later.
				if (loader==null) {
					loadImageFromCache();
				} else if (loadImgFromFile(loader)) {
					return;
				}
			} else if (loadTask!=null) {
				// While a load runs, a listener joins its queue; a null listener is logged and
				// notified at once.
				if (loader!=null) {
					loadTask.getResults().add(loader);
					return;
				} else {
					Log.e("CatalogApp", getClass().getSimpleName()+" - "+target+" - Try to load level while image load pending");
				}
			}
			notifyRelease(loader, 1);
		}
	}

	private void loadImageFromCache () {
		JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
		if (db!=null && db.open()) {
			loadImage(db);
			db.close();
		}
	}
	
	private void loadImage (JGDatabase db) {
		imageLoadedFlags = attachIfReady(image, db, 1);
	}

	private boolean loadImgFromFile (LevelListener loadTaskResult) {
		ArrayDeque iconToLoad = new ArrayDeque();
		imageLoadedFlags = this.queueIfPending(image, iconToLoad, 1);
		if (iconToLoad.size()>0) {
			loadTask = new LoadTask(1, this, loadTaskResult);
			loadTask.start(iconToLoad);
		}
		return iconToLoad.size()>0;
	}
	
	private void loadItemDataFromCache () {
		JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
		if (db!=null && db.open()) {
			loadItemData(db);
			db.close();
		}
	}

	private void loadItemData (JGDatabase db) {
		// Queries one links row by id_link; if none matches, the fields keep their previous
		// values.
		Cursor2 backedRs = db.rawQueryArgs("SELECT * FROM links WHERE id_link = ?", new String[]{((Integer) this.target).toString()});
		if (backedRs.moveToFirst()) {
			loadItemData(backedRs);
		}
		backedRs.close();
	}

	private void loadItemData (Cursor2 backedRs) {
		TextManager tm = TextManager.getInstance();
		text = backedRs.getString(tm.withDialogSuffix("text"));
		image = (BitmapResource) BaseResource.obtainExternalResource(backedRs.getResource(tm.withDialogSuffixRes("image")), 0, 0, true);
		groupId = backedRs.getString("groupId");
		String actionStr = backedRs.getString("action");
		// An empty action string gives null, so a null from getAction means the link has no
		// action.
		action = actionStr.length()>0?new PendingAction(actionStr):null;
	}
	
	public String getGroupId () {
		return groupId;
	}
	
	public BitmapDrawable getImage () {
		// Null when level 0 has not set an image.
		return image!=null?image.getBitmap():null;
	}
	
	public String getText () {
		return text;
	}
	
	public PendingAction getAction () {
		return action;
	}
}
