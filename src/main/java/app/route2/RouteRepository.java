/*
 * Loads routes, areas, programs, links and purchasable packages from the user database (index 1)
 * into in-memory lists, and manages a downloaded update database (index 2). refresh runs
 * checkUpdates, which may apply a pending download through performUpdate and then reads the
 * timestamp. If that succeeds, reload clears the old caches and runs the loaders in a fixed order.
 * syncState records the update lifecycle across markUpdatePending, prepareUpdate and
 * performUpdate. getRouteAt and getProgramAt retain each item they return, and clearCaches
 * releases the references the lists hold.
 */
package app.route2;

import android.content.ContentValues;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.config2.AppSettings;
import app.content.BaseResource;
import app.data.SendaItem;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.diag.MemoryManager;
import app.item.HelpItem;
import app.item.LevelItem;
import app.item.Program;
import app.item.ProductItem;
import app.model.LevelRefCounter;
import app.params.ObjectMap;
import app.params.TextManager;
import app.session.PurchaseList;

public class RouteRepository {
	private HelpItem favoriteArea;
	/**
	 * markUpdatePending sets 1 and prepareUpdate sets 2. performUpdate sets 3 and then 0;
	 * checkUpdates and resetState set 0.
	 */
	private int syncState = 0; // 0 - Stable, 1 - Pending update, 2 - Update downloaded, 3 - Updating
	private ArrayList routes;
	private ArrayList areas;
	private ArrayList programs;
	private Program mainProgram;
	private Program altProgram;
	private ObjectMap links = null;
	
	private boolean loaded = false;
	private boolean languagesLoaded = false;
	private int timestamp = 0;
	private ObjectMap packages;
	/**
	 * Product ids that refreshPendingPackages found active; loadPackages reads them through
	 * isPackagePending to set each package's purchased flag.
	 */
	private HashSet pendingIds = new HashSet();
	
	
	public RouteRepository() {
		BaseResource.setCacheSize(MemoryManager.getInstance().computeBudget(0.3f, 64*1024*1024));
	}
	
	private void loadAreas(JGDatabase db) {
		// Each area row gets a "guides" column holding its route ids from Area_Senda, joined with
		// ';' in orden order, for example "12;7;30".
		Cursor2 c = db.rawQuery("SELECT *, (SELECT group_concat(id_senda, ';') FROM (SELECT id_senda FROM Area_Senda WHERE Area_Senda.id_area = Area.id_area ORDER BY orden) ) AS guides FROM [Area]");
		
		// An existing list is kept and only grown, since clearCaches releases its items but never
		// sets the field to null.
		if(areas == null)
			areas = new ArrayList(c.getCount());
		else
			areas.ensureCapacity(c.getCount());
		
		while(c.moveToNext()) {
			HelpItem a = HelpItem.getOrCreateFromCursor(c.getInt("id_area"), c);
			areas.add(a);
		}
		c.close();
		
		// The favorite area is matched on its code, ignoring case; getIfCached relies on the loop
		// above having already created that item.
		c = db.rawQuery("SELECT id_area FROM [Area] WHERE lower(codArea) = 'ad-fav'");
		if(c.moveToNext()) {
			favoriteArea = HelpItem.getIfCached(c.getInt(0));
		}
		c.close();
		
	}
	
	private void loadPackages(JGDatabase db) {
		// Without the table, packages stays as clearCaches left it and applyPackages is skipped.
		if(db.tableExists("paquetes")) {
			Cursor2 c = db.rawQuery("SELECT * FROM paquetes");
			if(packages == null)
				packages = new ObjectMap(c.getCount());
			
			while(c.moveToNext()) {
				// Ids are lowercased, so map keys and pendingIds lookups use the lowercase form.
				ProductItem pi = new ProductItem(c.getString("paqueteId").toLowerCase());
				pi.attachAll(c);
				pi.setPurchased(isPackagePending(pi));
				packages.put(pi.getProductId(), pi);
			}
			
			c.close();
			applyPackages(db);
		}
	}
	
