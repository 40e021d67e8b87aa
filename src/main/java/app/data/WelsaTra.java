/*
 * Loads one guide's data and builds its map layers. The constructor reads the guide's row from the
 * manifest database: type, map id, zoom range, origin and areas. It then reads the unlocked
 * language codes and the service mode from the guide database. startLoad runs a background task
 * that reads POIs, icon atlases, schedules, combos, groups, tracks and cartographic icons in a
 * fixed order. After each stage it publishes a bit flag, which is ORed into pendingFlags and
 * passed to every registered RouteListener. A listener added later is replayed the flags already
 * reached, and release frees what was built and gives back the acquired databases.
 */
package app.data;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.SparseArray;

import app.cards.PoiCard;
import app.config.PlistSettings;
import app.config2.AppSettings;
import app.content.BaseResource;
import app.content.BitmapResource;
import app.content.LoadTarget;
import app.content.StringMapResource;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.diag.BitmapCache;
import app.geo.MercatorPoint;
import app.gl.matrix.AtlasCacheCreator;
import app.gl.matrix.AtlasEntry;
import app.gl.matrix.AtlasLoader;
import app.params.CollectionUtils;
import app.params.ElementSet;
import app.params.ParamMap;
import app.params.TextManager;
import app.route.PathPoi;
import map.view.MapLayer;
import mapoverlay.ListenerOverlay;
import mapoverlay.TileOverlay;
import polyline.PolylineOverlay;
import polyline.TextureCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WelsaTra {
	
	/**
	 * Shared by every instance: writeIconMap caps atlas bitmap scale at viewScale, areas are
	 * parsed with it, and each TileOverlay gets the ratio viewScale / baseScale.
	 */
	public static float baseScale;
	public static float viewScale;

	/**
	 * Key for the manifest row, for the kind-7 database handle and for resources invalidated on
	 * release.
	 */
	private final int guideId;
	/**
	 * Raw list of RouteListener objects, notified in insertion order.
	 */
	private ArrayList listeners = new ArrayList();
	
	/**
	 * Bitmask of the GUIDE_LOAD_* stages already reached; notifyListener ANDs requested flags with
	 * it, so listeners only hear of finished stages.
	 */
	private int pendingFlags;
	/**
	 * guideDb is acquired as kind 7 for guideId; poiDb is acquired as kind 8 only for guide type 1
	 * with a non-negative map id, and otherwise stays null.
	 */
	private JGDatabase guideDb, poiDb; 
	private AtlasLoader baseTiles;
	private AtlasLoader iconTiles;
	private AtlasLoader panoTiles;
	
	/**
	 * Holds one PolylineOverlay per unlocked track, sharing a single TextureCache.
	 */
	private ListenerOverlay poiLayer;
	private TileOverlay iconLayer;
	private TileOverlay markerLayer;
	/**
	 * pois is keyed by each Poi's getName(); poiById maps a track level to its TrackBuilder, not
	 * to a Poi.
	 */
	private HashMap pois;
	private SparseArray poiById;
	
	/**
	 * comboGroups maps a lowercased combo_id to a NamedList; comboItems maps that lowercased id
	 * followed by the item id (for example "walks3") to a Category.
	 */
	private HashMap comboGroups;
	private HashMap comboItems;
	/**
	 * Level of the first unlocked track with an overlay, or -1 when there is none.
	 */
	private int activePoiId;
	private ArrayList schedules;
	private SparseArray groups;
	
	private ParamMap routeSource;
	private RouteInfo extraInfo;
	private PackageLoader languageFilter;
	private HashMap fichaTexts;
	/**
	 * Filled by the Poi constructors and looked up by iconos id in applyFichaRows, so it must
	 * exist before POIs are built.
	 */
	private HashMap layerMap;
	/**
	 * Non-null while a background load runs; the task's result callbacks clear it only when it is
	 * still this field's value.
	 */
	private LoadTask loadTask;
	private boolean loaded = false;
	private int guideType;
	private int mapId;
	private String baseName;
	private boolean defaultProfile;
	private boolean showProfile;
	private ArrayList areas;
	private ArrayList visibleAreas;
	private float zoomMin;
	private float zoomMax;
	/**
	 * A stored origin of (-1, -1) means unset and is replaced by the centre of the first visible
	 * area.
	 */
	private MercatorPoint originPoint;
	private double originZoom;
	private int serviceMode;
	
	/**
	 * If the manifest cannot be opened the constructor returns early, leaving guideDb null, so a
	 * later startLoad finishes with FALSE and builds nothing.
	 */
	public WelsaTra(int guideId) {
		this.guideId = guideId;
		baseTiles = null;
		iconTiles = null;
		markerLayer = null;
		iconLayer = null;
		pois = null;
		groups = null;
		schedules = null;
		comboItems = null;
		comboGroups = null;
		extraInfo = null;
		pendingFlags = 0;
		serviceMode = 0;

		final DatabaseManager dm = DatabaseManager.getInstance();
		// Database 0 holds the Guias table that lists every guide.
		JGDatabase manifestDb = dm.getDatabase(0);
		Cursor2 cur;
		if(manifestDb.open()) {
			cur = manifestDb.rawQuery(guideQuery(guideId));
			if(cur.moveToNext()) {
				guideType = cur.getInt("tipo");
				mapId = cur.getInt("map");
				baseName = cur.getString("base");
				defaultProfile = cur.getBoolean("defaultPerfil");
				showProfile = cur.getBoolean("showPerfil");
				zoomMin = (float)cur.getFloat("zMin");
				zoomMax = (float)cur.getFloat("zMax");
				
				originPoint = new MercatorPoint(cur.getDouble("xOrig"), cur.getDouble("yOrig"));
				originZoom = cur.getFloat("zOrig");
				// Areas are parsed only when the guide has a map (mapId >= 0); otherwise both area
				// lists stay null.
				areas = (mapId >= 0) ? MapLayer.parseAreas(cur.getString("area"),
						(float)(viewScale)) : null;
				if(areas != null && areas.size() > 0) {
					visibleAreas = new ArrayList(areas.size());
					for (MapLayer layer : (ArrayList<MapLayer>)areas) {
						if(layer.isVisible()) {
							visibleAreas.add(layer);
						}
					}
					// The 0.0001 tolerance treats the stored coordinates as -1: for xOrig = -1.0,
					// yOrig = -1.0 the origin becomes the first visible area's centre.
					if(visibleAreas.size() > 0 && Math.abs(originPoint.x + 1) < 0.0001 && Math.abs(originPoint.y + 1) < 0.0001) {
						originPoint = ((MapLayer)visibleAreas.get(0)).getCenter();
					}
				} else {
					visibleAreas = null;					
				}
				
				final ContentValues values = new ContentValues(1);
				// Stored as seconds since the epoch: getTime() in milliseconds times 0.001, so
				// 1500 ms becomes 1.5.
				values.put("lastAccess", ((double)new Date().getTime() * 0.001));
		    	manifestDb.updateRows("Guias", values, "id_guia = "+guideId);
			}
			manifestDb.close();
		} else {
			return;
		}
		// Only type-1 guides open the separate map database, and only when mapId is non-negative;
		// release applies the same test before giving it back.
		if(guideType == 1) {
			poiDb = mapId >= 0 ? dm.acquire(8, mapId, null) : null;
		}
		PlistSettings settings = PlistSettings.getInstance();
		// The settings value is the fallback; a modes row with id 1 in the guide database
		// overrides it below.
		serviceMode = settings.getInt("services_mode_map", 0);
		// Acquired here and given back by release() through dm.release(7, guideId).
		guideDb = dm.acquire(7, guideId, dm.buildSubPath(7, baseName));
		if(guideDb.open()) {
			// The second argument of isUnlocked names the record kind used throughout this class:
			// 0 languages, 2 POIs, 3 sheets, 10 tracks, 12 groups.
			languageFilter = new PackageLoader(guideDb, null);
			cur = guideDb.rawQuery("SELECT code, id_lang FROM languages order by id_lang");
			if(cur.isValid()) {
				final ArrayList codes = new ArrayList(cur.getCount());
				while(cur.moveToNext()) {
					// Only languages the filter unlocks are offered to TextManager as candidates.
					if(languageFilter.isUnlocked(cur.getStringAt(1), 0)) {
						codes.add(cur.getStringAt(0));
					}
				}
				// The suffix returned by TextManager selects the languages row whose
				// localizable_res feeds fichaTexts; when it is null, fichaTexts stays null.
				final String suffix = TextManager.getInstance().setBaseLanguage(TextManager.getInstance().normalizeKeys(codes));
				if(suffix != null) {
					applyFichaTexts(guideDb.rawQueryArgs("SELECT localizable_res FROM languages WHERE suffix = ?", new String[] {suffix.toLowerCase()}));
				}
			}
			// Closed whether or not the cursor was valid.
			cur.close();
			if(guideDb.tableExists("modes")) {
				cur = guideDb.rawQuery("SELECT services FROM modes WHERE id = 1");
				if(cur.moveToNext()) {
					serviceMode = cur.getIntDefault("services", serviceMode);
				}
				cur.close();
			}
			guideDb.close();
		}
		
	}
	
	/**
	 * Locale.ENGLISH keeps %d in ASCII digits whatever the device locale is.
	 */
	private static String guideQuery(int id) {
		return String.format(Locale.ENGLISH, "SELECT * FROM Guias WHERE id_guia = %d", id);
	}
	
	private static String guideBaseQuery(int id) {
		return String.format(Locale.ENGLISH, "SELECT base FROM Guias WHERE id_guia = %d", id);
	}
	
	/**
	 * Returns null when the manifest cannot be opened or no Guias row has this id.
	 */
	public static String getGuideBaseName(int id) {
		final JGDatabase manifestDb = DatabaseManager.getInstance().getDatabase(0);
		String baseName = null;
		if(manifestDb.open()) {
			final Cursor2 cur = manifestDb.rawQuery(guideBaseQuery(id));
			if(cur.moveToNext()) {
				baseName = cur.getStringAt(0);				
			}
			cur.close();
			manifestDb.close();
		}
		return baseName;
	}
	
	/**
	 * Acquires the kind-7 handle, which setActiveGuide(id) gives back; returns null when the guide
	 * has no base name.
	 */
	public static JGDatabase openGuideDb(int id) {
		final String baseName = getGuideBaseName(id);
		if(baseName == null) {
			return null;
		}
		final DatabaseManager dm = DatabaseManager.getInstance();
		return dm.acquire(7, id, dm.buildSubPath(7, baseName));
		
	}
	
	public static void setActiveGuide(int id) {
		DatabaseManager.getInstance().release(7, id);
	}
	
	/**
	 * Attaches each icon's image column (index 1) to the PoiIcon with the same id; icon rows with
	 * no entry in layerMap are skipped.
	 */
	private void applyFichaRows(Cursor2 cur) {
		while(cur.moveToNext()) {
			final PoiIcon info = (PoiIcon)layerMap.get(cur.getStringAt(0));
			if(info != null) {
				info.attachCollection(cur, 1);
			}
		}
		cur.close();
	}
	
	/**
	 * Shifts the sprite's trim vertically by yOffset at the top and by the opposite amount at the
	 * bottom; a missing entry is ignored.
	 */
	private void offsetIcon(AtlasEntry icon, int yOffset) {
		if(icon != null) {
			icon.trim(0, yOffset, 0, -yOffset);
		}
	}
	
	/**
	 * Uses only the first row: it takes cached text when available, otherwise loads from this
	 * cursor's database at level 2, keeps the item map and then drops level 2.
	 */
	private void applyFichaTexts(Cursor2 cur) {
		if(cur.moveToNext()) {
			StringMapResource textRes = (StringMapResource)BaseResource.obtainResource(cur.getLongAt(0), guideId, 6, true);
			if(textRes != null) {
				if(!textRes.tryLoadCached()) {
					textRes.attachTo(cur.getDatabase(), 2);
				}
				fichaTexts = textRes.getItems();
				textRes.releaseLevel(2);
			}
		}
		cur.close();
	}
	
	/**
	 * With logging on, every POI is returned; otherwise POIs whose sheet is named vistaficha360
	 * (in any case) are left out. Both queries return the newest id first.
	 */
	private static String poiListQuery() {
		return AppSettings.logEnabled ? "SELECT * FROM pois ORDER BY id DESC" : 
											"SELECT * FROM pois " + "WHERE NOT id IN " + "(SELECT pois.id FROM pois INNER JOIN pois_fichas " + 
													"on pois.ficha = pois_fichas.id WHERE lower(pois_fichas.ficha) = 'vistaficha360') ORDER BY pois.id DESC";
	}
	
	/**
	 * Column 5 is the audio column for the current language suffix, read as a long by
	 * applyPoiSheetsWithImages.
	 */
	private static String poiSheetQuery() {
		return "SELECT pois.id, pois.ficha AS fichaId, pois_fichas.ficha, pois_fichas.imageCount,pois_fichas.panoCount, pois_fichas." +
				TextManager.getInstance().withLanguageSuffixRes("audio") +
				" FROM pois INNER JOIN pois_fichas on pois.ficha = pois_fichas.id";
	}
	
	/**
	 * The imageCount column tells which schema the guide uses and so which of the two readers
	 * applies.
	 */
	private void loadPoiSheets() {
		if(guideDb.hasColumn("pois_fichas", "imageCount")) {
			applyPoiSheetsWithImages(guideDb.rawQuery(poiSheetQuery()));
		} else {
			applyPoiSheets(guideDb.rawQuery("SELECT pois.id, pois.ficha AS fichaId, pois_fichas.ficha FROM pois INNER JOIN pois_fichas on pois.ficha = pois_fichas.id"));
		}
	}
	
	private void applyPoiSheetsWithImages(Cursor2 cur) {
		Poi poi;
		while(cur.moveToNext()) {
			poi = (Poi)pois.get(cur.getStringAt(0));
			if(poi != null) {
				// An unlocked sheet copies the screen type (except for route 255), image count,
				// pano count and whether an audio resource is non-zero; a locked sheet sets max
				// zoom to -1.
				if(languageFilter.isUnlocked(cur.getStringAt(1), 3)) {
					if(poi.getRouteId() != 255)
						poi.setMaxZoom(PoiCard.parseScreenType(cur.getStringAt(2)));
					poi.setHeight(cur.getIntAt(3));
					poi.setDepth(cur.getIntAt(4));
					poi.setWidth(cur.getLongAt(5) != 0 ? 1 : 0);
				} else {
					poi.setMaxZoom(-1);
				}
			}
		}
		cur.close();
	}
	
	/**
	 * Only unlocked access rows become PoiListItems, keyed by their id and built against the
	 * already loaded POI map.
	 */
	private void buildGroups(Cursor2 cur) {
		groups = new SparseArray(cur.getCount());
		PoiListItem item;
		while(cur.moveToNext()) {
			if(languageFilter.isUnlocked(cur.getString("id"), 12)) {
				item = new PoiListItem(cur, pois, guideId);
				groups.put(item.getId(), item);
			}
		}
		cur.close();
	}
	
	private void applyPoiSheets(Cursor2 cur) {
		Poi poi;
		while(cur.moveToNext()) {
			poi = (Poi)pois.get(cur.getStringAt(0));
			if(poi != null) {
				// In this older schema a locked sheet leaves the POI untouched instead of setting
				// -1.
				if(languageFilter.isUnlocked(cur.getStringAt(1), 3)) {
					poi.setMaxZoom(PoiCard.parseScreenType(cur.getStringAt(2)));
				}
			}
		}
		cur.close();
	}
	
	/**
	 * Only the first row is used; with no row extraInfo stays null.
	 */
	private void buildExtraInfo(Cursor2 cur) {
		if(cur.moveToNext()) {
			extraInfo = new RouteInfo(cur, guideId);
		}
		cur.close();
	}
	
	/**
	 * Reads the atlas index from file and, when that fails, first writes the atlas from the query
	 * and then reads it again. When writing fails or is cancelled it closes guideDb and returns
	 * null, which the load task treats as abort.
	 */
	private AtlasLoader loadTiles(File file, String query, AsyncTask task) {
		final AtlasLoader tileMap = new AtlasLoader(file);
		if(!tileMap.loadInfo()) {
			if(!writeIconMap(file, guideDb.rawQuery(query), guideId, task)) {
				guideDb.close();
				return null;
			}
			tileMap.loadInfo();
		}
		tileMap.setBitmapProvider(BitmapCache.getInstance());
		return tileMap;
	}
	
	/**
	 * Relies on rows being ordered by combo_id: a new group starts whenever the lowercased id
	 * changes. Rows (walks,1),(walks,2),(parks,3) give groups walks and parks and keys walks1,
	 * walks2, parks3; a repeated key replaces the earlier item.
	 */
	private void buildCombos(Cursor2 cur) {
		comboGroups = new HashMap();
		comboItems = new HashMap(cur.getCount());
		String prevCat = null, catName;
		ArrayList group = null;
		Category item;
		while(cur.moveToNext()) {
			catName = cur.getString("combo_id").toLowerCase();
			if(prevCat == null || !prevCat.equals(catName)) {
				group = new ArrayList();
				comboGroups.put(catName, new NamedList(catName, group));
				prevCat = catName;
			}
			item = new Category(cur, guideId);
			group.add(item);
			comboItems.put(catName+Integer.toString(item.getId()), item);
		}
		cur.close();
	}
	
	/**
	 * Example: slides with ids 1 and 5, both with range 0, end up with slide 1 ranging to 5 and
	 * slide 5 to Integer.MAX_VALUE.
	 */
	private void buildSchedules(Cursor2 cur) {
		schedules = new ArrayList(cur.getCount());
		boolean hasNext = false;
		Slide s;
		while(cur.moveToNext()) {
			s = new Slide(cur, guideId);
			// a slide without range ends where the next one starts
			if(hasNext) {
				((Slide)schedules.get(schedules.size() - 1)).setRange(s.getId());				
			}
			hasNext = s.getRange() == 0;
			schedules.add(new Slide(cur, guideId));
		}
		if(hasNext) {
			((Slide)schedules.get(schedules.size() - 1)).setRange(Integer.MAX_VALUE);
		}
		cur.close();
	}
	
	/**
	 * The marker layer is sized by the full row count, locked rows included, and each unlocked POI
	 * adds its map item to it.
	 */
	private void buildPoiMap(Cursor2 cur) {
		layerMap = new HashMap();
		final ElementSet phones = new ElementSet();
		pois = new HashMap(cur.getCount());
		markerLayer = new TileOverlay(baseTiles, zoomMin, zoomMax, cur.getCount(), viewScale / baseScale);
		markerLayer.setVisible(true);
		Poi poi;
		while(cur.moveToNext()) {
			if(!languageFilter.isUnlocked(cur.getString("id"), 2)) {
				continue;
			}
			poi = new Poi(cur, guideId, baseTiles, layerMap, phones, languageFilter);
			pois.put(poi.getName(), poi);
			markerLayer.addItem(poi.getMapItem());
			
		}
		cur.close();
	}
	

	/**
	 * A guide with no tracks still gets an empty overlay without a cache. Otherwise the cache
	 * holds max(16, 2·(w/256+1)·(h/256+1)) tiles of 256: a 1080×1920 screen gives 2·5·8 = 80. Only
	 * the first usable track is left unpaused and becomes active.
	 */
	private void buildPoiLayer(Cursor2 cur) {
		if(cur.getCount() == 0) {
			poiLayer = new ListenerOverlay(null);
			poiById = new SparseArray(0);
			activePoiId = -1;
			return;
		}
		final BitmapCache imageCache = BitmapCache.getInstance();
		final TextureCache cache = new TextureCache(Math.max(16, 2 * (imageCache.getScreenWidth() / 256 + 1) * (imageCache.getScreenHeight() / 256 + 1)), 256);
		poiLayer = new ListenerOverlay(cache);
		TrackBuilder track;
		PolylineOverlay overlay;
		poiById = new SparseArray(cur.getCount());
		boolean paused = false;
		activePoiId = -1;
		while(cur.moveToNext()) {
			if(!languageFilter.isUnlocked(cur.getString("id"), 10)) {
				continue;
			}
			track = new TrackBuilder(cur, guideId);
			overlay = track.getTrack();
			// Tracks whose builder yields no overlay are skipped, so they neither become active
			// nor go into poiById.
			if(overlay == null) {
				continue;
			}
			if(track.hasInfos()) {
				track.bindItems(pois);
			}
			overlay.setPaused(paused);
			overlay.build(cache, (float)zoomMin, (float)zoomMax, baseScale);
			poiLayer.addListener(overlay);
			if(activePoiId < 0) {
				activePoiId = track.getLevel();
			}
			poiById.append(track.getLevel(), track);
			paused = true;
		}
		cur.close();
	}
		
	/**
	 * Called only after buildCombos, so comboItems is non-null; each POI resolves its own combo
	 * references against it.
	 */
	private void applyComboItems() {
		if(comboItems.size() > 0) {
			for(Poi poi : (Collection<Poi>)pois.values()) {
				poi.linkGroups(comboItems);
			}
		}
	}
	
	/**
	 * Runs once per group key (0, 1 and 2) and needs POIs and slides already built.
	 */
	private void applySchedules(final int key) {
		if(schedules == null || schedules.size() <= 0) {
			return;
		}
		final ArrayList items = new ArrayList(pois.values());
		Collections.sort(items, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return ((Poi)lhs).compareGroup(((Poi)rhs), key);
			}
		});
		// sorted pois and ordered slides are walked together
		int index = 0;
		Slide curSlide = (Slide)schedules.get(index);
		for(Poi poi: (ArrayList<Poi>)items) {
			// Slides only move forward: for groups 3 then 7 with slides 1–5 and 5–MAX, group 3
			// stays on slide 1 because its end of 5 is above 3, while 7 moves to slide 5.
			final int grp = poi.getGroup(key);
			if(curSlide.getId() <= grp) {
				while(curSlide.getEnd() <= grp) {
					// Once the slides run out, the loop ends and the remaining POIs get no slide
					// for this key.
					if(++index >= schedules.size()) {
						curSlide = null;
						break;
					}
					curSlide = (Slide)schedules.get(index);
				}
			}
			if(curSlide == null) {
				break;
			}
			if(curSlide.contains(grp)) {
				poi.setSlide(curSlide, key);
			}
		}
	}	
	
	public JGDatabase getPoiDb() {
		return poiDb;
	}
	
	public PackageLoader getLanguageFilter() {
		return languageFilter;
	}
	
	public ArrayList getGroupList() {
		return CollectionUtils.valuesOf(groups);
	}
	
	public ArrayList getVisibleAreas() {
		return visibleAreas;
	}
	
	
	/**
	 * Builds an atlas file from icon rows, loading each bitmap at level 2 and releasing it at
	 * level 3. Bitmaps above viewScale are shrunk: a scale of 2 with viewScale 1.5 is drawn at
	 * 0.75 and recorded as 1.5. Cancellation is checked after every row and returns false without
	 * finishing the file.
	 */
	private static boolean writeIconMap(File file, Cursor2 cur, int id, AsyncTask task) {
		final JGDatabase db = cur.getDatabase();
		final AtlasCacheCreator writer = new AtlasCacheCreator(file, AppSettings.maxImageWidth, AppSettings.maxImageHeight);
		writer.setBitmapProvider(BitmapCache.getInstance());
		BitmapResource res;
		while(cur.moveToNext()) {
			res = new BitmapResource(new LoadTarget(cur.getLong("image_res"), id, 0), false);
			res.attachTo(db, 2);
			if(res.getDrawable() != null) {
				if(res.getScale() <= WelsaTra.viewScale) {
					writer.addBitmap(new AtlasEntry(cur.getString("id"), (float)cur.getFloat("offsetX"), (float)cur.getFloat("offsetY"), cur.getInt("rotate"), res.getScale()), res.getDrawable().getBitmap());
				} else {
					writer.addScaledBitmap(new AtlasEntry(cur.getString("id"), (float)cur.getFloat("offsetX"), (float)cur.getFloat("offsetY"), cur.getInt("rotate"), WelsaTra.viewScale), res.getDrawable().getBitmap(), WelsaTra.viewScale / res.getScale());
				}
			}
			res.releaseLevel(3);
			if(task != null && task.isCancelled()) {
				cur.close();
				return false;
			}
		}
		cur.close();
		if(!writer.finish()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Writes up to three atlases (poimap, cartomap when obj_carto exists, and panomap) from the
	 * same queries the load uses, with no cancellation; nothing is written without an iconos
	 * table.
	 */
	public static void writeIconMaps(JGDatabase db, int id) {
		Cursor2 cur;
		File file;
		if(db.tableExists("iconos")) {
			file = db.getResourceFileByName("poimap");
			cur = db.rawQuery("SELECT * " + "FROM iconos WHERE id " + "IN ( SELECT DISTINCT icono " +
					"FROM pois ) ORDER BY id");
			writeIconMap(file, cur, id, null);
			if(db.tableExists("obj_carto")) {
				file = db.getResourceFileByName("cartomap");
				cur = db.rawQuery("SELECT * " + "FROM iconos WHERE id " + "IN ( SELECT DISTINCT icono " +
						"FROM obj_carto ) ORDER BY id");
				writeIconMap(file, cur, id, null);				
			}
			file = db.getResourceFileByName("panomap");
			cur = db.rawQuery("SELECT * " + "FROM iconos where gl = 1 and image_res <> 0  order by height DESC, id");
			writeIconMap(file, cur, id, null);
		}
	}
	
	/**
	 * Cancels the loader and returns null, so callers can clear the field in one assignment.
	 */
	private AtlasLoader closeTile(AtlasLoader tileList) {
		if(tileList != null) {
			tileList.cancel();
		}
		return null;
	}
	
	/**
	 * Does nothing while a task is running or after the main stage has been reached.
	 */
	public void startLoad() {
		if(loadTask == null && (pendingFlags & WelsaTra.GUIDE_LOAD_MAIN) == 0) {
			(loadTask = new LoadTask()).execute(new WelsaTra[] {this});
		}
	}
	
	/**
	 * Runs on the caller's thread; it returns early when the pano stage is already done or the
	 * database cannot be opened, and it sets the flag only when the atlas loads.
	 */
	public void loadPanoLayer() {
		if((pendingFlags & GUIDE_LOAD_PANO) != 0) {
			return;
		}
		if(guideDb == null || !guideDb.open()) {
			return;
		}
		panoTiles = loadTiles(guideDb.getResourceFileByName("panomap"), "SELECT * " + "FROM iconos where gl = 1 and image_res <> 0  order by height DESC, id", null);
		guideDb.close();
		if(panoTiles != null) {
			offsetIcon(panoTiles.getEntry("ra_final_selec"), 1);
			offsetIcon(panoTiles.getEntry("ra_final"), 1);
			offsetIcon(panoTiles.getEntry("ra_base_textos"), -1);
			offsetIcon(panoTiles.getEntry("ra_base_textos_selec"), -1);
			pendingFlags |= GUIDE_LOAD_PANO;
			notifyListeners(GUIDE_LOAD_PANO);
		}
	}
	
	public double getOriginZoom() {
		return originZoom;
	}
	
	public MercatorPoint getOriginPoint() {
		return originPoint;
	}
	
	public ArrayList getAreas() {
		return areas;
	}
	
	/**
	 * 0xFF covers all eight GUIDE_LOAD_* bits, so a new listener is replayed every stage reached
	 * so far.
	 */
	public void addListener(RouteListener listener) {
		if(listener != null) {
			listeners.add(listener);
			notifyListener(listener, 0xFF);
		}
		
	}
	
	public double getZoomMin() {
		return zoomMin;
	}

	public double getZoomMax() {
		return zoomMax;
	}
	
	public boolean hasGroups() {
		return groups != null && groups.size() > 0;
	}

	private void notifyListeners(int flags) {
		for (Object listener : listeners) {
			notifyListener((RouteListener)listener, flags);
		}
	}
	
	/**
	 * Callbacks always fire in this fixed order, whatever order the stages were reached in.
	 */
	private void notifyListener(RouteListener listener, int flags) {
		flags &= pendingFlags;
		if((flags & GUIDE_LOAD_MARKER) != 0) {
			listener.onMarkerLayer(this, markerLayer);
		}
		if((flags & GUIDE_LOAD_STOP) != 0) {
			listener.onGroupsLoaded(this);
		}
		if((flags & GUIDE_LOAD_TRACK) != 0) {
			listener.onTrackLayer(this, poiLayer);
		}
		if((flags & GUIDE_LOAD_ICON) != 0) {
			listener.onIconLayer(this, iconLayer);
		}
		if((flags & GUIDE_LOAD_PANO) != 0) {
			listener.onPanoTiles(this, panoTiles);
		}
		if((flags & GUIDE_LOAD_EXTRA) != 0) {
			listener.onExtraInfo(this, extraInfo);
		}
		if((flags & GUIDE_LOAD_SOURCE) != 0) {
			listener.onRouteSource(this, routeSource);
		}
		if((flags & GUIDE_LOAD_MAIN) != 0) {
			listener.onLoaded(this);
		}
	}
	
	
	/**
	 * Without a filter the caller gets a new list of all POIs in the map's iteration order.
	 */
	public List getPois(Poi.PoiFilter filter) {
		if(filter == null) {
			return new ArrayList(pois.values());
		}
		return filter.filter(pois.values());
	}
	
	public int getGuideId() {
		return guideId;
	}

	public Poi getPoi(String name) {
		return pois != null ? (Poi)pois.get(name) : null;
	}
	
	public ParamMap getRouteSource() {
		return routeSource;
	}
	
	public RouteInfo getExtraInfo() {
		return extraInfo;
	}
	
	public AtlasLoader getPanoTiles() {
		return panoTiles;
	}
	
	/**
	 * While a task is running, a successful cancel hands cleanup to onCancelledResult, which
	 * clears loadTask and calls this again. Otherwise everything built is released at once along
	 * with both database handles and the guide's cached resources.
	 */
	public void release() {
		if(loadTask == null || !loadTask.cancel(false)) {
			if(layerMap != null) {
				for(PoiIcon ic : (Collection<PoiIcon>)layerMap.values()) {
					ic.releaseLevelCounted(0);
				}
				layerMap = null;
			}
			if(pois != null) {
				for(Poi poi : (Collection<Poi>)pois.values()) {
					poi.release();
				}
				pois = null;
			}
			if(groups != null) {
				for(int i = 0, m = groups.size(); i < m; ++i) {
					((PoiListItem)groups.valueAt(i)).recycle();
				}
				groups = null;
			}
			if(schedules != null) {
				for(Slide item: (ArrayList<Slide>)schedules) {
					item.release();
				}
				schedules = null;
			}
			if(comboItems != null) {
				for(Category cat: (Collection<Category>)comboItems.values()) {
					cat.release();
				}
				comboItems = null;
				comboGroups = null;
			}
			fichaTexts = null;
			iconTiles = closeTile(iconTiles);
			baseTiles = closeTile(baseTiles);
			panoTiles = closeTile(panoTiles);
			final DatabaseManager dm = DatabaseManager.getInstance();
			dm.release(7, guideId);
			if(guideType == 1) {
				if(mapId >= 0) {
					dm.release(8, mapId);
				}
			}
			languageFilter = null;
			guideDb = null;
			poiDb = null;
			BaseResource.invalidateResource(guideId);
		}
	}
	
	/**
	 * SparseArray.get returns null when activePoiId is -1 or has no entry.
	 */
	public TrackBuilder getActivePoi() {
		return (TrackBuilder)poiById.get(activePoiId);
	}
	
	/**
	 * The info points of the active track, as a list named "infos"; null when no track is loaded
	 * or the active one has none.
	 */
	public NamedList getFilterInfo() {
		final TrackBuilder track = poiById != null ? getActivePoi() : null;
		return track != null && track.hasInfos() ? new NamedList("infos", track.getInfos()) : null;
	}
	
	public HashMap getFichaTexts() {
		return fichaTexts;
	}
	
	/**
	 * Every bit of model must be set: with serviceMode 0b0110, model 0b0010 gives true and 0b0011
	 * gives false.
	 */
	public boolean hasService(int model) {
		return (serviceMode & model) == model;
	}
	
	/**
	 * Restores each marker to its POI's own hidden state, undoing setPoisHidden.
	 */
	public void resetPoiVisibility() {
		for(Poi poi : (Collection<Poi>)pois.values()) {
			poi.getMapItem().setHidden(poi.isHidden());
		}
	}
	
	public void setPoisHidden(boolean hidden) {
		for(Poi poi : (Collection<Poi>)pois.values()) {
			poi.getMapItem().setHidden(hidden);
		}
	}
	
	/**
	 * Lookup is case-insensitive because buildCombos stores lowercased ids.
	 */
	public NamedList getComboGroup(String name) {
		return comboGroups != null ? (NamedList)comboGroups.get(name.toLowerCase()) : null;
	}
	
	/**
	 * Runs loadInBackground on a worker thread; the progress and result callbacks run on the UI
	 * thread and update owner fields there.
	 */
	private static class LoadTask extends AsyncTask {

		private WelsaTra owner;
		
		/**
		 * Closes the guide database and yields false, which still reaches onPostResult unless the
		 * task was cancelled.
		 */
		private boolean abortLoad() {
			if(owner != null) {
				owner.guideDb.close();
			}
			return false;
		}
		
		/**
		 * Each stage checks cancellation before the next, and each publishes its flag as soon as
		 * its data is ready.
		 */
		protected Boolean loadInBackground(WelsaTra... owners) {
			owner = owners[WelsaTra.GUIDE_IDX_OWNER];
			if(owner.guideDb == null || !owner.guideDb.open()) {
				return Boolean.FALSE;
			}
			// Metadata is read first and published as the SOURCE stage.
			owner.routeSource = owner.guideDb.getMetadata();
			if(!isCancelled()) {
				publishProgress(new Integer[] {WelsaTra.GUIDE_LOAD_SOURCE});
				// The poimap atlas has to exist before POIs, because every Poi is built with
				// baseTiles.
				owner.baseTiles = owner.loadTiles(owner.guideDb.getResourceFileByName("poimap"), "SELECT * " + "FROM iconos WHERE id " + "IN ( SELECT DISTINCT icono " +
							"FROM pois ) ORDER BY id" , this);
				if(owner.baseTiles != null && !isCancelled()) {
					owner.buildPoiMap(owner.guideDb.rawQuery(poiListQuery()));
					if(!isCancelled()) {
						
						// Runs after buildPoiMap because the POI constructors fill layerMap.
						owner.applyFichaRows(owner.guideDb.rawQuery("SELECT id, image_res FROM iconos"));
						if(!isCancelled()) {
							owner.loadPoiSheets();
							if(!isCancelled()) {
								if(owner.guideDb.tableExists("pois_grupos")) {
									owner.buildSchedules(owner.guideDb.rawQuery("SELECT * " + "FROM pois_grupos ORDER BY id"));
									owner.applySchedules(0);
									owner.applySchedules(1);
									owner.applySchedules(2);
									if(isCancelled()) {
										return abortLoad();
									}
								}
								if(owner.guideDb.tableExists("pois_combos")) {
									owner.buildCombos(owner.guideDb.rawQuery("SELECT * " + "FROM pois_combos ORDER BY combo_id, orden"));
									owner.applyComboItems();
									if(isCancelled()) {
										return abortLoad();
									}
								}
								// MARKER is published only after sheets, schedules and combos have
								// been applied, so listeners get fully prepared markers.
								publishProgress(new Integer[] {WelsaTra.GUIDE_LOAD_MARKER});
								Cursor2 cur;
								// With more than one mapRef row, only the row flagged default is
								// used; the brackets quote the column name default.
								if(owner.guideDb.hasColumn("mapRef", "default")) {
									cur = owner.guideDb.rawQuery("SELECT * FROM mapRef");
									if(cur.getCount() > 1) {
										cur.close();
										cur = owner.guideDb.rawQuery("SELECT * FROM mapRef where [default] = 1");
									}
									owner.buildExtraInfo(cur);
								}
								if(!isCancelled()) {
									publishProgress(new Integer[] {WelsaTra.GUIDE_LOAD_EXTRA});
									if(owner.guideDb.tableExists("accesos")) {
										owner.buildGroups(owner.guideDb.rawQuery("SELECT * FROM accesos ORDER BY id"));
										if(isCancelled()) {
											return abortLoad();
										}
									}
									// STOP is published even without an accesos table, leaving
									// groups null.
									publishProgress(new Integer[] {WelsaTra.GUIDE_LOAD_STOP});
									if(owner.guideDb.tableExists("sendas")) {
										owner.buildPoiLayer(owner.guideDb.rawQuery("SELECT * FROM sendas ORDER BY id"));
										if(isCancelled()) {
											return abortLoad();
										}
									} else {
										// Without a sendas table, TRACK listeners still receive an
										// empty overlay.
										owner.poiLayer = new ListenerOverlay(null);
										owner.poiById = new SparseArray(0);
										owner.activePoiId = -1;
									}
									publishProgress(new Integer[] {WelsaTra.GUIDE_LOAD_TRACK});
									if(owner.guideDb.tableExists("obj_carto")) {
										owner.iconTiles = owner.loadTiles(owner.guideDb.getResourceFileByName("cartomap"), "SELECT * " + "FROM iconos WHERE id " + "IN ( SELECT DISTINCT icono " +
												"FROM obj_carto ) ORDER BY id", this);
										if(owner.iconTiles != null && !isCancelled()) {
											owner.buildIconLayer(owner.guideDb.rawQuery("SELECT * FROM obj_carto ORDER BY icono"));
											if(!isCancelled()) {
												publishProgress(new Integer[] {WelsaTra.GUIDE_LOAD_ICON});
												owner.guideDb.close();
												// Only this branch and the one below return true;
												// every early failure falls through to abortLoad.
												return !isCancelled();
											}
										}
									} else {
										owner.iconLayer = null;
										publishProgress(new Integer[] {WelsaTra.GUIDE_LOAD_ICON});
										owner.guideDb.close();
										return !isCancelled();
									}
								}
							}
						}
					}
				}
			}
			return abortLoad();				
		}
		
		@Override
		protected Object doInBackground(Object ... params) {
			return loadInBackground((WelsaTra[])params);
		}
		
		/**
		 * A task that is no longer the owner's current one leaves the owner alone.
		 */
		protected void onCancelledResult(Boolean res) {
			if(owner != null && owner.loadTask == this) {
				owner.loadTask = null;
				owner.release();
			}
		}
		
		/**
		 * Sets MAIN whatever the Boolean result is, so onLoaded also fires after a failed load
		 * that was not cancelled.
		 */
		protected void onPostResult(Boolean res) {
			if(owner != null && owner.loadTask == this) {
				owner.loadTask = null;
				owner.pendingFlags |= WelsaTra.GUIDE_LOAD_MAIN;
				owner.notifyListeners(WelsaTra.GUIDE_LOAD_MAIN);
			}
		}
		
		/**
		 * A flag that has already been published is ignored, so each stage is announced only once.
		 */
		protected void onProgressResult(Integer... notifications) {
			if(owner != null && (owner.pendingFlags & notifications[GUIDE_IDX_NOTIF]) == 0) {
				owner.pendingFlags |= notifications[GUIDE_IDX_NOTIF];
				owner.notifyListeners(notifications[GUIDE_IDX_NOTIF]);
			}
		}
		
		@Override
		protected void onCancelled(Object result) {
			onCancelledResult((Boolean)result);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onPostResult((Boolean)result);
		}
		
		@Override
		protected void onProgressUpdate(Object[] values) {
			onProgressResult((Integer[])values);
		}
	}
	
	/**
	 * The layer starts hidden. Rows whose icon is not in the atlas are skipped, and missing zoom
	 * limits default to 0 and 28.
	 */
	private void buildIconLayer(Cursor2 cur) {
		iconLayer = new TileOverlay(iconTiles, (float)zoomMin, (float)zoomMax, cur.getCount(), viewScale / baseScale);
		iconLayer.setVisible(false);
		AtlasEntry entry;
		while(cur.moveToNext()) {
			entry = iconTiles.getEntry(cur.getString("icono"));
			if(entry != null) {
				final float zoomMin = cur.getFloatDefault("zoom_min", -1);
				final float zoomMax = cur.getFloatDefault("zoom_max", -1);
				final PathPoi poi;
				final String intervals = cur.getString("intervalos");
				// Non-empty intervals give a path POI, anchored at xp/yp unless tipo is 0; empty
				// intervals give a single point.
				if(intervals.length() > 0) {
					if(cur.getInt("tipo") == 0) {
						poi = new PathPoi(intervals, zoomMin < 0 ? 0 : zoomMin, zoomMax < 0 ? 28.0F : zoomMax);
					} else {
						poi = new PathPoi(intervals, new MercatorPoint(cur.getDouble("xp"), cur.getDouble("yp")), zoomMin < 0 ? 0 : zoomMin, zoomMax < 0 ? 28.0F : zoomMax);
					}
				} else {
					poi = new PathPoi(new MercatorPoint(cur.getDouble("xp"), cur.getDouble("yp")), zoomMin < 0 ? 0 : zoomMin, zoomMax < 0 ? 28.0F : zoomMax);
				}
				// Converts degrees to radians: 90 × 0.0174533 ≈ 1.5708.
				poi.setRotation((float)(cur.getFloat("ag") * 0.017453292519943295));
				poi.setSprite(entry);
				iconLayer.addItem(poi);
			}
		}
		cur.close();
	}
	
	/**
	 * Both are index 0 of the one-element arrays passed to execute and to publishProgress.
	 */
	private static final int GUIDE_IDX_OWNER = 0;
	private static final int GUIDE_IDX_NOTIF = 0;
	/**
	 * Each stage has a single bit, so stages can be ORed into pendingFlags; the bit values do not
	 * follow the load order.
	 */
	public static final int GUIDE_LOAD_SOURCE = 0x0080;
	public static final int GUIDE_LOAD_EXTRA = 0x0040;
	public static final int GUIDE_LOAD_STOP = 0x0010;
	public static final int GUIDE_LOAD_TRACK = 0x0008;
	public static final int GUIDE_LOAD_ICON = 0x0004;
	public static final int GUIDE_LOAD_MARKER = 0x0002;
	public static final int GUIDE_LOAD_MAIN = 0x0001;
	public static final int GUIDE_LOAD_PANO = 0x0020;
	
}
