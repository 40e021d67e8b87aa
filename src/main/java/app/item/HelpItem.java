/*
 * Caches help entries by course id and loads each one in three reference-counted levels. Level 0
 * reads the title, texts, image resources and guide id list from one Area row. Level 1 turns the
 * guide ids into SendaItem objects, and level 2 loads the icon and button bitmaps. Static lookups
 * share one EntityCache guarded by its own lock, and a cache hit retains level 0 again. Level
 * masks use bit 1 for level 0, bit 2 for level 1 and bit 4 for level 2, so a mask of 5 means
 * levels 0 and 2.
 */
package app.item;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import app.content.BaseResource;
import app.content.BitmapResource;
import app.data.SendaItem;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.model.LevelListener;
import app.model.LevelRefCounter;
import app.model.LoadTask;
import app.params.TextManager;

public class HelpItem extends LevelRefCounter {
	/**
	 * Shared by all instances and used as the lock by the static lookup methods; 40 is passed to
	 * the cache's constructor.
	 */
	private static final EntityCache cache = new EntityCache(40);
	
	private LoadTask loadTask;
	/**
	 * Bit 1 is set once the icon is ready and bit 2 once the button image is; a finished load task
	 * sets both.
	 */
	private int imageLoadedFlags;
	//level 0
	private String title;
	private String text;
	private String shortText;
	/**
	 * Guide ids in the order the query returned them, or null rather than empty when there are
	 * none; position i here matches position i in guideItems.
	 */
	private int[] guides;
	private boolean hideWhenExpired;
	//level 1
	private ArrayList guideItems;
	//level 2
	private BitmapResource iconImage;
	private BitmapResource buttonImage;
	
	public HelpItem (Integer course_id) {
		super(course_id);
	}
	
	public static boolean isCached (int rid) {
		synchronized (cache) {
			// Only looks; unlike the other lookups it does not retain level 0 on a hit.
			return cache.get(rid)!=null;
		}
	}
	
	/**
	 * Releases the base of every guide item and then drops the list, so level 1 data must be
	 * rebuilt by createGuideItems.
	 */
	private void releaseGuideItems () {
		if (guideItems!=null && guideItems.size()>0) {
			releaseGuides(0, guideItems.size());
		}
		guideItems = null;
	}
	
	private void releaseGuides (int begin, int length) {
		if (guideItems!=null) {
			// subList is a view, so clearing it after the loop removes exactly these entries from
			// guideItems and shifts later ones down, keeping positions aligned with guides.
			List resourceSublist = guideItems.subList(begin, begin+length);
			for (Object resource:resourceSublist) {
				((SendaItem)resource).releaseBase();
			}
			resourceSublist.clear();
		}
	}

	/**
	 * Passes bit 1 for the icon and bit 2 for the button, then zeroes the flags so a later level 2
	 * retain starts from nothing.
	 */
	private void finishImgBombingFromDesolation (){
		releaseIfMasked(iconImage, 2, imageLoadedFlags, 1);
		releaseIfMasked(buttonImage, 2, imageLoadedFlags, 2);

		imageLoadedFlags = 0;
	}
	
	/**
	 * Level 0 teardown hands both images to releaseTo and forgets the guide ids; title and texts
	 * stay set until the next load.
	 */
	private void releaseTheTortures () {
		releaseTo(iconImage, 1);
		releaseTo(buttonImage, 1);
		guides = null;
	}
	
	public static HelpItem getIfCached (Integer courseId) {
		HelpItem result;
		synchronized (cache) {
			result = (HelpItem) cache.get(courseId);
			// A hit retains level 0 again, so the caller holds a level 0 reference on any non-null
			// result.
			resetIfPresent(result);
		}
		return result;
	}
	
	public static HelpItem getOrOpen (Integer courseId, JGDatabase openedDb) {
		HelpItem result;
		synchronized (cache) {
			result = (HelpItem) cache.get(courseId);
			resetIfPresent(result);
			if (result==null) {
				// A database is needed only on a miss; on a hit openedDb may be null.
				if (openedDb==null) {
					throw new NullPointerException("openedDb == null");
				}
				result = new HelpItem(courseId);
				result.attach(openedDb);
				// The new entry is put while the cache lock is still held, after it has been
				// attached.
				cache.put(courseId, result);
			}
		}
		return result;
	}
	
