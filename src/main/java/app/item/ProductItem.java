/*
 * Holds one package from the paquetes table, keyed by its package id, in three reference-counted
 * levels. Level 0 reads the titles, texts, product id, subscriptions and both image resources.
 * Level 1 loads the small image and level 2 the large one. Each image has its own LoadTask, so the
 * two load and finish independently, and onTaskDone tells them apart by identity. The purchased
 * flag belongs to no level and is set from outside.
 */
package app.item;

import android.util.Log;

import java.util.ArrayDeque;

import app.session.SubscriptionList;
import app.content.BaseResource;
import app.content.BitmapResource;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.model.LevelListener;
import app.model.LevelRefCounter;
import app.model.LoadTask;
import app.params.TextManager;

public class ProductItem extends LevelRefCounter {
	private LoadTask smallTask;
	private LoadTask largeTask;
	/**
	 * Bit 1 means the small image is ready and bit 2 the large one. Bits are added and cleared one
	 * at a time so one image never disturbs the other's bit.
	 */
	private int loadFlags;
	//Level 0
	private String title;
	private String shortText;
	private String largeText;
	private String productId;
	private SubscriptionList subscriptions;
	//Level 1
	private BitmapResource smallImage;
	//Level 2
	private BitmapResource largeImage;
	//No level missions (helper values)
	private boolean purchased;
	
	public ProductItem (String productId) {
		super(productId);
	}

	/**
	 * The package id the item was created with (its target, lowercased by the repository), not
	 * the productId column.
	 */
	public String getProductId () {
		return (String) target;
	}

	private void unloadLargeImage () {
		releaseIfMasked(largeImage, 2, loadFlags, 2);
		// Clears only bit 2, so flags 3 become 1 and the small image stays marked ready.
		loadFlags &= ~2;
	}
	
	/**
	 * Level 0 teardown nulls the text fields and subscriptions and hands both images to releaseTo;
	 * purchased is left unchanged.
	 */
	private void resetFields () {
		title = null;
		shortText = null;
		largeText = null;
		productId = null;
		subscriptions = null;
		releaseTo(largeImage, 1);
		releaseTo(smallImage, 1);
	}
	
	private void unloadSmallImage () {
		releaseIfMasked(smallImage, 2, loadFlags, 1);
		loadFlags &= ~1;
	}

	
	private void loadLargeImageFlags () {
		JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
		if (db!=null && db.open()) {
			loadLargeImage(db);
			db.close();
		}
	}
	
	private void loadLargeImage (JGDatabase db) {
		// ORs in bit 2 when the large image is ready, keeping the small image's bit.
		loadFlags |= attachIfReady(largeImage, db, 2);
	}

	/**
	 * Returns true when the large image was queued and largeTask started, so the caller waits for
	 * onTaskDone.
	 */
	private boolean loadLargeImage (LevelListener loadTaskResult) {
		ArrayDeque photoToLoad = new ArrayDeque();
		loadFlags |= queueIfPending(largeImage, photoToLoad, 2);
		if (photoToLoad.size()>0) {
			largeTask = new LoadTask(1, this, loadTaskResult);
			largeTask.start(photoToLoad);
		}
		return photoToLoad.size()>0;
	}
	
	private void loadFromDatabase () {
		JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
		if (db!=null && db.open()) {
			readProduct(db);
			db.close();
		}
	}

	private void readProduct (JGDatabase db) {
		// Looks the row up by the target id; with no match the fields keep their previous values.
		Cursor2 backedRs = db.rawQueryArgs("SELECT * FROM paquetes WHERE paqueteId = ?", new String[]{(String)target});
		if (backedRs.moveToFirst()) {
			readProductRow(backedRs);
		}
		backedRs.close();		
	}

	private void readProductRow (Cursor2 backedRs) {
		TextManager tm = TextManager.getInstance();
		// purchased is reset on every row read, so it must be set again after level 0 reloads.
		purchased = false;
		title = backedRs.getString(tm.withDialogSuffix("title"));
		shortText = backedRs.getString(tm.withDialogSuffix("shortText"));
		largeText = backedRs.getString(tm.withDialogSuffix("largeText"));
		productId = backedRs.getString("productId");
		// A missing suscriptions column reads as the empty default and leaves subscriptions null;
		// otherwise the column is read a second time to build the list.
		String suscriptionStr = backedRs.getStringOrDefault("suscriptions", "");
		subscriptions = suscriptionStr.length()>0?new SubscriptionList(backedRs.getString("suscriptions"), true):null;
		
		// Image columns use fixed names here, unlike the text columns, which go through
		// TextManager.
		smallImage = (BitmapResource) BaseResource.obtainExternalResource(backedRs.getResource("smallImage_res"), 0,0, true);
		largeImage = (BitmapResource) BaseResource.obtainExternalResource(backedRs.getResource("image_res"), 0,0, true);
	}
	
	private void loadSmallImageFlags () {
		JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
		if (db!=null && db.open()) {
			loadSmallImage(db);
			db.close();
		}
	}
	
	private void loadSmallImage (JGDatabase db) {
		loadFlags |= attachIfReady(smallImage, db, 1);
	}