	private void loadPrograms(JGDatabase db) {
		// Query 0 fills the program list; the first rows of queries -2 and -3 become mainProgram
		// and altProgram, each enabled if it opens.
		Cursor2 c = db.rawQuery(Program.childProgramsQuery(0));
		
		if(programs == null)
			programs = new ArrayList(c.getCount());
		else
			programs.ensureCapacity(c.getCount());
		
		while(c.moveToNext()) {
			Program a = Program.openFromCursor(c.getInt("id_program"), c);
			programs.add(a);
		}
		c.close();
		
		c = db.rawQuery(Program.childProgramsQuery(-2));
		if(c.moveToNext()) {
			mainProgram = Program.openFromCursor(c.getInt("id_program"), c);
			if(mainProgram != null)
				mainProgram.setEnabled(true);
		}
		c.close();
		
		c = db.rawQuery(Program.childProgramsQuery(-3));
		if(c.moveToNext()) {
			altProgram = Program.openFromCursor(c.getInt("id_program"), c);
			if(altProgram != null)
				altProgram.setEnabled(true);
		}
		
		c.close();
	}
	
	// Applies the downloaded database (2) onto the user database (1)
	private synchronized void performUpdate() {
		// State 3 holds while the databases are rewritten; it returns to 0 at the end.
		syncState = 3;
		JGDatabase downloadDb = DatabaseManager.getInstance().getDatabase(2);
		JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
		
		// Defaults to a full import when the preference is absent. The full path needs the user
		// database to exist, while the partial path merges and then deletes the download.
		boolean full = AppSettings.getPreferences().getBoolean("updateFullVersion", true);
		
		if(full) {
			if(db != null) {
				downloadDb.dropTempTables();
				JGDatabase.importFromDatabase(downloadDb, db, true, null);
			}
		}
		else {
			db.mergeFrom(downloadDb, true, null, null, false, false);
			downloadDb.deleteDatabase();
		}
		
		// The flag is removed, so the next update defaults to full again.
		AppSettings.getPreferences().edit().remove("updateFullVersion").apply();
		
		syncState = 0;
	}
	
	private void reload() {
		clearCaches();
		
		
		JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
		
		// If the open fails, loaded stays false even though the caches were already cleared.
		if(db.open()) {
			updatePreviewStatus(db);
			loadLanguages(db);
			// Cleared again so the next reload reads the languages anew.
			languagesLoaded = false;
			// Set before loadPrograms, because the program queries depend on which schema is
			// present.
			Program.useLegacySchema = db.tableExists("subProgram");
			
			loadRoutes(db);
			loadAreas(db);
			loadPrograms(db);
			loadLinks(db);
			// Runs last, because applyPackages indexes area members for each package after routes
			// and areas are loaded.
			loadPackages(db);
			
			loaded = true;
			
			db.close();
		}
	}
	
	private void applyPackages(JGDatabase db) {
		if(packages == null) return;
		
		if(db == null) db = DatabaseManager.getInstance().getDatabase(1);
		if(db != null && db.open()) {
			ProductItem p;
			for(Object o : packages.values()) {
				p = (ProductItem)o;
				SendaItem.indexAreaMembers(p, db);
			}
			db.close();
		}
	}
	
	// Applies a pending downloaded update only when forced; otherwise just checks the user database
	private boolean checkUpdates(boolean force) {
		syncState = 0;
		// The download is applied only when forced and present. Otherwise a missing user database
		// gives timestamp 0 and false.
		if(force && DatabaseManager.getInstance().getDatabase(2).exists())
			performUpdate();
		else if(!DatabaseManager.getInstance().getDatabase(1).exists()) {
			timestamp = 0;
			return false;
		}
		
		return loadTimestamp();
	}
	
	static private void updatePreviewStatus(JGDatabase db) {
		// With a Senda_Preview table, hasPreview is 1 for routes that have a preview row; without
		// it, every route gets 0.
		if(db.tableExists("Senda_Preview"))
			db.execSql("UPDATE Senda SET hasPreview = EXISTS (SELECT 1 FROM Senda_Preview WHERE Senda_Preview.id_senda = Senda.id_senda)");
		else {
			ContentValues cv = new ContentValues(1);
			cv.put("hasPreview", 0);
			db.updateRows("senda", cv, null);
		}
				
		// Later statements override earlier ones. A route with a preview first gets 1, then 4 when
		// db1.guias has an equal or newer dataVersion (3 against 2 gives 4), or 5 when it is older
		// and sendLog is off.
		db.execSql("UPDATE Senda SET status = 0");
		db.execSql("UPDATE Senda SET status = 1 WHERE hasPreview = 1");
		
		JGDatabase old = DatabaseManager.getInstance().getDatabase(0);
		if(db.attachOther(old, "db1")) {
			if(db.tableExistsInSchema("guias", "db1")) {
				db.execSql("UPDATE Senda SET status = 4 WHERE EXISTS (SELECT 1 FROM db1.guias WHERE db1.guias.id_guia = Senda.id_senda AND db1.guias.dataVersion >= Senda.dataVersion)");
				if(!AppSettings.sendLog)
					db.execSql("UPDATE Senda SET status = 5 WHERE EXISTS (SELECT 1 FROM db1.guias WHERE db1.guias.id_guia = Senda.id_senda AND db1.guias.dataVersion < Senda.dataVersion)");
			}
			
			db.detachDatabase("db1");
		}
	}
	