	public static HelpItem getOrCreateFromCursor (Integer courseId, Cursor2 backedRs) {
		HelpItem result;
		synchronized (cache) {
			result = (HelpItem) cache.get(courseId);
			resetIfPresent(result);
			if (result==null) {
				if (backedRs==null) {
					throw new NullPointerException("backedRs == null");
				}
				result = new HelpItem(courseId);
				result.attachAll(backedRs);
				cache.put(courseId, result);
			}
		}
		return result;
	}
	
	/**
	 * Appends guideCourseId at the end, so {7} becomes {7, 9}, without checking for duplicates. If
	 * level 1 is retained, only the new guide's item is created, at the last position, so
	 * guideItems stays parallel to guides.
	 */
	public synchronized void addGuide (int guideCourseId, JGDatabase openedDb) {
		if (guides!=null) {
			int[] moreGuides = new int[guides.length+1];
			System.arraycopy(guides, 0, moreGuides, 0, guides.length);
			moreGuides[guides.length] = guideCourseId;
			guides = moreGuides;
		} else {
			guides = new int[1];
			guides[0] = guideCourseId;
		}
		if (isLevelRetained(1)) {
			createGuideItems(guides.length-1, 1, openedDb);
		}
	}
	
	/**
	 * Takes a guide id and returns its first position, or -1 when it is absent or there are no
	 * guides.
	 */
	private int indexOfGuide (int index) {
		int i = 0;
		if (guides!=null) {
			while (i<guides.length){
				if (guides[i]==index) {
					return i;
				}
				i++;
			}
		}
		return -1;
	}
	
	public synchronized void removeGuide (int index) {
		// Turns the guide id into its position. For guides {7, 9, 12} and removeGuide(9) the
		// position is 1. The first copy moves {7}, the second moves {12} into slot 1, and the
		// result is {7, 12}.
		index = indexOfGuide(index);
		if (index>=0) {
			if (guides.length>1) {
				int[] moreGuides = new int[guides.length-1];
				if (index>0) {
					System.arraycopy(guides, 0, moreGuides, 0, index);
				}
				if (index<guides.length-1) {
					System.arraycopy(guides, index+1, moreGuides, index, guides.length-index-1);
				}
				guides = moreGuides;
			} else {
				// Removing the only guide stores null, the same value parseGuides stores for an
				// empty list.
				guides = null;
			}
			if (isLevelRetained(1)) {
				// Removes the SendaItem at the same position; nothing happens if guideItems was
				// never built.
				releaseGuides(index, 1);
			}
		}
	}

	/**
	 * Null until level 1 is retained while guides exist, and null again after level 1 is fully
	 * released.
	 */
	public ArrayList getGuideItems () {
		return guideItems;
	}
	
	/**
	 * Returns its argument unchanged so callers can assign it; null passes through.
	 */
	private static HelpItem resetIfPresent (HelpItem loader) {
		if (loader!=null) {
			loader.retainLevelSync(0);
		}
		return loader;
	}
	
	public String getText () {
		return text;
	}
	
	public String getTitle () {
		return title;
	}
	
	public boolean hasGuides () {
		return guides!=null;
	}
	
	@Override
	public int getRetainedMask() {
		// Bits 1, 2 and 4, one for each of the three levels.
		return 7;
	}
	
	@Override
	public int getLevelCount() {
		return 3;
	}
	