	private boolean loadSmallImage (LevelListener loadTaskResult) {
		ArrayDeque photoToLoad = new ArrayDeque();
		loadFlags |= queueIfPending(smallImage, photoToLoad, 1);
		if (photoToLoad.size()>0) {
			smallTask = new LoadTask(1, this, loadTaskResult);
			smallTask.start(photoToLoad);
		}
		return photoToLoad.size()>0;
	}
	
	public SubscriptionList getSubscriptions () {
		return this.subscriptions;
	}
	
	public boolean isPurchased () {
		return purchased;
	}
	
	public void setPurchased (boolean purchased) {
		this.purchased = purchased;
	}
	
	@Override
	public int getRetainedMask() {
		return 7;
	}
	
	@Override
	public int getLevelCount() {
		return 3;
	}
	
	@Override
	public void releaseLevels(int unretLevelMask, LevelListener loader) {
		unretLevelMask = maskUnretained(unretLevelMask);
		if ((unretLevelMask & 4)!=0) {
			// Levels are released in order 2, 1, 0. For each image, only the last release cancels
			// its task and unloads it, while earlier ones just remove this listener from that
			// task's queue.
			if (releaseLevelCount(2)) {
				if (largeTask!=null) {
					largeTask.cancelIfNotDone();
					largeTask = null;
				}
				unloadLargeImage();
			} else if (largeTask!=null) {
				if (loader!=null) {
					largeTask.getResults().remove(loader);
				}
			}
			notifyRetain(loader, 2);
		}
		if ((unretLevelMask & 2)!=0) {
			if (releaseLevelCount(1)) {
				if (smallTask!=null) {
					smallTask.cancelIfNotDone();
					smallTask = null;
				}
				unloadSmallImage();
			} else if (smallTask!=null) {
				if (loader!=null) {
					smallTask.getResults().remove(loader);
				}
			}
			notifyRetain(loader, 1);
		}
		if ((unretLevelMask & 1)!=0) {
			if (releaseLevelCount(0)) {
				resetFields();
			}
			notifyRetain(loader, 0);
		}
	}
	
	@Override
	public synchronized void onTaskDone(LoadTask endTask) {
		if (endTask==largeTask) {
			// Each task marks and notifies only its own level, then clears only its own field.
			loadFlags |= 2;
			for (LevelListener rer:(ArrayDeque<LevelListener>) endTask.getResults()) {
				rer.onRelease(this, 2);
			}
			largeTask = null;
		} else if (endTask==smallTask) {
			loadFlags |= 1;
			for (LevelListener rer:(ArrayDeque<LevelListener>) endTask.getResults()) {
				rer.onRelease(this, 1);
			}
			smallTask = null;
		}
	}
	
	@Override
	public void attachTo(JGDatabase opendDb, int columnBits) {
		if ((columnBits & 1)!=0 && retainLevel(0)) {
			this.readProduct(opendDb);
		}
		if ((columnBits & 2)!=0 && retainLevel(1)) {
			this.loadSmallImage(opendDb);
		}
		if ((columnBits & 4)!=0 && retainLevel(2)) {
			this.loadLargeImage(opendDb);
		}
	}

	@Override
	public void attachCollection(Cursor2 backedRs, int columnBits) {
		// A cursor fills level 0 only; the image levels need attachTo or retainLevels.
		if ((columnBits & 1)!=0 && retainLevel(0)) {
			this.readProductRow(backedRs);
		}
	}
	
	@Override
	public void retainLevels (final int levelToLoadMask, LevelListener loader) {
		if ((levelToLoadMask & 1)!=0) {
			// Level 0 comes first, so both image resources exist before the image levels use them.
			if (retainLevel(0)) {
				loadFromDatabase();
			}
			notifyRelease(loader, 0);
		}
		// A pending small image load leaves its notification to the task, and any large image
		// request in the same mask is still handled.
		if ((levelToLoadMask & 2)!=0) {
			boolean smallPending = false;
			if (retainLevel(1)) {
				if (loader==null) {
					loadSmallImageFlags();
				} else if (loadSmallImage(loader)) {
					smallPending = true;
				}
			} else if (smallTask!=null) {
				if (loader!=null) {
					smallTask.getResults().add(loader);
					smallPending = true;
				} else {
					Log.e("CatalogApp", this.getClass().getSimpleName()+" - "+target+" - Try to load level while image load pending");
				}
			}
			if (!smallPending) {
				notifyRelease(loader, 1);
			}
		}
		if ((levelToLoadMask & 4)!=0) {
			if (retainLevel(2)) {
				// A pending large image returns at once, since level 2 is the last level in the
				// mask.
				if (loader==null) {
					loadLargeImageFlags();
				} else if (loadLargeImage(loader)) {
					return;
				}
			} else if (largeTask!=null) {
				if (loader!=null) {
					largeTask.getResults().add(loader);
					return;
				} else {
					Log.e("CatalogApp", this.getClass().getSimpleName()+" - "+target+" - Try to load level while image load pending");
				}
			}
			notifyRelease(loader, 2);
		}
	}
}