	private void clearCaches() {
		SendaItem.setCacheEnabled(true);
		HelpItem.setCacheEnabled(true);
		Program.setCacheEnabled(true);
		
		// Only references are released here. The routes, areas and programs lists are reused by
		// the loaders, while packages is nulled so loadPackages builds a fresh map.
		LevelRefCounter.releaseList(routes);
		LevelRefCounter.releaseList(areas);
		if(links != null) {
			for(Object o : links.values()) {
				LevelRefCounter.releaseList((List) o);
				((List) o).clear();
			}
			links.clear();
		}
		
		if(mainProgram != null) {
			mainProgram.releaseBase();
			mainProgram = null;
		}
		
		if(altProgram != null) {
			altProgram.releaseBase();
			altProgram = null;
		}
		
		LevelRefCounter.releaseList(programs);
		
		if(packages != null) {
			LevelRefCounter.releaseMap(packages);
			packages.clear();
			packages = null;
		}
		
		pendingIds.clear();
	}
	
	private boolean isPackagePending(ProductItem pi) {
		return pendingIds.contains(pi.getProductId());
	}
	
	private boolean loadTimestamp() {
		JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
		if(db.open()) {
			// A missing "timestamp" key reads as 0, which isUpToDate treats as up to date.
			timestamp = db.getMetadata().getIntOr("timestamp", 0);
			db.close();
			return true;
		}
		
		timestamp = 0;
		return false;
	}
	
	private void loadRoutes(JGDatabase db) {
		// With HeaderSenda, headerOrder is the header's orden; otherwise the raw id_header stands
		// in as the order.
		Cursor2 c = db.rawQuery(db.tableExists("HeaderSenda")
				? "SELECT Senda.*, (SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, (SELECT orden from HeaderSenda where id_header = Senda.id_header ) AS headerOrder FROM senda"
				: "SELECT Senda.*, (SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, Senda.id_header AS headerOrder FROM senda");
		
		if(routes == null)
			routes = new ArrayList(c.getCount());
		else
			routes.ensureCapacity(c.getCount());
		
		while(c.moveToNext()) {
			SendaItem s = SendaItem.getOrCreateFromCursor(c.getInt("id_senda"), c);
			routes.add(s);
		}
		c.close();
		
		// Called once after all routes are created, so it sees the complete set.
		SendaItem.refreshAllFromDb();		
	}
	
	private void loadLanguages(JGDatabase db) {
		if(!languagesLoaded) {
			Cursor2 c = db.rawQuery("SELECT code FROM Languages_v2 WHERE onlyUI = 0");
			ArrayList langs = new ArrayList(c.getCount());
			while(c.moveToNext())
				langs.add(c.getString(0));
			
			c.close();
			// The language codes are normalized before being set as dialog languages.
			TextManager.getInstance().setDialogLanguage(TextManager.getInstance().normalizeKeys(langs));
		}
	}
	
	private void loadLinks(JGDatabase db) {
		if(this.links == null)
			this.links = new ObjectMap();
		if(db.tableExists("links")) {
			// Sorting by groupId, then orden, means each group's list is appended in orden order.
			Cursor2 c = db.rawQuery("SELECT * FROM links ORDER BY groupId, orden");
			
			while(c.moveToNext()) {
				LevelItem h2 = new LevelItem(c.getInt("id_link"));
				h2.attachAll(c);
				List k = (List) links.get(h2.getGroupId());
				if(k == null) {
					k = new ArrayList();
					links.put(h2.getGroupId(), k);
				}
				k.add(h2);
			}
			c.close();
		}
	}
	
	public synchronized boolean reloadLanguages() {
		languagesLoaded = false;
		JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
		// Returns true only when the database exists and opens; otherwise the flag stays false.
		if(db.exists() && db.open()) {
			loadLanguages(db);
			languagesLoaded = true;
			db.close();
		}
		
		return languagesLoaded;
	}

	
	//--- PUBLIC ---
	