	@Override
	public synchronized void releaseLevels(int unretLevelMask, LevelListener loader) {
		unretLevelMask = maskUnretained(unretLevelMask);
		if ((unretLevelMask & 4)!=0) {
			// Only the last release of level 2 cancels a pending load and releases the images.
			// Earlier releases just take this listener off the pending task's queue so it is not
			// called back.
			if (releaseLevelCount(2)) {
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
			// The listener is notified for level 2 whether or not the count reached zero.
			notifyRetain(loader, 2);
		}
		if ((unretLevelMask & 2)!=0) {
			if (releaseLevelCount(1)) {
				releaseGuideItems();
			}
			notifyRetain(loader, 1);
		}
		// Levels are released in order 2, 1, 0, the reverse of retainLevels.
		if ((unretLevelMask & 1)!=0) {
			if (releaseLevelCount(0)) {
				releaseTheTortures();
			}
			notifyRetain(loader, 0);
		}
	}
	
	@Override
	public synchronized void onTaskDone(LoadTask endTask) {
		// A task that was cancelled or replaced no longer matches loadTask, so its late completion
		// is ignored.
		if (endTask==loadTask) {
			imageLoadedFlags |= 3;
			// Each listener queued for level 2 while the task ran gets its callback here instead
			// of from retainLevels.
			for (LevelListener rer:(ArrayDeque<LevelListener>) endTask.getResults()) {
				rer.onRelease(this, 2);
			}
			loadTask = null;
		}
	}
	
	@Override
	public synchronized void attachTo(JGDatabase opendDb, int columnBits) {
		if (opendDb==null) {
			throw new NullPointerException("db == null");
		}
		// columnBits uses the same bit per level as the masks; a level loads only when retainLevel
		// reports true.
		if ((columnBits & 1)!=0 && retainLevel(0)) {
			this.loadItemData(opendDb);
		}
		if ((columnBits & 2)!=0 && retainLevel(1)) {
			this.createGuideItems(opendDb);
		}
		if ((columnBits & 4)!=0 && retainLevel(2)) {
			this.loadImage(opendDb);
		}
	}

	@Override
	public synchronized void attachCollection(Cursor2 backedRs, int columnBits) {
		if (backedRs==null) {
			throw new NullPointerException("rs == null");
		}
		if ((columnBits & 1)!=0 && retainLevel(0)) {
			this.loadItemData(backedRs);
		}
		if ((columnBits & 2)!=0 && retainLevel(1)) {
			// The cursor fills level 0 directly, while levels 1 and 2 use the cursor's database.
			this.createGuideItems(backedRs.getDb());
		}
		if ((columnBits & 4)!=0 && retainLevel(2)) {
			this.loadImage(backedRs.getDb());
		}
	}
	
	@Override
	public synchronized void retainLevels (final int levelToLoadMask, LevelListener loader) {
		// Levels go 0, 1, 2, so level 0 has parsed the guides and image resources before levels 1
		// and 2 use them.
		if ((levelToLoadMask & 1)!=0) {
			if (retainLevel(0)) {
				loadItemDataFromCache();
			}
			notifyRelease(loader, 0);
		}
		if ((levelToLoadMask & 2)!=0) {
			if (retainLevel(1)) {
				loadGuideItemsFromCache();
			}
			notifyRelease(loader, 1);
		}
		if ((levelToLoadMask & 4)!=0) {
			if (retainLevel(2)) {
				// With no listener, the images load synchronously from the database; with one, a
				// LoadTask starts if anything is still pending.
				if (loader==null) {
					loadImagesFromCache();
				} else if (loadIconAndBtn(loader)) {
					// Returns before notifyRelease because onTaskDone notifies this listener once
					// the images are ready.
					return;
				}
			} else if (loadTask!=null) {
				if (loader!=null) {
					loadTask.getResults().add(loader);
					return;
				} else {
					Log.e("CatalogApp", this.getClass().getSimpleName()+" - "+target+" - Try to load level while package load pending");
				}
			}
			notifyRelease(loader, 2);
		}
	}
	
	private void createGuideItems (int begin, int length, JGDatabase openedDb) {
		int end = begin+length;
		if (guideItems!=null) {
			guideItems.ensureCapacity(end);
		} else {
			guideItems = new ArrayList(end);
		}
		// Falls back to database 1 from DatabaseManager when no database is given; the database is
		// closed after the loop in either case.
		JGDatabase db = openedDb!=null?openedDb:DatabaseManager.getInstance().getDatabase(1);
		if (db!=null && db.open()) {
			for (int i=begin;i<end;i++) {
				guideItems.add(SendaItem.getOrOpen(guides[i], db));
			}
			db.close();
		}
	}
	
	private void createGuideItems (JGDatabase openedDb) {
		if (guides!=null && guides.length>0) {
			createGuideItems(0, guides.length, openedDb);
		}
	}
	
	private void loadGuideItemsFromCache () {
		JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
		if (db!=null && db.open()) {
			createGuideItems(db);
			db.close();
		}
	}
	
	private void loadImagesFromCache () {
		JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
		if (db!=null && db.open()) {
			loadImage(db);
			db.close();
		}
	}
	
	private void loadImage (JGDatabase db) {
		// Each call yields its bit when that image is ready, so the result is 0, 1, 2 or 3, and it
		// replaces the flags rather than adding to them.
		int rightImg = attachIfReady(iconImage, db, 1);
		rightImg |= attachIfReady(buttonImage, db, 2);
		this.imageLoadedFlags = rightImg;
	}

	private boolean loadIconAndBtn (LevelListener loadTaskResult) {
		ArrayDeque iconToLoad = new ArrayDeque();
		// Pending images are queued into iconToLoad and the ready ones keep their bits; a ready
		// icon and a pending button give flags 1 and a queue of one.
		int rightImg = queueIfPending(iconImage, iconToLoad, 1);
		rightImg |= queueIfPending(buttonImage, iconToLoad, 2);
		this.imageLoadedFlags = rightImg;
		if (iconToLoad.size()>0) {
			loadTask = new LoadTask(1, this, loadTaskResult);
			loadTask.start(iconToLoad);
		}
		// True means a task was started and the caller must wait for onTaskDone.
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
		// Reads one Area row plus a guides column, in which the subquery joins the area's id_senda
		// values with ';' in orden order, so three guides come back as a string like "4;11;2".
		Cursor2 backedRs = db.rawQueryArgs("SELECT *, (SELECT group_concat(id_senda, ';') FROM (SELECT id_senda FROM Area_Senda WHERE Area_Senda.id_area = Area.id_area ORDER BY orden) ) AS guides FROM [Area] WHERE id_area = ?", new String[] { String.valueOf(target) });
		if (backedRs.moveToFirst()) {
			loadItemData(backedRs);
		}
		backedRs.close();		
	}

	private void loadItemData (Cursor2 backedRs) {
		TextManager tm = TextManager.getInstance();
		// TextManager supplies the column name for each text and image field from its base name.
		text = backedRs.getString(tm.withDialogSuffix("text"));
		shortText = backedRs.getString(tm.withDialogSuffix("textShort"));
		title = backedRs.getString(tm.withDialogSuffix("title"));
		hideWhenExpired = backedRs.getBoolean("esconderSiCaduca");
		iconImage = (BitmapResource) BaseResource.obtainExternalResource(backedRs.getResource(tm.withDialogSuffixRes("icn")), 0,0, true);
		buttonImage = (BitmapResource) BaseResource.obtainExternalResource(backedRs.getResource(tm.withDialogSuffixRes("btn")), 0,0, true);
		parseGuides(backedRs.getString("guides"));
	}
	
	private void parseGuides (String semicolonSeparated) {
		// An empty string means no guides and stores null. Otherwise "4;11;2" becomes {4, 11, 2},
		// and a non-numeric part makes Integer.valueOf throw NumberFormatException.
		if (semicolonSeparated.length()>0) {
			String[] guideStrings = semicolonSeparated.split(";");
			guides = new int[guideStrings.length];
			for (int i=0;i<guides.length;i++) {
				guides[i] = Integer.valueOf(guideStrings[i]);
			}
		} else {
			guides = null;
		}
	}
	
	/**
	 * Synchronizes on the class, not on cache as the lookups do.
	 */
	public static synchronized void setCacheEnabled (boolean enabled) {
		cache.setEnabled(enabled);
	}
	
	public synchronized void setGuides(int[] intArray, JGDatabase openedDb) {
		// With level 1 retained, the old items are released first and items for the new ids are
		// built afterwards, keeping both lists parallel.
		if (isLevelRetained(1)) {
			releaseGuideItems();
		}
		// An empty array is stored as null, the same as having no guides.
		this.guides = intArray!=null && intArray.length>0?intArray:null;
		if (isLevelRetained(1)) {
			createGuideItems(openedDb);
		}
	}
}
