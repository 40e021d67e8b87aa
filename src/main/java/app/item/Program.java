/*
 * Represents one program record that loads in three levels, each with its own retain count: the
 * record (0), its subprogram and area lists (1) and its four bitmap images (2). The static open
 * methods and peek share one cache keyed by program id, and each cache hit is retained through
 * touch. attachTo, attachCollection and retainLevels load a level only on its first retain.
 * releaseLevels drops levels from the images down to the record. With a listener, images load
 * through a LoadTask, and onTaskDone notifies the waiting listeners.
 */
package app.item;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

import app.content.BaseResource;
import app.content.BitmapResource;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.model.LevelListener;
import app.model.LevelRefCounter;
import app.model.LoadTask;
import app.params.TextManager;

public class Program extends LevelRefCounter {

    /**
     * Shared by every Program; each static lookup and insert holds this object's lock, so a cache
     * check and the put that follows it cannot interleave between threads.
     */
    private static final LevelRefCounter.EntityCache cache = new LevelRefCounter.EntityCache(20);

    /**
     * Chooses the SQL built by programByIdQuery and childProgramsQuery: legacy reads child ids
     * from the SubProgram link table, otherwise from Program.id_parent.
     */
    public static boolean useLegacySchema = false;

    private String text;
    private String shortText, longText;
    private int styleClass;
    private int headerStyleClass;
    private int color;
    private int textColor;
    private boolean enabled;
    private BitmapResource iconRes;
    private BitmapResource backRes, backOnRes, highlightRes;
    private int[] areaIds;
    private int[] subprogramIds;
    private ArrayList subprograms;
    private ArrayList areas;
    private ArrayList visibleAreas;
    /**
     * Bits per image: 1 icon, 4 back, 2 backOn, 8 highlight; set by loadImages or startImageLoads,
     * filled to 15 by onTaskDone, then read and cleared by markLoaded.
     */
    private int pendingFlags = 0;
    /**
     * The image task in flight, or null; onTaskDone compares by identity, so a task that was
     * cancelled and replaced is ignored when it finishes.
     */
    private LoadTask pendingLoad;
    private boolean hasInLinks;

    public static boolean isCached(int programId) {
        synchronized (cache) {
            return cache.get(programId) != null;
        }
    }

    /**
     * Matches case-insensitively: program classes give 0 to 2, header classes 100 to 102, any
     * other code -1; for example "HEAD_Letter" lowercases to "head_letter" and gives 101.
     */
    private static int parseClassCode(String classCode) {

        switch (classCode.toLowerCase()) {
            case "prg_main":
                return 0;
            case "prg_letter":
                return 1;
            case "prg_turistico":
                return 2;
            case "head_main":
                return 100;
            case "head_letter":
                return 101;
            case "head_turistico":
                return 102;
        }
        return -1;
    }

    /**
     * Only reads the cache and never builds; a hit is retained at level 0 through touch, a miss
     * returns null.
     */
    public static Program peek(Integer programId) {
        synchronized (cache) {
            return touch((Program) cache.get(programId.intValue()));
        }
    }

    /**
     * On a miss, openedDb must be non-null, otherwise NullPointerException; the new object is
     * attached before it is put in the cache, so other threads never get it half-loaded.
     */
    public static Program openFromDb(Integer programId, JGDatabase openedDb) {
        synchronized (cache) {
            Program obj = touch((Program) cache.get(programId.intValue()));
            if (obj != null) {
                return obj;
            }
            if (openedDb == null) {
                throw new NullPointerException("openedDb == null");
            }
            obj = new Program(programId);
            obj.attach(openedDb);
            cache.put(programId.intValue(), obj);
            return obj;
        }
    }