	public int getCacheSize() {
		return BaseResource.getCacheSize();
	}
	
	public void setFavoriteValue(int v) {
		if(favoriteArea != null) favoriteArea.removeGuide(v);
	}
	
	public synchronized boolean importDatabase(File f) {
		JGDatabase target = DatabaseManager.getInstance().getDatabase(1);
		return target != null && JGDatabase.importFileOverwriting(f, target, true, null);
	}
	
	public void setFavoriteOrder(int[] vals) {
		if(favoriteArea != null) favoriteArea.setGuides(vals, null);
	}
	
	public synchronized boolean prepareUpdate(File f) {
		// Refused once an update is downloaded (2) or being applied (3); allowed from 0 or 1.
		if(syncState > 1) return false;
		JGDatabase db = DatabaseManager.getInstance().getDatabase(2);
		if(db != null && db.replaceWithFile(f)) {
			syncState = 2;
			return true;
		}
		
		return false;
	}
	
	public synchronized void markUpdatePending() {
		syncState = 1;
	}
	
	public void setFavoriteIndex(int v) {
		if(favoriteArea != null) favoriteArea.addGuide(v, null);
	}

	public void refreshPendingPackages(PurchaseList purchases) {
		// Cleared first, so only ids found active in this call remain. With no packages loaded the
		// set stays empty.
		pendingIds.clear();
		if(packages != null && packages.size() > 0)
			for(Object o : packages.values()) {
				ProductItem pi = (ProductItem) o;
				pi.setPurchased(purchases.isActive(pi.getProductId()));
				if(pi.isPurchased())
					pendingIds.add(pi.getProductId());
			}
	}
	
	public synchronized void resetState() {
		syncState = 0;
	}
	
	// id 0 resolves to the only program when exactly one is loaded
	public Program loadProgram(int id) {
		// Id 0 resolves through the single program's target, cast to Integer. With zero or several
		// programs it gives null.
		if(id == 0) {
			if(programs.size() == 1)
				return loadProgram((Integer)((Program)programs.get(0)).getTarget());
			return null;
		}
		
		// The cached program is used first; the database is opened only on a miss, and a failed
		// open returns null.
		Program p = Program.peek(id);
		if(p == null) {
			JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
			if(db.open()) {
				p = Program.openFromDb(id, db);
				
				db.close();
			}
		}
		
		return p;
	}
	
	public int trimCache(int bytes) {
		return BaseResource.trimCache(bytes);
	}
	
	public Program getMainProgram() {
		return mainProgram;
	}
	
	public synchronized int getTimestamp() {
		return timestamp;
	}
	
	public SendaItem getRouteAt(int index) {
		// The returned route has been retained, so the caller holds a counted reference.
		if(routes == null || index < 0 || index >= getRouteCount())
			return null;
		
		SendaItem d = (SendaItem) routes.get(index);
		if(d != null) d.retainBase();
		return d;
	}

	public int getRouteCount() {
		return routes != null ? routes.size() : 0;
	}
	
	public List getLinks(String key) {
		return links != null && key != null ? (List) links.get(key) : null;
	}

	public Program getAltProgram() {
		return altProgram;
	}

	public Program getProgramAt(int index) {
		if(programs == null || index < 0 || index >= getProgramCount())
			return null;
		
		// As with routes, the returned program is retained for the caller.
		Program d = (Program) programs.get(index);
		if(d != null) d.retainBase();
		return d;
	}
	
	public int getProgramCount() {
		return programs != null ? programs.size() : 0;
	}
	
	public synchronized int getSyncState() {
		return syncState;
	}

	public synchronized boolean isUpToDate() {
		return timestamp == 0;
	}
	
	public synchronized boolean refresh(boolean justOnlineUpdate) {
		loaded = false;
		// Returns true only when checkUpdates succeeded and reload finished opening the database.
		if(checkUpdates(justOnlineUpdate)) {
			reload();
		}
		
		return loaded;
	}
	
	public SendaItem loadGuide(int id) {
		// Id 0 is never looked up. Otherwise the cached instance is used first, and the database
		// is opened only on a miss.
		if(id == 0) return null;
		
		SendaItem t = SendaItem.getInstance(id);
		if(t == null) {
			JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
			if(db.open()) {
				t = SendaItem.getOrOpen(id, db);
				db.close();
			}
		}
		
		return t;
	}

}
