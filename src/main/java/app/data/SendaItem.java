/*
 * Keeps one cached item per guide id and loads its data in three levels that are retained and
 * released on their own. Flag 1 reads the Senda row, flag 2 loads the thumbnail bitmap, and flag 4
 * reads the Senda_Preview record with its audio, profile, description and image sprites. The
 * static factory methods share a synchronized EntityCache and hand out items after
 * retainLevelSync(0). A state code comes from the row status, an attached GuideDownload,
 * subscription levels and data versions. Each change of that code is posted to the main thread for
 * the registered PoiListeners.
 */
package app.data;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.util.Log;

import app.config2.AppSettings;
import app.content.AudioResource;
import app.content.BaseResource;
import app.content.BitmapResource;
import app.content.TextResource;
import app.content.TreeXmlResource;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.welsatra.DownloadListener;
import app.welsatra.GuideDownload;
import app.item.HelpItem;
import app.item.ProductItem;
import app.model.LevelListener;
import app.model.LevelRefCounter;
import app.model.LoadTask;
import app.params.TextManager;
import app.session.SubscriptionList;
import app.session.SubscriptionList.Subscription;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SendaItem extends LevelRefCounter implements DownloadListener {
	/**
	 * setState posts listener notifications through this handler, so PoiListener.onStateChanged
	 * runs on the main looper whichever thread changed the state.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Shared by every static lookup; every access in this class is made inside synchronized
	 * (cache).
	 */
	private static final EntityCache cache = new EntityCache(40);

	/**
	 * Holds PoiListener instances. It is guarded by synchronizing on the list itself, both when it
	 * is changed and when it is iterated for callbacks, and addListener keeps it free of
	 * duplicates.
	 */
	private final ArrayList listeners = new ArrayList(1);

	/** datos de guiaPreview **/
	private int guideDataVersion = -1;
	private boolean removable;
	private boolean expired;
	private String base = "";
	private String card;
	private int cardType;
	private int openType;
	private int dataVersion;
	private boolean highlighted;
	private GuideDownload downloadTask = null;

	/** Campos de tabla senda **/
	private int defaultProgram;
	/** areas */
	private HashSet loadedAreas;
	private int areaTextId;
	private String areaText;
	private int compatibleVersion;
	private int difficulty;
	private float rating;
	private float distanceKm;
	private int recorridoMin;
	private int poisCount;
	private int textCount;
	private int audioCount;
	private int imageCount;
	private int panoCount;
	private float slope;
	private float minAltitude;
	private float maxAltitude;
	private String title;
	private String text;
	private String trackInfo;
	private long flags;
	private int status;
	private boolean extraData;
	private int extraDataType;
	private boolean hideIfExpired;
	/** Orden del Header */
	private int headerOrder;

	/* Para gestionar carga del bitmap miniatura */
	private BitmapResource bitmapResource;
	/**
	 * Bits of thumbnail resources attached or loaded, as returned by attachIfReady or
	 * queueIfPending; releaseBitmap hands them to releaseIfMasked and then clears them.
	 */
	private int pendingFlags;
	/**
	 * Pending asynchronous thumbnail load, set by startThumbnailLoad and cleared by onTaskDone or
	 * by the last release of level 1.
	 */
	private LoadTask loadTask;

	/* Campos de SendaPreview */
	private boolean hasPreview;
	private int previewLevel;
	private static String guiasSelectQuery = "SELECT id_guia, dataVersion, removable, base, card, cardType, openType FROM Guias";

	private int previewType;
	private Spannable previewText;

	/**
	 * Written by setState, and set straight to 0 by applyPreviewLevel without notifying listeners.
	 */
	private int loadState;
	private boolean contentLoaded;
	/**
	 * True while the item's subscription level is 1; updateState then reports state 3 for items
	 * with simple extra data.
	 */
	private boolean loadingMiniCard;
	/**
	 * Bits of the preview resources that applyPreviewFlags attached: 1 audio, 2 description, 4
	 * profile. releaseSubResources consumes and clears them.
	 */
	private int pendingLoadFlags;
	private TreeXmlResource profileResource;
	private AudioResource audio;
	private TextResource descrip;
	private String descripTitle;
	private String infoText;
	private boolean showInfo;
	/**
	 * While true, readPreviewRecord skips the query and only attaches the resources again;
	 * clearLoad resets it.
	 */
	private boolean detailLoaded = false;

	private ImageSprite[] poiSprites;

	/**
	 * Read once by the first constructor that finds a positive size. It stays null when the size
	 * is 0 or below, so later constructors ask again.
	 */
	private static Integer guideDescripSmall;

	public SendaItem(Integer id) {
		super(id);
		if (guideDescripSmall == null) {
			int size = TextManager.getInstance().getFontSize(
					"guide_descrip_small", 0);
			if (size > 0) {
				guideDescripSmall = size;
			}
		}
	}

	@Override
	public void attachTo(JGDatabase db, int levelFlags) {
		// Flag 1 selects level 0, read from the caller's open database instead of opening one.
		// Flag 2 (the thumbnail) is not handled here.
		if ((levelFlags & 1) != 0) {
			if (retainLevel(0)) {
				loadSendaRow(db);
			}
		}
		if ((levelFlags & 4) != 0) {
			if (retainLevel(2)) {
				readPreviewRecord(db);
			}
		}
	}

	@Override
	public void attachCollection(Cursor2 rs, int levelFlags) {
		if ((levelFlags & 1) != 0) {
			if (retainLevel(0)) {
				readSendaRow(rs);
			}
		}
		if ((levelFlags & 4) != 0) {
			if (retainLevel(2)) {
				readPreviewFields(rs);
			}
		}
	}

	@Override
	public void retainLevels(int levels, LevelListener listener) {
		// Each requested level is loaded only when retainLevel returns true, and the listener is
		// told through notifyRelease in either case, except on the thumbnail level when an
		// asynchronous load will call back later.
		if ((levels & 1) != 0) {
			if (retainLevel(0)) {
				loadFromDb();
			}
			notifyRelease(listener, 0);
		}
		if ((levels & 2) != 0) {
			boolean thumbPending = false;
			// Without a listener the bitmap is attached synchronously. With one, a LoadTask is
			// started only if the resource is queued for loading.
			if (retainLevel(1)) {
				if (listener == null) {
					loadImages();
				} else if (startThumbnailLoad(listener)) {
					thumbPending = true;
				}
			} else {
				// The level is already held. If a thumbnail load is still running, the listener
				// joins its result queue and is notified from onTaskDone instead of now.
				LoadTask task = loadTask;
				if (task != null) {
					if (listener != null) {
						task.getResults().add(listener);
						thumbPending = true;
					} else {
						Log.e("TrailGuide",
								getClass().getSimpleName() + " - " + this.target
								+ " - Try to load level while miniCard load pending");
					}
				}
			}
			if (!thumbPending) {
				notifyRelease(listener, 1);
			}
		}
		if ((levels & 4) != 0) {
			if (retainLevel(2)) {
				loadPreview();
			}
			notifyRelease(listener, 2);
		}
	}

	@Override
	public void releaseLevels(int levels, LevelListener listener) {
		// Only the levels that maskUnretained returns are released, in the reverse of the retain
		// order: 2, then 1, then 0.
		int released = maskUnretained(levels);
		if ((released & 4) != 0) {
			if (releaseLevelCount(2)) {
				releaseSubResources();
			}
			notifyRetain(listener, 2);
		}
		if ((released & 2) != 0) {
			if (releaseLevelCount(1)) {
				// On the last release the unfinished load is cancelled and forgotten, so a late
				// onTaskDone for it no longer matches loadTask and notifies nobody.
				LoadTask task = loadTask;
				if (task != null) {
					task.cancelIfNotDone();
					loadTask = null;
				}
				releaseBitmap();
			} else {
				// Other holders remain, so only this listener is dropped from the pending load and
				// is not notified for a level it gave up.
				LoadTask task = loadTask;
				if (task != null && listener != null) {
					task.getResults().remove(listener);
				}
			}
			notifyRetain(listener, 1);
		}
		if ((released & 1) != 0) {
			if (releaseLevelCount(0)) {
				clearLoad();
			}
			notifyRetain(listener, 0);
		}
	}

	@Override
	public void onStatusChanged(GuideDownload task, int state) {
		// The state is recomputed first, so listeners already see the new loadState. Status -1
		// then detaches the task, which also unsets its listener.
		updateState();
		synchronized (listeners) {
			for (PoiListener listener : (ArrayList<PoiListener>) listeners) {
				listener.onStatusChanged(this, task, state);
			}
		}
		if (state == -1) {
			setTask(null);
		}
	}

	@Override
	public void onProgressChanged(GuideDownload task) {
		synchronized (listeners) {
			for (PoiListener listener : (ArrayList<PoiListener>) listeners) {
				listener.onProgressChanged(this, task, task.getProgress(),
						task.getTotalSize());
			}
		}
	}

	@Override
	public void onLastStatusChanged(GuideDownload task, int status) {
		synchronized (listeners) {
			for (PoiListener listener : (ArrayList<PoiListener>) listeners) {
				listener.onLastStatusChanged(this, task, status);
			}
		}
	}

	public int getState() {
		return loadState;
	}

	public GuideDownload getDownloadTask() {
		return downloadTask;
	}

	@Override
	public int getLevelCount() {
		return 3;
	}

	@Override
	public int getRetainedMask() {
		return 7;
	}

	@Override
	public synchronized void onTaskDone(LoadTask task) {
		if (task == loadTask) {
			/** Mark thumbnail loaded **/
			pendingFlags |= 1;
			/** Notify waiting listeners **/
			for (LevelListener listener : (ArrayDeque<LevelListener>) task.getResults()) {
				listener.onRelease(this, 1);
			}
			loadTask = null;
		}
	}

	// Starts an asynchronous thumbnail load; true if the listener is notified later
	private boolean startThumbnailLoad(LevelListener listener) {
		// When queueIfPending leaves the deque empty, no task is created and false is returned, so
		// retainLevels notifies the listener at once.
		ArrayDeque deque = new ArrayDeque();
		pendingFlags = queueIfPending(bitmapResource, deque, 1);
		if (deque.size() > 0) {
			loadTask = new LoadTask(1, this, listener);
			loadTask.start(deque);
		}
		return deque.size() > 0;
	}

	private void loadImages() {
		// If database 1 cannot be opened, the bitmap stays unattached and pendingFlags keeps its
		// value.
		JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
		if (db != null && db.open()) {
			readImages(db);
			db.close();
		}
	}

	private void readImages(JGDatabase db) {
		pendingFlags = attachIfReady(bitmapResource, db, 1);
	}

	private void loadPreview() {
		JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
		if (db != null && db.open()) {
			readPreviewRecord(db);
			db.close();
		}
	}

	private void readPreviewRecord(JGDatabase db) {
		// After the first read the record is not queried again. Only the resources are attached
		// again, as needed after a level-2 release cleared pendingLoadFlags.
		if (!detailLoaded) {
			Cursor2 rs = db.rawQuery(previewQuery((Integer) target));
			if (rs.next()) {
				readPreviewFields(rs);
			}
			rs.close();
		} else {
			applyPendingFlags(db);
		}
	}

	private void readPreviewFields(Cursor2 rs) {
		// Items without a preview read nothing and attach nothing.
		if (hasPreview) {
			if (!detailLoaded) {
				TextManager tm = TextManager.getInstance();

				// Bit mask of the preview parts to load: 1 profile, 2 info text, 4 description, 8
				// audio, 16 image sprites. The default 0xFF enables every part; for example, 5
				// loads only the profile and the description.
				int relevant = rs.getIntOrDefault(tm.withDialogSuffix("relevant"), 0xFF);

				// The profile also needs the showPerfil column to be true.
				if ((relevant & 1) != 0 && rs.getBoolean("showPerfil")) {
					profileResource = (TreeXmlResource) BaseResource.obtainExternalResource(
							rs.getLong("perfil_res"), 0, 7, true);
				} else {
					profileResource = null;
				}
				if ((relevant & 8) != 0) {
					audio = (AudioResource) BaseResource.obtainExternalResource(rs.getLong(tm.withDialogSuffixRes("audio")),
									0, 1, false);
				} else {
					audio = null;
				}
				if ((relevant & 4) != 0) {
					descrip = (TextResource) BaseResource.obtainExternalResource(rs
									.getLong(tm.withDialogSuffixRes("descrip")),
									0, 2, true);
				} else {
					descrip = null;
				}

				// The title is read only when a description exists; otherwise descripTitle keeps
				// its earlier value.
				if (descrip != null) {
					descrip.setMode(2);
					descripTitle = rs.getString(tm.withDialogSuffix("title"));
				}
				
				if ((relevant & 16) != 0) {
					readPoiRecords(rs.getDatabase());
				} else {
					poiSprites = null;
				}
				
				showInfo = (relevant & 2) != 0
						&& rs.getBoolean("showInfo");
				if (showInfo) {
					// An empty info column falls back to the localized preview_info_title text.
					infoText = rs.getString(tm.withDialogSuffix("info"));
					if (infoText.length() == 0) {
						infoText = tm.getText("preview_info_title");
					}
				}
				detailLoaded = true;
			}
			// Runs on every call, including the calls made after the details were loaded, so
			// resources released at level 2 are attached again.
			applyPendingFlags(rs.getDatabase());
		}
	}

	private void readPoiRecords(JGDatabase db) {
		// The array is sized from getCount before iterating, and each row, in orden order, fills
		// one slot. Zero rows leave poiSprites null rather than an empty array.
		Cursor2 rs = db.rawQuery(imagesQuery((Integer) target));
		final int count = rs.getCount();
		if (count > 0) {
			poiSprites = new ImageSprite[count];
			for (int i = 0; rs.next(); i++) {
				poiSprites[i] = new ImageSprite(rs);
			}
		} else {
			poiSprites = null;
		}
		rs.close();
	}

	public int getOpenType() {
		return openType;
	}

	// the guide id (the target), under the name its callers use
	public Object difficulty() { return getTarget(); }

	public static synchronized void setCacheEnabled(boolean enable) {
		cache.setEnabled(enable);
	}

	public int getPoisCount() {
		return poisCount;
	}
	
	public int getAudioCount() {
		return audioCount;
	}

	public int getPanoCount() {
		return panoCount;
	}

	public int getGuideDataVersion() {
		return guideDataVersion;
	}

	public int getDataVersion() {
		return dataVersion;
	}

	public String getBase() {
		return base;
	}

	public String getCard() {
		return card;
	}

	public int getCardType() {
		return cardType;
	}

	public int getPreviewType() {
		return previewType;
	}

	/**
	 * True only when the Guias row has been read (guideDataVersion is not -1) and its version
	 * differs from the Senda row's. Example: 3 against 2 gives true, while -1 gives false.
	 */
	public boolean hasNewDataVersion() {
		int guideDataVers = guideDataVersion;
		return guideDataVers != -1 && guideDataVers != dataVersion;
	}

	public BitmapDrawable getThumbnail() {
		return bitmapResource != null ? bitmapResource.getBitmap() : null;
	}

	/**
	 * All three resources are tried. The OR of the three results replaces pendingLoadFlags, which
	 * records what releaseSubResources must release later.
	 */
	private void applyPendingFlags(JGDatabase db) {
		final int newDialogFlags = attachIfReady(audio, db, 1)
				| attachIfReady(profileResource, db, 4)
				| attachIfReady(descrip, db, 2);
		pendingLoadFlags = newDialogFlags;
	}

	// Resets the retained level of a cached item before handing it out
	private static SendaItem resetAndGet(SendaItem senda) {
		// A cache miss passes through as null.
		if (senda != null) {
			senda.retainLevelSync(0);
		}
		return senda;
	}
	
	static ArrayList getListeners(SendaItem item) {
		return item.listeners;
	}

	private static String sendaDetailQuery(int bdId) {
		// Besides the Senda row, this collects the item's area ids joined with ';' and the order
		// of its header row. The id is concatenated into the SQL as an integer.
		return "SELECT Senda.*, (SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, (SELECT orden from HeaderSenda where id_header = Senda.id_header ) AS headerOrder FROM senda WHERE id_senda = "
				+ bdId;
	}

	private static String previewQuery(int bdId) {
		return "SELECT * FROM Senda_Preview WHERE id_senda = " + bdId;
	}

	private static String imagesQuery(int id_senda) {
		// Locale.ENGLISH keeps %d as ASCII digits whatever the device locale is.
		return String.format(Locale.ENGLISH, "SELECT * FROM Senda_Images WHERE id_senda = %d ORDER BY orden", id_senda);
	}

	private void addLoadedArea(String id_area) {
		if (loadedAreas == null) {
			loadedAreas = new HashSet(1);
		}
		loadedAreas.add(id_area);
	}
	
	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean hasLoadedAreas() {
		return loadedAreas != null && loadedAreas.size() > 0;
	}

	/**
	 * Returns 0 when the id is not cached. It returns 2 for state 4, or for state 5 when
	 * AppSettings.acceptOutdated is set, and 1 otherwise. Example: state 5 with acceptOutdated
	 * false gives 1.
	 */
	public static int getInstallState(int id) {
		synchronized (cache) {
			SendaItem item = (SendaItem) cache.get(id);
			if (item == null) {
				return 0;
			}
			int state = item.loadState;
			return state != 4 && (!AppSettings.acceptOutdated || state != 5) ? 1 : 2;
		}
	}

	public static SendaItem getInstance(Integer id) {
		synchronized (cache) {
			return resetAndGet((SendaItem) cache.get(id));
		}
	}

	/**
	 * On a cache miss the item is built, attached from the open database and cached; a miss with a
	 * null database throws NullPointerException. A hit ignores openedDb.
	 */
	public static SendaItem getOrOpen(Integer id, JGDatabase openedDb) {
		synchronized (cache) {
			SendaItem item = resetAndGet((SendaItem) cache.get(id));
			if (item == null) {
				if (openedDb != null) {
					item = new SendaItem(id);
					item.attach(openedDb);
					cache.put(id, item);
				} else {
					throw new NullPointerException("openedDb == null");
				}
			}
			return item;
		}
	}

	/**
	 * Same lookup as getOrOpen, but a miss fills the new item from the given cursor through
	 * attachAll.
	 */
	public static SendaItem getOrCreateFromCursor(Integer id, Cursor2 backedRs) {
		synchronized (cache) {
			SendaItem item = resetAndGet((SendaItem) cache.get(id));
			if (item == null) {
				if (backedRs != null) {
					item = new SendaItem(id);
					item.attachAll(backedRs);
					cache.put(id, item);
				} else {
					throw new NullPointerException("backedRs == null");
				}
			}
			return item;
		}
	}

	/**
	 * Adds the product's area to cached items. A subscription without a filter covers every cached
	 * item. Otherwise its WHERE query runs, column 0 of each row is taken as an item id, and ids
	 * that are not cached are skipped.
	 */
	public static void indexAreaMembers(ProductItem product, JGDatabase db) {
		final String id_area = (String) product.getTarget();
		SubscriptionList filters = product.getSubscriptions();
		ArrayList subs = filters != null ? filters.getSubscriptions() : null;
		if (subs != null) {
			for (Subscription sub : (ArrayList<Subscription>) subs) {
				if (sub.hasNoFilter()) {
					synchronized (cache) {
						for (SendaItem item : (Collection<SendaItem>) cache.values()) {
							item.addLoadedArea(id_area);
						}
					}
				} else {
					Cursor2 sendaRs = db.rawQuery(sub.getWhere());
					synchronized (cache) {
						while (sendaRs.next()) {
							SendaItem item = (SendaItem) cache.get(sendaRs
									.getIntAt(0));
							if (item != null) {
								item.addLoadedArea(id_area);
							}
						}
					}
					sendaRs.close();
				}
			}
		}
	}

	/**
	 * Every cached item is cleared first, so afterwards only the listed ids that are cached are
	 * highlighted; ids that are not cached are ignored.
	 */
	public static void markActive(int[] ids) {
		synchronized (cache) {
			for (SendaItem item : (Collection<SendaItem>) cache.values()) {
				item.highlighted = false;
			}
			for (int id : ids) {
				SendaItem item = (SendaItem) cache.get(id);
				if (item != null) {
					item.highlighted = true;
				}
			}
		}
	}

	/**
	 * The item stops listening to the previous task before adopting the new one, so the old task
	 * no longer reports here. The state is recomputed in both cases.
	 */
	public void setTask(GuideDownload task) {
		GuideDownload oldTask = downloadTask;
		if (oldTask != null) {
			oldTask.setListener(null);
		}
		downloadTask = task;
		if (task != null) {
			task.setListener(this);
		}
		updateState();
	}

	/**
	 * Sets state 8 directly, not through updateState, so the next updateState call replaces it.
	 */
	public void notifyReady() {
		setState(8);
	}

	public void removeListener(PoiListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void addListener(PoiListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Writes status 1 or 0 to the Senda table, depending on hasPreview, and then recomputes the
	 * state.
	 */
	public void onPreviewChanged() {
		status = hasPreview ? 1 : 0;
		saveStatus();
		updateState();
	}

	private void saveStatus() {
		JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
		if (db != null && db.open()) {
			db.execSql("UPDATE Senda SET status = " + status + " WHERE id_senda = " + target);
			db.close();
		}
	}

	public void markDownloaded() {
		GuideDownload task = downloadTask;
		if (task != null) {
			// Acts only while a task is attached. Example: dataVersion 3 with toVersion 3 gives
			// status 4, and toVersion 2 gives 5. The Guias row is then read again from database 0
			// and the task is detached.
			status = dataVersion <= task.getToVersion() ? 4 : 5;
			saveStatus();
			JGDatabase db = DatabaseManager.getInstance().getDatabase(0);
			if (db != null && db.open()) {
				Cursor2 rs = db.rawQuery(mainQuery((Integer) target));
				if (rs.next()) {
					readRecord(rs);
				}
				rs.close();
				db.close();
			}
			setTask(null);
		}
	}

	/**
	 * openType -2 is the value that readRecord stores for a type outside the valid range.
	 */
	public void resetFields() {
		guideDataVersion = -1;
		removable = false;
		base = "";
		card = "";
		cardType = 0;
		openType = -2;
	}

	public static void applyTimedLevels(SubscriptionList filters) {
		// Scanning the list from its end, the last active subscription without a filter sets the
		// base level for every cached item: 2 if locked, 1 otherwise. Only the subscriptions after
		// it are then applied by query. Without one, every item gets 0 and all subscriptions are
		// applied. When AppSettings.sendLog is set, every item gets 0 and no query runs.
		int filterLevel = 0;
		List subs = filters != null ? filters.getSubscriptions() : null;
		final long now = new Date().getTime();
		if (!AppSettings.sendLog && subs != null) {
			for (int i = subs.size() - 1; i >= 0; i--) {
				Subscription sub = (Subscription) subs.get(i);
				if (sub.hasNoFilter() && sub.isActiveAt(now)) {
					// A sublist of the entries that follow, so their per-item levels override the
					// base level.
					subs = subs.subList(i + 1, subs.size());
					filterLevel = sub.isLocked() ? 2 : 1;
					break;
				}
			}
		}
		synchronized (cache) {
			for (SendaItem item : (Collection<SendaItem>) cache.values()) {
				item.applyLoadingState(filterLevel);
			}
		}
		if (!AppSettings.sendLog && subs != null && subs.size() > 0) {
			JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
			if (db != null && db.exists() && db.open()) {
				for (Iterator it = subs.iterator(); it.hasNext();) {
					Subscription sub = (Subscription) it.next();
					if (sub.isActiveAt(now)) {
						// Subscriptions are applied in list order, so a later one overwrites an
						// earlier one for the same item.
						int level = sub.isLocked() ? 2 : 1;
						Cursor2 rs = db.rawQuery(sub.getWhere());
						synchronized (cache) {
							while (rs.next()) {
								SendaItem item = (SendaItem) cache.get(rs
										.getIntAt(0));
								if (item != null) {
									item.applyLoadingState(level);
								}
							}
						}
						rs.close();
					}
				}
				db.close();
			}
		}
	}

	private void applyLoadingState(int level) {
		// Level 2 sets the hide-if-expired flag, level 1 the loading flag, and level 0 clears
		// both. The state is recomputed only when the loading flag flips.
		hideIfExpired = level == 2;
		boolean isLoading = level == 1;
		if (loadingMiniCard != isLoading) {
			loadingMiniCard = isLoading;
			updateState();
		}
	}

	private void releaseSubResources() {
		// Each resource is released only if its bit is set in pendingLoadFlags.
		releaseIfMasked(audio, 2, pendingLoadFlags, 1);
		releaseIfMasked(profileResource, 2, pendingLoadFlags, 4);
		releaseIfMasked(descrip, 2, pendingLoadFlags, 2);
		pendingLoadFlags = 0;
	}

	private void clearLoad() {
		// Undoes level 0: it detaches any download, forgets the areas and preview details, and
		// releases the resources and sprites, so a later retain reads them again.
		setTask(null);
		detailLoaded = false;
		previewText = null;
		if (loadedAreas != null) {
			loadedAreas.clear();
			loadedAreas = null;
		}
		releaseTo(bitmapResource, 1);
		releaseTo(audio, 1);
		releaseTo(profileResource, 1);
		releaseTo(descrip, 1);
		if (poiSprites != null) {
			for (ImageSprite sprite : poiSprites) {
				sprite.releaseBase();
			}
			poiSprites = null;
		}
	}

	private void releaseBitmap() {
		releaseIfMasked(bitmapResource, 2, pendingFlags, 1);
		pendingFlags = 0;
	}
	
	private void applyPreviewLevel(String preview) {
		// A non-empty preview value that does not start with preview_level, in any case, turns the
		// preview off and resets status and loadState to 0. Any other value sets previewLevel to
		// 0.
		if (preview.length() != 0 && !preview.toLowerCase().startsWith("preview_level")) {
			hasPreview = false;
			status = 0;
			loadState = 0;
		} else {
			previewLevel = 0;
		}
	}

	public static void refreshAllFromDb() {
		// Re-reads the Guias table from database 0 and applies each row to the cached item with
		// that id. Rows whose ids are not cached are skipped.
		JGDatabase db = DatabaseManager.getInstance().getDatabase(0);
		if (db != null && db.open()) {
			Cursor2 guiasRs = db.rawQuery(guiasSelectQuery);
			synchronized (cache) {
				while (guiasRs.next()) {
					SendaItem senda = (SendaItem) cache.get(guiasRs.getIntAt(0));
					if (senda != null) {
						senda.readRecord(guiasRs);
					}
				}
			}
			guiasRs.close();
			db.close();
		}
	}

	public static ArrayList attachTasks(GuideDownload[] tasks) {
		// Matched tasks get a running order that starts at 1, and tasks with no cached item are
		// cancelled. Example: tasks for ids 10, 11 (not cached) and 12 give 10 order 1 and 12
		// order 2. The returned list holds the items, not the tasks.
		ArrayList attachedTasks = new ArrayList(tasks.length);
		synchronized (SendaItem.cache) {
			int order = 1;
			for (GuideDownload task : tasks) {
				SendaItem item = (SendaItem) cache.get(task.getItemId());
				if (item != null) {
					task.setLastStatus(order);
					item.setTask(task);
					attachedTasks.add(item);
					order++;
				} else {
					task.cancel();
				}
			}
			return attachedTasks;
		}
	}

	private static String mainQuery(int id) {
		return String.format(Locale.ENGLISH, "%s WHERE id_guia = %d", guiasSelectQuery, id);
	}

	private void readRecord(Cursor2 rs) {
		// Serves both refreshAllFromDb and markDownloaded, since both select the columns of
		// guiasSelectQuery.
		guideDataVersion = rs.getInt("dataVersion");
		removable = rs.getBoolean("removable");
		base = rs.getString("base");
		card = rs.getString("card");
		cardType = rs.getInt("cardType");
		int type = rs.getInt("openType");
		// openType == -1 is resolved from whether a card is set
		if (isValidOpenType(type)) {
			// Example: type -1 with an empty card gives 0, type 1 stays 1, and type 5 gives -2.
			openType = type == -1 ? (card.isEmpty() ? 0 : 1)
					: type;
		} else {
			openType = -2;
		}
		updateState();
	}

	private int statusToLevel(int status) {
		int targetLevel;
		// Maps a download status to a state: 0 gives 6, 6 gives 9 and any other value gives 7.
		switch (status) {
		case 0:
			targetLevel = 6;
			break;
		case 6:
			targetLevel = 9;
			break;
		default:
			targetLevel = 7;
		}
		return targetLevel;
	}

	private void updateState() {
		GuideDownload task = downloadTask;
		int targetLevel;
		// An attached download decides the state. Otherwise, for a status below 4 with simple
		// extra data, the state is 3 while loading, 2 if areas are loaded, or else the status. In
		// the last case the status is used, with 4 raised to 5 when the Guias version is known and
		// differs. Example: status 4, dataVersion 2, guideDataVersion 3 gives 5.
		if (task != null) {
			targetLevel = statusToLevel(task.getStatus());
		} else if (status < 4 && hasSimpleExtraData()) {
			targetLevel = loadingMiniCard ? 3 : hasLoadedAreas() ? 2 : status;
		} else {
			targetLevel = status;
			if (targetLevel == 4 && guideDataVersion != dataVersion
					&& guideDataVersion != -1) {
				targetLevel = 5;
			}
		}
		setState(targetLevel);
	}

	public boolean hasSimpleExtraData() {
		return extraData && extraDataType <= 1;
	}

	public boolean isRemovableVisible() {
		return removable && !expired;
	}

	private void setState(final int targetLevel) {
		final int oldLevel = loadState;
		// loadState changes at once on the calling thread. Listeners get the new and old values
		// captured here on the main thread, in posting order, so each transition arrives in
		// sequence.
		if (targetLevel != oldLevel) {
			loadState = targetLevel;
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					synchronized (getListeners(SendaItem.this)) {
						for (PoiListener listener : (ArrayList<PoiListener>) getListeners(SendaItem.this)) {
							listener.onStateChanged(SendaItem.this, targetLevel, oldLevel);
						}
					}
				}
			});
		}
	}

	private void loadFromDb() {
		JGDatabase contentDb = DatabaseManager.getInstance().getDatabase(1);
		if (contentDb != null && contentDb.open()) {
			loadSendaRow(contentDb);
			contentDb.close();
		}
	}

	private void loadSendaRow(JGDatabase db) {
		Cursor2 rs = db.rawQuery(sendaDetailQuery((Integer) target));
		// When no row matches, the fields keep their earlier values.
		if (rs.next()) {
			readSendaRow(rs);
		}
		rs.close();
	}

	private void readSendaRow(Cursor2 rs) {
		final TextManager tm = TextManager.getInstance();
		text = rs.getString(tm.withDialogSuffix("text"));
		title = rs.getString(tm.withDialogSuffix("title"));
		areaText = rs.getString(tm.withDialogSuffix("areaText"));
		// An empty localized title falls back to the text.
		if (title.length() == 0) {
			title = text;
		}
		areaTextId = rs.getInt("id_areaText");
		defaultProgram = rs.getInt("defaultProgram");
		flags = rs.getLong("flags");

		// Scaled by 5, so a stored 4 becomes 0.8.
		rating = rs.getFloat("valoracion") / 5.0F;
		difficulty  = rs.getInt("dificultad");
		distanceKm = rs.getFloat("recorridoKm");
		recorridoMin = rs.getInt("recorridoMin");
		slope = rs.getFloat("pendiente");
		minAltitude = rs.getFloat("cotaMinima");
		maxAltitude = rs.getFloat("cotaMaxima");
		headerOrder = rs.getIntOrDefault("headerOrder", 9999);
		
		poisCount = rs.getInt("pois_count");
		textCount = rs.getInt("text_count");
		audioCount = rs.getInt("audio_count");
		imageCount = rs.getInt("image_count");
		panoCount = rs.getInt("pano_count");
		status = rs.getInt("status");
		extraData = rs.getBoolean("extraData");
		extraDataType = rs.getInt("extraDataType");
		hideIfExpired = rs.getBoolean("esconderSiCaduca");
		dataVersion = rs.getInt("dataVersion");
		compatibleVersion = rs.getInt("compatibleVersion");
		hasPreview = rs.getBoolean("hasPreview");
		// Stays -1 unless applyPreviewLevel sets it to 0.
		previewLevel = -1;
		if (hasPreview) {
			applyPreviewLevel(rs.getString("preview"));
		}

		// classThumb is lowercased, so the suffix checks in applyThumbnail ignore case.
		applyThumbnail(rs.getString("classThumb").toLowerCase(), rs.getLong("imagen_res"), rs.getString(tm.withDialogSuffix("descrip")));
	
		// These flags are reset before updateState so that a freshly read row starts from the row
		// status.
		loadingMiniCard = false;
		highlighted  = false;
		contentLoaded = false;
		updateState();
		
		trackInfo = tm.formatTrackInfo(distanceKm, recorridoMin);
	}

	private void applyThumbnail(String classThumb, long thumbnailRes, String preview) {
		// With an empty class, a thumbnail resource gives type 1 when there is description text
		// and 2 otherwise, and no resource gives 0. Otherwise the class suffix picks the type.
		if (classThumb.length() == 0) {
			if (thumbnailRes != 0) {
				previewType = preview.length() != 0 ? 1 : 2;
			} else {
				previewType = 0;
			}
		} else if (classThumb.endsWith("text")) {
			previewType = 1;
		} else if (classThumb.endsWith("info")) {
			previewType = 2;
		} else if (classThumb.endsWith("info2")) {
			previewType = 3;
		} else {
			previewType = 0;
		}
		// The bitmap resource is obtained for every preview type, including 0.
		bitmapResource = (BitmapResource) BaseResource.obtainExternalResource(
				thumbnailRes, 0, 0, true);
		if (previewType != 0) {
			// Only type 1 renders the description as HTML, with size='16' replaced by the small
			// font size when one was found.
			if (previewType == 1) {
				if (guideDescripSmall != null)
					preview = preview.replace("size='16'", "size='" + guideDescripSmall.toString() + "'");
				previewText = TextManager.fromHtml(preview);
			}
		}
	}

	public String getText() {
		return text;
	}

	public String getAreaText() {
		// An empty area text with a positive id is filled from a cached HelpItem and kept, and
		// that HelpItem is released right away.
		if (areaText.length() == 0 && areaTextId > 0) {
			HelpItem helpItem = HelpItem.getIfCached(areaTextId);
			if (helpItem != null) {
				areaText = helpItem.getText();
				helpItem.releaseBase();
			}
		}
		return areaText;
	}
	
	public String getTitle() {
		return title;
	}

	public int getDefaultProgram() {
		return defaultProgram;
	}
	
	public static boolean isValidOpenType(int type) {
		// Accepts only -1, 0 and 1.
		return type >= -1 && type <= 1;
	}

	@Override
	public String toString() {
		return areaText.length() > 0 ? areaText + " - " + text : text;
	}
}