    /**
     * Same as openFromDb, but attaches from a cursor row already read instead of querying by id.
     */
    public static Program openFromCursor(Integer programId, Cursor2 backedRs) {
        synchronized (cache) {
            Program obj = touch((Program) cache.get(programId.intValue()));
            if (obj != null) {
                return obj;
            }
            if (backedRs == null) {
                throw new NullPointerException("backedRs == null");
            }
            obj = new Program(programId);
            obj.attachAll(backedRs);
            cache.put(programId.intValue(), obj);
            return obj;
        }
    }

    /**
     * Keeps both lists in areaIds order; visibleAreas is the subset whose hasGuides() is true.
     * With no ids, both lists keep their previous value, which is null after clearLists.
     */
    private void loadAreas(JGDatabase db) {
        if (this.areaIds != null) {
            this.areas = new ArrayList(this.areaIds.length);
            this.visibleAreas = new ArrayList(this.areaIds.length);
            for (int areaId : this.areaIds) {
                HelpItem area = HelpItem.getOrOpen(areaId, db);
                this.areas.add(area);
                if (area.hasGuides()) {
                    this.visibleAreas.add(area);
                }
            }
        }
    }

    /**
     * "3;7;12" gives [3, 7, 12]; an empty string gives null so loadAreas skips; a non-numeric
     * entry throws NumberFormatException.
     */
    private void parseAreaIds(String areaStr) {
        if (areaStr.length() > 0) {
            String[] split = areaStr.split(";");
            this.areaIds = new int[split.length];

            for(int i = 0; i < split.length; i++) {
                this.areaIds[i] = Integer.valueOf(split[i]);
            }
        } else {
            this.areaIds = null;
        }
    }

    /**
     * Same format and rules as parseAreaIds, for the ids of child programs.
     */
    private void parseSubprogramIds(String subprogramsStr) {
        if (subprogramsStr.length() > 0) {
            String[] split = subprogramsStr.split(";");
            this.subprogramIds = new int[split.length];

            for(int i = 0; i < split.length; i++) {
                this.subprogramIds[i] = Integer.valueOf(split[i]);
            }
        } else {
            this.subprogramIds = null;
        }
    }

    /**
     * Children are opened through openFromDb, so they come from or go into the shared cache;
     * clearLists later releases them.
     */
    private void loadSubprograms(JGDatabase db) {
        if (this.subprogramIds != null) {
            this.subprograms = new ArrayList(this.subprogramIds.length);
            for (int subprogramId : this.subprogramIds) {
                Program prg = openFromDb(subprogramId, db);
                this.subprograms.add(prg);
            }
        }
    }

    public static synchronized void setCacheEnabled(boolean enabled) {
        cache.setEnabled(enabled);
    }

    /**
     * Accepts null so callers can pass a cache lookup straight in; retaining here makes the caller
     * an owner of level 0.
     */
    private static Program touch(Program ret) {
        if (ret != null) {
            ret.retainLevelSync(0);
        }
        return ret;
    }

    /**
     * The two group_concat subqueries give ';'-joined id lists in orden order, in the columns
     * subprograms and areas, the format parseSubprogramIds and parseAreaIds split.
     */
    public static String programByIdQuery(int id) {
        StringBuilder append = new StringBuilder().append("SELECT *, ");
        if(useLegacySchema) {
            append.append("(SELECT group_concat(id_subprogram, ';') FROM (SELECT id_subprogram FROM SubProgram WHERE SubProgram.id_program = Program.id_program ORDER BY orden) ) AS subprograms, ");
        } else {
            append.append("(SELECT group_concat(id_program, ';') FROM (SELECT id_program FROM Program AS prg WHERE prg.id_parent = Program.id_program ORDER BY orden) ) AS subprograms, ");
        }

        return append.append("(SELECT group_concat(id_area, ';') from (SELECT id_area FROM Program_Area where Program_Area.id_program = Program.id_program ORDER BY orden) )  AS areas FROM [Program] WHERE id_program = ")
                .append(id)
                .toString();
    }

    /**
     * Returns the same columns for every child of parent, sorted by orden; the legacy form joins
     * the link table and also returns its inLinks and orden.
     */
    public static String childProgramsQuery(int parent) {
        if(useLegacySchema) {
            return String.format("SELECT program.*, (SELECT group_concat(id_subprogram, ';') FROM (SELECT id_subprogram FROM SubProgram WHERE SubProgram.id_program = Program.id_program ORDER BY orden) ) AS subprograms, (SELECT group_concat(id_area, ';') from (SELECT id_area FROM Program_Area where Program_Area.id_program = Program.id_program ORDER BY orden) )  AS areas, subProgram.inLinks, subProgram.orden FROM program INNER JOIN subprogram ON program.id_program = subprogram.id_subprogram WHERE subProgram.id_program = %d ORDER BY subProgram.orden", parent);
        } else {
            return String.format("SELECT *, (SELECT group_concat(id_program, ';') FROM (SELECT id_program FROM Program AS prg WHERE prg.id_parent = Program.id_program ORDER BY orden) ) AS subprograms, (SELECT group_concat(id_area, ';') from (SELECT id_area FROM Program_Area where Program_Area.id_program = Program.id_program ORDER BY orden) )  AS areas FROM [Program] WHERE id_parent = %d ORDER BY orden", parent);
        }
    }

    public Program(Integer programId) {
        super(programId);
    }

    /**
     * Hands each held subprogram and area to releaseIterator with level 1, then nulls the lists so
     * the next loadLists rebuilds them.
     */
    protected void clearLists() {
        if(this.subprograms != null) {
            LevelRefCounter.releaseIterator(this.subprograms.iterator(), 1);
        }

        if(this.areas != null) {
            LevelRefCounter.releaseIterator(this.areas.iterator(), 1);
        }

        this.areas = null;
        this.subprograms = null;
        this.visibleAreas = null;
    }

    /**
     * Passes each image its own bit with pendingFlags, so only images marked pending are handed to
     * releaseIfMasked; the flags are then reset.
     */
    protected void markLoaded() {
        releaseIfMasked(this.iconRes, 2, this.pendingFlags, 1);
        releaseIfMasked(this.backRes, 2, this.pendingFlags, 4);
        releaseIfMasked(this.backOnRes, 2, this.pendingFlags, 2);
        releaseIfMasked(this.highlightRes, 2, this.pendingFlags, 8);
        this.pendingFlags = 0;
    }

    /**
     * Drops the level 0 data that holds other objects: the four resources and both id arrays. The
     * texts and colors stay as they are.
     */
    protected void releaseIcons() {
        releaseTo(this.iconRes, 1);
        releaseTo(this.backRes, 1);
        releaseTo(this.backOnRes, 1);
        releaseTo(this.highlightRes, 1);
        this.subprogramIds = null;
        this.areaIds = null;
    }

    /**
     * Null until level 1 is loaded with at least one area, and again after clearLists.
     */
    public ArrayList getVisibleAreas() {
        return this.visibleAreas;
    }

    /**
     * Uses database 1 from DatabaseManager. If it is missing or fails to open, nothing is loaded
     * and no error is raised; loadImagesFromDb and loadRecordFromDb behave the same way.
     */
    protected void loadListsFromDb() {
        DatabaseManager dbMgr = DatabaseManager.getInstance();
        JGDatabase srcDb = dbMgr.getDatabase(1);
        if (srcDb != null && srcDb.open()) {
            loadLists(srcDb);
            srcDb.close();
        }
    }

    protected void loadLists(JGDatabase db) {
        loadSubprograms(db);
        loadAreas(db);
    }

    protected void loadImagesFromDb() {
        DatabaseManager dbMgr = DatabaseManager.getInstance();
        JGDatabase srcDb = dbMgr.getDatabase(1);
        if (srcDb != null && srcDb.open()) {
            loadImages(srcDb);
            srcDb.close();
        }
    }

    protected void loadImages(JGDatabase db) {
        // Each image sets its own bit (1, 4, 2, 8) in the pending flags
        int attLevels = attachIfReady(this.iconRes, db, 1) |
                attachIfReady(this.backRes, db, 4) |
                attachIfReady(this.backOnRes, db, 2);

        // Plain assignment replaces any earlier flags instead of merging with them.
        this.pendingFlags = attLevels
                | attachIfReady(this.highlightRes, db, 8);
    }

    /**
     * Queues each image still pending and records its bit. A true result means a LoadTask was
     * started and the caller must wait for onTaskDone; false means nothing was queued and the
     * caller can notify at once.
     */
    protected boolean startImageLoads(LevelListener result) {
        ArrayDeque resPipe = new ArrayDeque();
        this.pendingFlags = queueIfPending(this.iconRes, resPipe, 1)
                | queueIfPending(this.backRes, resPipe, 4)
                | queueIfPending(this.backOnRes, resPipe, 2)
                | queueIfPending(this.highlightRes, resPipe, 8);

        if (resPipe.size() > 0) {
            this.pendingLoad = new LoadTask(1, this, result);
            this.pendingLoad.start(resPipe);
            return true;
        } else {
            return false;
        }
    }

    protected void loadRecordFromDb() {
        DatabaseManager dbMgr = DatabaseManager.getInstance();
        JGDatabase srcDb = dbMgr.getDatabase(1);
        if (srcDb != null && srcDb.open()) {
            loadRecord(srcDb);
            srcDb.close();
        }
    }

    @Override
    public synchronized void releaseLevels(int levelMask, LevelListener result) {
        int release = maskUnretained(levelMask);
        if((release & 4) != 0) {
            if(releaseLevelCount(2)) {
                if(this.pendingLoad != null) {
                    this.pendingLoad.cancelIfNotDone();
                    this.pendingLoad = null;
                }

                markLoaded();
            } else if(this.pendingLoad != null && result != null) {
                this.pendingLoad.getResults().remove(result);
            }

            notifyRetain(result, 2);
        }

        if((release & 2) != 0) {
            if(releaseLevelCount(1)) {
                clearLists();
            }

            notifyRetain(result, 1);
        }

        if((release & 1) != 0) {
            if(releaseLevelCount(0)) {
                releaseIcons();
            }

            notifyRetain(result, 0);
        }

    }

    protected void loadRecord(JGDatabase db) {
        // The query uses this.target. With no row, the fields keep their old values.
        Cursor2 recordRs = db.rawQuery(programByIdQuery((Integer) this.target));
        if(recordRs.moveToFirst()) {
            readRecord(recordRs);
        }

        recordRs.close();
    }

    @Override
    public synchronized void onTaskDone(LoadTask task) {
        if(task == this.pendingLoad) {
            this.pendingFlags |= 15;
            Iterator iter = task.getResults().iterator();

            while(iter.hasNext()) {
                LevelListener result = (LevelListener)iter.next();
                result.onRelease(this, 2);
            }

            this.pendingLoad = null;
        }

    }

    /**
     * Column names carry the suffix from withDialogSuffix. For textShort "Long title|Short",
     * longText is "Long title" and shortText "Short"; for "Plaza", both are "Plaza"; for "", both
     * are empty.
     */
    protected void readRecord(Cursor2 rs) {
        TextManager localeCodes = TextManager.getInstance();
        this.text = rs.getString(localeCodes.withDialogSuffix("text"));
        // "textShort" holds "long|short"; a single value is used for both
        String shortT = rs.getString(localeCodes.withDialogSuffix("textShort"));
        String[] sections;
        if(shortT.length() > 0) {
            sections = shortT.split("\\|");
            if(sections.length > 1) {
                this.longText = sections[0];
                shortT = sections[1];
            } else {
                shortT = longText = sections[0];
            }
        } else {
            this.longText = shortT = "";
        }

        this.shortText = shortT;
        this.styleClass = parseClassCode(rs.getString("class"));
        this.headerStyleClass = parseClassCode(rs.getString("classHead"));
        this.color = rs.getInt("color");
        this.textColor = rs.getInt("textColor");
        // Passes true as the fallback for inLinks.
        this.hasInLinks = rs.getBoolean("inLinks", true);
        this.iconRes = (BitmapResource)BaseResource.obtainExternalResource(rs.getLong("icon_res"), 0, 0, true);
        this.backRes = (BitmapResource)BaseResource.obtainExternalResource(rs.getLong("back_res"), 0, 0, true);
        this.backOnRes = (BitmapResource)BaseResource.obtainExternalResource(rs.getLong("backOn_res"), 0, 0, true);
        this.highlightRes = (BitmapResource)BaseResource.obtainExternalResource(rs.getLong("backOn_res"), 0, 0, true);
        parseAreaIds(rs.getString("areas"));
        parseSubprogramIds(rs.getString("subprograms"));
    }

    /**
     * Loads synchronously from the given open database; mask bits 1, 2 and 4 pick record, lists
     * and images. Unlike retainLevels, it notifies no listener.
     */
    @Override
    public synchronized void attachTo(JGDatabase db, int levelMask) {
        if(db == null) {
            throw new NullPointerException("db == null");
        } else {
            // Each level is loaded only when this call takes its first retain, so a level that is
            // already held is not refilled.
            if((levelMask & 1) != 0 && this.retainLevel(0)) {
                this.loadRecord(db);
            }

            if((levelMask & 2) != 0 && this.retainLevel(1)) {
                this.loadLists(db);
            }

            if((levelMask & 4) != 0 && this.retainLevel(2)) {
                this.loadImages(db);
            }
        }
    }

    /**
     * The record comes from the cursor's current row instead of a query; lists and images use the
     * cursor's database.
     */
    @Override
    public synchronized void attachCollection(Cursor2 rs, int levelMask) {
        if(rs == null) {
            throw new NullPointerException("rs == null");
        } else {
            if((levelMask & 1) != 0 && this.retainLevel(0)) {
                this.readRecord(rs);
            }

            if((levelMask & 2) != 0 && this.retainLevel(1)) {
                this.loadLists(rs.getDatabase());
            }

            if((levelMask & 4) != 0 && this.retainLevel(2)) {
                this.loadImages(rs.getDatabase());
            }

        }
    }

    /**
     * Levels 0 and 1 load synchronously from database 1 on first retain, and each requested level
     * is then reported through notifyRelease.
     */
    @Override
    public synchronized void retainLevels(int levelMask, LevelListener result) {
        if((levelMask & 1) != 0) {
            if(this.retainLevel(0)) {
                this.loadRecordFromDb();
            }

            this.notifyRelease(result, 0);
        }

        if((levelMask & 2) != 0) {
            if(this.retainLevel(1)) {
                this.loadListsFromDb();
            }

            this.notifyRelease(result, 1);
        }

        // With a listener the images load asynchronously, and the early return delays notifyRelease
        // until onTaskDone.
        if((levelMask & 4) != 0) {
            if(this.retainLevel(2)) {
                Log.d("BDProgram", "loading program " + this.target);
                if(result == null) {
                    this.loadImagesFromDb();
                } else if(this.startImageLoads(result)) {
                    return;
                }
            } else if(this.pendingLoad != null) {
                if(result != null) {
                    this.pendingLoad.getResults().add(result);
                    return;
                }

                Log.e("CityGuide", this.getClass().getSimpleName() + " - " + this.target + " - Try to load level while program load pending");
            }

            this.notifyRelease(result, 2);
        }

    }

    /**
     * Levels are numbered 0 to 2.
     */
    @Override
    public int getLevelCount() {
        return 3;
    }

    /**
     * 7 is bits 1 | 2 | 4, one per level.
     */
    @Override
    public int getRetainedMask() {
        return 7;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
