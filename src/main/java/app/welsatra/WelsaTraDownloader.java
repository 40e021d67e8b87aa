/*
 * Downloads map tiles for one map's areas into a per-map tile database, zoom level by level, and
 * keeps per-tile reference counts that decide which stored tiles may later be purged. The
 * constructor turns the guide's area XML into one tile range per zoom. start builds a pool of HTTP
 * requests, then on the shared executor opens the database and walks areas, levels and tiles. With
 * a probe URL a level is fetched as one package database that is merged in, otherwise tile by tile
 * in row-major order, with tiles buffered in memory and written in transactions. Network callbacks
 * move back onto the executor and progress is posted to the main looper; a nonzero status stops
 * the walk at the next check and ends in finish, which reports to the listener. The static half
 * counts guide references with retainGuide and releaseGuide and, while enabled, deletes
 * unreferenced tiles of queued maps in batches.
 */
package app.welsatra;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.geo.TileKey;
import app.geo.TileRange;
import app.params.AttributeReader;
import app.params.ParamMap;
import app.params.SerialExecutor;
import app.params.TextManager;

/**
 * Instances are single use: finish sets finished, and start does nothing after that; status stays
 * 0 while usable and any other value stops the walk.
 */
public class WelsaTraDownloader {
   private final int mapId;
   /**
    * Area objects parsed from the guide XML, or null when the parameters were invalid.
    */
   private ArrayList areas;
   /**
    * The code sets 1 on cancel, 2 for bad parameters, 3 when the database can't be opened, 4 for
    * an empty tile URL and 6 when a request fails for good or a retried level makes no progress.
    */
   private int status;
   /**
    * Token/value pairs for the tile URL: even slots hold $x, $y and $z, odd slots get the current
    * tile's values before each request.
    */
   private String[] urlArgs;
   /**
    * Same layout for the package URL and file name, filled from the current range's zoom, left,
    * top, width and height.
    */
   private String[] probeArgs;
   /**
    * Keys in the current range already stored with data; nullTiles holds keys stored as empty.
    * Both are cleared for each new range.
    */
   private HashSet loadedTiles;
   private HashSet nullTiles;

   /**
    * 307200 bytes, that is 300 × 1024; downloadTiles writes buffered tiles only once this many are
    * pending.
    */
   private static final int BULK_COMMIT_BYTES = cacheBudget();
   private static final String SQL_DELETE_TILES;
   private static final String SQL_DELETE_TILES_INFO;

   /**
    * Shared by every instance and by the static cleanup; network callbacks post their work here
    * before touching download fields.
    */
   private static final SerialExecutor EXECUTOR = new SerialExecutor("mapGuideDownloadExecutor");
   /**
    * Map ids waiting for purgeUnused, stored with key equal to value so the array works as a set;
    * guarded by its own monitor.
    */
   private static final SparseIntArray PENDING_CLEANUP = new SparseIntArray();

   /**
    * purgeUnused starts and keeps going only while this is true; read and written under the class
    * lock through setEnabled and isEnabled.
    */
   private static boolean enabled;
   /**
    * True while a purge pass owns the queue, so maybeStartCleanup does not post a second pass.
    */
   private static boolean cleanupRunning;
   private Handler handler;
   private MapDownloadListener listener;
   private String urlTemplate;
   /**
    * The one request used for package downloads; created only when a probe URL is given.
    */
   private HttpRequest request;
   /**
    * totalCount sums tileCount over all areas; doneCount grows as tiles are passed or packages
    * merged, and their ratio is the reported progress.
    */
   private int totalCount;
   private int doneCount;
   private String probeUrlTemplate;
   private Runnable progressNotifier;

   /**
    * Idle tile requests; taskCount is the pool size, and the pool counts as idle only when all
    * requests are back in this deque.
    */
   private ArrayDeque freeTasks;
   private int taskCount;
   private boolean finished;
   /**
    * Set by needsDownload for the current tile and copied into its TileData.
    */
   private boolean nullTile;
   /**
    * Tile count of the range in the package path; nonzero makes cancelRequest cancel the package
    * request, and the value is added to doneCount when the package is merged.
    */
   private int levelTileTotal;
   private JGDatabase database;
   /**
    * Earliest time for the next progress callback, pushed 200 ms ahead each time one is sent.
    */
   private long lastNotify;
   /**
    * Finished tiles not yet written; pendingBytes sums their data sizes and decides when
    * flushPending writes.
    */
   private ArrayList pendingTiles;
   private int pendingBytes;
   /**
    * Stored-tile counts of the current level on the last attempt and now, compared when a level is
    * retried.
    */
   private int previousTiles;
   private int existingTiles;
   private TileRange currentRange;
   /**
    * Cursor inside currentRange; currentKey is the packed key of (currentX, currentY, zoom).
    */
   private int currentX;
   private int currentY;
   private long currentKey;
   /**
    * areaIndex starts at -1 and levelIndex is -1 before the current area's first level, so each is
    * incremented before use.
    */
   private int areaIndex;
   private int levelIndex;
   private ServerConnection downloader;
   private String tempName;

   /**
    * Asks for the whole current range as one file: the probe tokens get zoom, minX, minY, getWidth
    * and getHeight, the same values name the target file in the database directory, and
    * ProbeListener then merges it or falls back to single tiles.
    */
   private void downloadPackage() {
      this.probeArgs[1] = String.valueOf(this.currentRange.zoom);
      this.probeArgs[3] = String.valueOf(this.currentRange.minX);
      this.probeArgs[5] = String.valueOf(this.currentRange.minY);
      this.probeArgs[7] = String.valueOf(this.currentRange.getWidth());
      this.probeArgs[9] = String.valueOf(this.currentRange.getHeight());

      try {
         this.request.setUrl(new URL(TextManager.replaceArrayTokens(this.probeUrlTemplate, this.probeArgs)));
         this.request.setFile(new File(this.database.getDirectory(), TextManager.replaceArrayTokens("$l_$t_$w_$h.pkg", this.probeArgs)));
         ((TileListener)this.request.getListener()).retries = 5;
         this.downloader.executeRequest(this.request);
      } catch (MalformedURLException e) {
         // A package URL that can't be built falls back to fetching this range tile by tile.
         this.recordNullTiles();
      }

   }

   static {
      // Both statements pick the same first 200 unreferenced keys; purgeUnused runs the tiles
      // delete first because once those tilesInfo rows are gone the subquery would no longer find
      // their keys.
      SQL_DELETE_TILES = String.format("DELETE FROM tiles WHERE tileKey IN (%s)", "SELECT tileKey FROM tilesInfo WHERE retainCount < 1 ORDER BY tileKey LIMIT 200");
      SQL_DELETE_TILES_INFO = String.format("DELETE FROM tilesInfo WHERE tileKey IN (%s)", "SELECT tileKey FROM tilesInfo WHERE retainCount < 1 ORDER BY tileKey LIMIT 200");

   }

   /**
    * Invalid input leaves status 2 and mapId -1, and start then finishes at once with that status.
    */
   public WelsaTraDownloader(ParamMap params) {
      this.urlArgs = new String[]{"$x", "", "$y", "", "$z", ""};
      this.probeArgs = new String[]{"$z", "", "$l", "", "$t", "", "$w", "", "$h", ""};
      this.database = null;
      this.progressNotifier = new Runnable(){
          @Override
          public void run() {
              WelsaTraDownloader.this.reportProgress();
          }
      };

      if (params == null) {
         this.status = 2;
         this.mapId = -1;
      } else {
         // parseAreas returns null for empty text, bad XML or XML without area elements, all
         // treated like a missing map.
         this.areas = parseAreas(params.getStringOr("area", ""));
         if (!params.containsKey("map") || this.areas == null) {
            this.areas = null;
            this.status = 2;
            this.mapId = -1;
            return;
         }

         // The default argument is evaluated before the call, so mapId is set from "map" even when
         // idGuia exists; the name uses idGuia if given, else the map id, so map 7 without idGuia
         // gives gd_7.tmp.
         this.tempName = "gd_" + params.getStringOr("idGuia", String.valueOf(this.mapId = params.getIntOr("map", 0))) + ".tmp";
         this.pendingBytes = 0;
         this.status = 0;
         this.listener = null;
         this.finished = false;
         this.loadedTiles = new HashSet<Long>();
         this.nullTiles = new HashSet<Long>();
         // Progress callbacks reach the listener on the main thread through this handler.
         this.handler = new Handler(Looper.getMainLooper());
      }

   }

   /**
    * A tile is fetched when no row with data exists for it or its row is marked empty; the flag
    * lets flushPending update that empty row instead of inserting one.
    */
   private boolean needsDownload() {
      this.nullTile = this.nullTiles.contains(this.currentKey);
      return !this.loadedTiles.contains(this.currentKey) || this.nullTile;
   }

   /**
    * Writes buffered tiles only when at least minBytes are pending, so 0 forces a write and
    * BULK_COMMIT_BYTES batches them; it returns true on every path, which callers use as their
    * go-on condition.
    */
   private boolean flushPending(int minBytes) {
      if (this.pendingBytes < minBytes) {
         return true;
      } else {
         this.pendingBytes = 0;
         Object[] tileArgs = new Object[2];
         Object[] infoArgs = new Object[6];

         // The whole transaction runs under the database lock, as the other writes in this class
         // do.
         synchronized(this.database.getLock()) {
            if (this.database.open() && this.database.beginTransaction()) {
               Iterator iterator = this.pendingTiles.iterator();

               while(iterator.hasNext()) {
                  WelsaTraDownloader.TileData tile = (WelsaTraDownloader.TileData)iterator.next();
                  // Tiles that came back without data get no image row, only their tilesInfo row.
                  if (tile.data != null) {
                     tileArgs[0] = tile.key;
                     tileArgs[1] = tile.data;
                     this.database.execSqlArgs("INSERT OR REPLACE INTO tiles(tileKey, image) VALUES (?,?)", tileArgs);
                  }

                  // A tile first recorded as empty keeps its tilesInfo row and gets only the new
                  // size; an empty tile that now returns 5000 bytes gets an image row and size
                  // 5000, its other columns unchanged.
                  if (tile.nullData) {
                     tileArgs[0] = tile.getDataSize();
                     tileArgs[1] = tile.key;
                     this.database.execSqlArgs("UPDATE tilesInfo SET size = ? WHERE tileKey = ?", tileArgs);
                  } else {
                     // New rows start with retainCount 0 and isNullData 1 when no data came back;
                     // with the primary key (tileZoom, tileY, tileX), REPLACE swaps any row at the
                     // same coordinates.
                     infoArgs[0] = tile.key;
                     infoArgs[1] = tile.zoom;
                     infoArgs[2] = tile.tileX;
                     infoArgs[3] = tile.tileY;
                     infoArgs[4] = tile.getDataSize();
                     infoArgs[5] = tile.data != null ? 0 : 1;
                     this.database.execSqlArgs("INSERT OR REPLACE INTO tilesInfo(tileKey, tileZoom, tileX, tileY, size, retainCount , isNullData) VALUES (?, ?, ?, ?, ?, 0, ?)", infoArgs);
                  }
               }

               this.database.commitTransaction();
            }

            this.database.close();
         }

         // The buffer is emptied even when open or beginTransaction failed, so those tiles are not
         // written later from memory.
         this.pendingTiles.clear();
         return true;
      }
   }

   public static ArrayList parseAreas(String text) {
      if (text.length() == 0) {
         return null;
      } else {
         try {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing is off, so element names are matched as plain text such as
            // "area".
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            parser.setInput(new StringReader(text));
            return parseAreaList(parser);
         } catch (IOException | XmlPullParserException e) {
            Log.e("JGWelsaTraDownload", "error parsing areas " + e.getMessage());
            return null;
         }
      }
   }

   private void cancelRequest() {
      // levelTileTotal is nonzero only between choosing a level's package path and merging the
      // package.
      if (this.levelTileTotal != 0) {
         this.request.cancel();
      }

   }

   /**
    * Every step of the walk polls this; the first call that sees a nonzero status runs finish, and
    * later calls only return true.
    */
   private synchronized boolean isStopped() {
      boolean stopped = this.status != 0;
      if (stopped && !this.finished) {
         this.finish();
      }

      return stopped;
   }

   private boolean createTables(JGDatabase db, boolean keepOpen) {
      if (!db.open()) {
         return false;
      } else {
         db.execSql("CREATE TABLE IF NOT EXISTS tiles(tileKey integer primary key, image blob)");
         // tilesInfo is keyed by coordinates, not tileKey, so one row exists per zoom, y and x.
         db.execSql("CREATE TABLE IF NOT EXISTS tilesInfo(tileKey integer, tileZoom integer, tileY integer, tileX integer, size integer, retainCount integer, isNullData BOOL, PRIMARY KEY (tileZoom,tileY,tileX))");
         if (!keepOpen) {
            db.close();
         }

         return true;
      }
   }

   /**
    * nextTag moves to the root start tag, and the loop reads its children until an END_TAG (3),
    * creating an Area for each START_TAG (2) named area. skipElement runs for every child,
    * matching or not, so nested elements never reach the loop and the END_TAG seen is the root's.
    */
   private static ArrayList parseAreaList(XmlPullParser parser) throws IOException, XmlPullParserException {
      AttributeReader reader = new AttributeReader(parser);
      ArrayList list = new ArrayList();

      parser.nextTag();
      while(parser.next() != 3) {
         if (parser.getEventType() == 2) {
            if (parser.getName().equals("area")) {
               list.add(new WelsaTraDownloader.Area(reader));
            }

            reader.skipElement();
         }
      }

      // An empty list comes back as null, just like a parse error.
      return list.size() <= 0 ? null : list;
   }

   /**
    * Gets the per-map tile database (category 8), makes sure both tables exist and leaves it
    * closed; later steps open and close it around each query.
    */
   private boolean openDatabase() {
      this.database = DatabaseManager.getInstance().openDatabase(8, this.mapId, null);
      synchronized(this.database.getLock()) {
         JGDatabase db = this.database;
         return db != null && this.createTables(db, false);
      }
   }

   private static void purgeUnused() {
      synchronized(WelsaTraDownloader.class) {
         // An empty queue or disabled cleanup clears cleanupRunning, which lets maybeStartCleanup
         // post a pass again.
         if (!isEnabled() || PENDING_CLEANUP.size() == 0) {
            cleanupRunning = false;
            return;
         }

         cleanupRunning = true;
      }

      int mapKey;
      synchronized(PENDING_CLEANUP) {
         // One queued map per pass; the recursive call at the end handles the rest.
         mapKey = PENDING_CLEANUP.keyAt(0);
      }

      JGDatabase db = DatabaseManager.getInstance().openDatabase(8, mapKey, null);
      if (db.open()) {

         do {
            int unusedCount;
            synchronized(PENDING_CLEANUP) {
               synchronized(db.getLock()) {
                  // Rows with retainCount below 1 are held by no guide and may be deleted.
                  Cursor2 cursor = db.rawQuery("SELECT COUNT(tileKey) FROM tilesInfo WHERE retainCount < 1");
                  unusedCount = cursor.moveToNext() ? cursor.getInt(0) : 0;
                  cursor.close();
               }

               if (unusedCount == 0) {
                  // The map leaves the queue only once a count finds nothing left to delete.
                  PENDING_CLEANUP.delete(mapKey);
                  break;
               }
            }

            // deletes run in batches of 200 rows, pausing between them
            int batches = unusedCount / 200 + (unusedCount % 200 != 0 ? 1 : 0);
            // batches is the count divided by 200, rounded up: 450 unreferenced tiles give 2 + 1 =
            // 3 passes, after which the outer loop counts again until none remain.
            if (isEnabled()) {
               int batch = 0;

               while(batch < batches) {
                  synchronized(db.getLock()) {
                     db.execSql(SQL_DELETE_TILES);
                     db.execSql(SQL_DELETE_TILES_INFO);
                  }
					try {
						// The pause lets other work take the database lock between batches.
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						Log.d("JGWelsaTraDownload", "Thread interrupted");
					}
                  ++batch;
                  // Disabling mid-purge leaves the map queued, so the next enabled pass resumes
                  // it.
                  if (!isEnabled()) {
                     db.close();
                     DatabaseManager.getInstance().releaseDatabase(8, mapKey);
                     cleanupRunning = false;
                     return;
                  }
               }
            }

         } while(isEnabled());

         db.close();
      }

      DatabaseManager.getInstance().releaseDatabase(8, mapKey);
      // Moves on to the next queued map; when none is left or cleanup was disabled, the check at
      // the top clears cleanupRunning and returns.
      purgeUnused();
   }

   /**
    * Undoes retainGuide for one guide: reads its map and area XML from the main database's guias
    * table, only when retainedTiles is 1 and map >= 0, decrements retainCount over each level
    * rectangle, clears retainedTiles, then queues the map so tiles dropping below 1 get purged.
    */
   public static void releaseGuide(int guideId) {
      JGDatabase mainDb = DatabaseManager.getInstance().getDatabase(0);
      int map = 0;
      ArrayList areas;
      if (mainDb.open()) {
         Cursor2 cursor = mainDb.rawQuery("SELECT map, area FROM guias WHERE retainedTiles = 1 AND map >= 0 AND id_guia = " + guideId);
         if (cursor.moveToNext()) {
            areas = parseAreas(cursor.getString(1));
            map = cursor.getInt(0);
         } else {
            areas = null;
         }

         cursor.close();
         mainDb.close();
      } else {
         areas = null;
      }

      if (areas != null && map >= 0) {
         JGDatabase tilesDb = DatabaseManager.getInstance().openDatabase(8, map, null);


         synchronized(tilesDb.getLock()) {
            if (tilesDb.open()) {
               // Attaching the main database as db1 lets the guide flag change commit in the same
               // transaction as the counter updates.
               tilesDb.attachOther(mainDb, "db1");
               if (tilesDb.beginTransaction()) {
                  Object[] rangeArgs = new Object[5];

                  for (Object area : areas) {
                     Iterator rangeIterator = ((Area)area).ranges.iterator();

                     while (rangeIterator.hasNext()) {
                        TileRange range = (TileRange)rangeIterator.next();
                        rangeArgs[0] = range.zoom;
                        rangeArgs[1] = range.minX;
                        rangeArgs[2] = range.maxX;
                        rangeArgs[3] = range.minY;
                        rangeArgs[4] = range.maxY;
                        // UPDATE changes only tiles that already have rows; tiles never stored are
                        // left alone.
                        tilesDb.execSqlArgs("UPDATE tilesInfo SET retainCount = retainCount - 1  WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", rangeArgs);
                     }
                  }

                  tilesDb.execSql("UPDATE db1.guias SET retainedTiles = 0 WHERE id_guia = " + guideId);
                  tilesDb.commitTransaction();
               }

               tilesDb.detachDatabase("db1");
               tilesDb.close();
            }
         }

         DatabaseManager.getInstance().releaseDatabase(8, map);
         scheduleCleanup(map);
      }

   }

   /**
    * Adds one reference to each stored tile inside every level rectangle of the areas and sets
    * retainedExtra on the download record in one transaction, so purgeUnused keeps those tiles.
    * Tiles stored later start at retainCount 0 and are not covered.
    */
   public static void retainGuide(ArrayList areas, int map, GuideDownload download) {
      if (areas != null) {
         JGDatabase tilesDb = DatabaseManager.getInstance().openDatabase(8, map, null);


         synchronized(tilesDb.getLock()) {
            if (tilesDb.open()) {
               tilesDb.attachOther(DatabaseManager.getInstance().getDatabase(0), "db1");
               if (tilesDb.beginTransaction()) {
                  Object[] rangeArgs = new Object[5];

                  for (Object area : areas) {
                     Iterator rangeIterator = ((Area)area).ranges.iterator();

                     while (rangeIterator.hasNext()) {
                        TileRange range = (TileRange)rangeIterator.next();
                        rangeArgs[0] = range.zoom;
                        rangeArgs[1] = range.minX;
                        rangeArgs[2] = range.maxX;
                        rangeArgs[3] = range.minY;
                        rangeArgs[4] = range.maxY;
                        tilesDb.execSqlArgs("UPDATE tilesInfo SET retainCount = retainCount + 1 WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", rangeArgs);
                     }
                  }

                  tilesDb.execSql("UPDATE db1.download SET retainedExtra = 1 WHERE id = " + download.getDownloadId());
                  download.setRetainedExtra(true);
                  tilesDb.commitTransaction();
               }

               tilesDb.detachDatabase("db1");
               tilesDb.close();
            }
         }

         DatabaseManager.getInstance().releaseDatabase(8, map);
      }

   }

   /**
    * Moves areaIndex to the next area with tiles, skipping areas whose tileCount is 0; past the
    * last area the download finishes with status 0.
    */
   private void nextArea() {
      if (!this.isStopped()) {

         do {
            if (++this.areaIndex == this.areas.size()) {
               this.finish();
               return;
            }
         } while(((WelsaTraDownloader.Area)this.areas.get(this.areaIndex)).tileCount == 0);

         // -1 makes processNextRange start at the area's first level.
         this.levelIndex = -1;
         this.processNextRange(false);
      }
   }

   /**
    * Walks the range row by row: for x 4..5 and y 7..8 the cursor goes (4,7), (5,7), (4,8), (5,8),
    * and the next call returns false, leaving the cursor on the last tile.
    */
   private boolean nextTile() {
      if (this.currentX == this.currentRange.maxX) {
         if (this.currentY == this.currentRange.maxY) {
            return false;
         }

         this.currentX = this.currentRange.minX;
         ++this.currentY;
      } else {
         ++this.currentX;
      }

      this.currentKey = TileKey.pack(this.currentX, this.currentY, this.currentRange.zoom);
      return true;
   }

   /**
    * Flushes buffered tiles, then goes to the next level of the current area (or, with retry,
    * looks at the same level again), checks the database for what is stored, and starts a package
    * download or a per-tile walk.
    */
   private void processNextRange(boolean retry) {
      if (!this.isStopped() && this.flushPending(0)) {
         boolean perTile = true;
         boolean sameLevel = false;
         // A retry goes on only while the stored count keeps growing; when existingTiles,
         // refreshed by isLevelComplete, equals the count from the last attempt, the download ends
         // with status 6.
         if (retry && !this.isLevelComplete()) {
            if (this.existingTiles == this.previousTiles) {
               this.finishWithState(6);
               return;
            }

            this.previousTiles = this.existingTiles;
            sameLevel = true;
         }

         WelsaTraDownloader.Area area = (WelsaTraDownloader.Area)this.areas.get(this.areaIndex);
         if (!sameLevel) {
            this.existingTiles = 0;
            this.previousTiles = 0;
            ++this.levelIndex;
         }

         // The sets describe one range only and are refilled below for the new level.
         this.loadedTiles.clear();
         this.nullTiles.clear();
         if (this.levelIndex >= area.ranges.size()) {
            // Past the last level, moving to the next area is posted to the executor rather than
            // called, so this call returns first.
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    WelsaTraDownloader.this.nextArea();
                }
            });
         } else {
            boolean complete = false;
            this.currentRange = (TileRange)area.ranges.get(this.levelIndex);
            if (this.database.open()) {
               if (this.probeUrlTemplate != null) {
                  // Counts rows already stored in the rectangle so a full level is skipped without
                  // any request.
                  Cursor2 countCursor = this.database.rawQueryArgs("SELECT count(tileKey) FROM tilesInfo WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", new String[]{String.valueOf(this.currentRange.zoom), String.valueOf(this.currentRange.minX), String.valueOf(this.currentRange.maxX), String.valueOf(this.currentRange.minY), String.valueOf(this.currentRange.maxY)});
                  this.existingTiles = countCursor.moveToNext() ? countCursor.getInt(0) : 0;

                  this.levelTileTotal = this.currentRange.getArea();
                  // with a package URL, single tiles are fetched only when the stored count exceeds the range by over 10%
                  perTile = (float)this.existingTiles / (float)this.levelTileTotal > 1.1F;
                  // For a range whose getArea is 12, 12 stored rows mark it complete; 7 rows give
                  // 7 / 12, not above 1.1, so the range is asked for as a package.
                  complete = this.existingTiles == this.levelTileTotal;
                  countCursor.close();
               }

               // Without a probe URL perTile stays true and this query alone decides completeness
               // and fills the sets.
               if (!complete && perTile) {
                  Cursor2 tileCursor = this.database.rawQueryArgs("SELECT tileKey, [isNullData] FROM tilesInfo WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", new String[]{String.valueOf(this.currentRange.zoom), String.valueOf(this.currentRange.minX), String.valueOf(this.currentRange.maxX), String.valueOf(this.currentRange.minY), String.valueOf(this.currentRange.maxY)});
                  complete = tileCursor.getCount() == this.currentRange.getArea();
                  if (!complete) {
                     while(tileCursor.moveToNext()) {
                        if (tileCursor.getBoolean(1)) {
                           this.nullTiles.add(tileCursor.getLong(0));
                        } else {
                           this.loadedTiles.add(tileCursor.getLong(0));
                        }
                     }
                  }

                  tileCursor.close();
               }

               this.database.close();
            }

            if (complete) {
               // A complete level recurses straight to the next one.
               this.processNextRange(false);
            } else if (perTile) {
               this.prepareTiles();
            } else {
               this.downloadPackage();
            }

         }
      }
   }

   /**
    * Stopped downloads cancel any package request and queue the map for purging, since the tiles
    * they stored have retainCount 0; a successful one writes the last buffered tiles. The database
    * reference is then released and the listener gets onCompleted for status 0, otherwise
    * onStatusChanged with the status.
    */
   private synchronized void finish() {
      this.finished = true;
      if (this.status != 0) {
         this.cancelRequest();
         scheduleCleanup(this.mapId);
      } else if (!this.flushPending(0)) {
         return;
      }

      if (this.database != null) {
         DatabaseManager.getInstance().releaseDatabase(8, this.mapId);
         this.database = null;
      }

      MapDownloadListener currentListener = this.listener;
      if (currentListener != null) {
         int currentStatus = this.status;
         if (currentStatus == 0) {
            currentListener.onCompleted(this);
         } else {
            currentListener.onStatusChanged(this, currentStatus);
         }
      }

   }

   /**
    * Sets the status first so finish takes the stopped path and reports that status.
    */
   private synchronized void finishWithState(int newStatus) {
      this.status = newStatus;
      this.finish();
   }

   /**
    * Runs on the main thread through progressNotifier; 250 of 1000 tiles reports 0.25.
    */
   private void reportProgress() {
      MapDownloadListener currentListener = this.listener;
      if (currentListener != null) {
         currentListener.onProgressChanged(this, (float)this.doneCount / (float)this.totalCount);
      }

   }

   /**
    * Adds the package's share of the level: 200 done, a level of 400 tiles at fraction 0.5 and a
    * total of 1000 give (200 + 200) / 1000 = 0.4, at most once per 200 ms.
    */
   private void updateFractionalProgress(float fraction) {
      if (this.listener != null && this.lastNotify <= System.currentTimeMillis()) {
         this.lastNotify = System.currentTimeMillis() + 200L;
         this.listener.onProgressChanged(this, ((float)this.doneCount + (float)this.levelTileTotal * fraction) / (float)this.totalCount);
      }

   }

   static {
      enabled = false;
      cleanupRunning = false;

   }

   /**
    * Enabling starts a purge if maps are queued; disabling makes a running purge stop after its
    * current batch.
    */
   public static synchronized void setEnabled(boolean value) {
      if (value != enabled) {
         enabled = value;
         maybeStartCleanup();
      }

   }

   /**
    * Callers hold the class lock; posts one purge pass when enabled, none is running and maps are
    * queued.
    */
   private static void maybeStartCleanup() {
      if (!cleanupRunning && enabled && PENDING_CLEANUP.size() > 0) {
         EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                WelsaTraDownloader.purgeUnused();
            }
         });
      }

   }

   /**
    * Used when a package can't be used: loads which tiles of the range are stored or empty, then
    * walks the range tile by tile.
    */
   private void recordNullTiles() {
      if (this.database.open()) {
         Cursor2 cursor = this.database.rawQueryArgs("SELECT tileKey, [isNullData] FROM tilesInfo WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", new String[]{String.valueOf(this.currentRange.zoom), String.valueOf(this.currentRange.minX), String.valueOf(this.currentRange.maxX), String.valueOf(this.currentRange.minY), String.valueOf(this.currentRange.maxY)});

         while(cursor.moveToNext()) {
            if (cursor.getBoolean(1)) {
               this.nullTiles.add(cursor.getLong(0));
            } else {
               this.loadedTiles.add(cursor.getLong(0));
            }
         }

         cursor.close();
         this.database.close();
      }

      this.prepareTiles();
   }

   /**
    * Refreshes existingTiles for the current range and compares it with the range size; with
    * levelIndex -1 it reports complete, and if the database can't be opened it reports incomplete.
    */
   private boolean isLevelComplete() {
      if (this.levelIndex >= 0 && this.database.open()) {
         Cursor2 cursor = this.database.rawQueryArgs("SELECT count(tileKey) FROM tilesInfo WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", new String[]{String.valueOf(this.currentRange.zoom), String.valueOf(this.currentRange.minX), String.valueOf(this.currentRange.maxX), String.valueOf(this.currentRange.minY), String.valueOf(this.currentRange.maxY)});
         this.existingTiles = cursor.moveToNext() ? cursor.getInt(0) : 0;

         cursor.close();
         this.database.close();
         return this.currentRange.getArea() == this.existingTiles;
      } else {
         return this.levelIndex < 0;
      }
   }

   /**
    * Handles a finished package: the file set in downloadPackage is opened as a category-8
    * database by its name and merged, and the whole level counts as done.
    */
   private void onTileDownloaded(HttpRequest task, ServerResponse response) {
      if (this.isStopped()) {
         if (response != null) {
            response.release();
         }

      } else {
         DatabaseManager manager = DatabaseManager.getInstance();
         this.mergeTempDatabase(manager.getDatabase(8, manager.getDatabaseKey(8, task.getFile().getName())));
         if (response != null) {
            response.release();
         }

         // The package covers the level, so its tiles are counted at once; zeroing levelTileTotal
         // also keeps cancelRequest from cancelling a request that is no longer running.
         this.doneCount += this.levelTileTotal;
         this.levelTileTotal = 0;
         if (this.listener != null && this.lastNotify <= System.currentTimeMillis()) {
            this.lastNotify = System.currentTimeMillis() + 200L;
            this.handler.post(this.progressNotifier);
         }

         this.processNextRange(false);
      }
   }

   /**
    * Runs on the executor for each finished tile request; a null response buffers an empty tile.
    * The request goes back to the pool before the next dispatch so downloadTiles can reuse it at
    * once.
    */
   private void storeTile(HttpRequest task, ServerResponse response, TileListener tileListener) {
      TileData tile = tileListener.tileData;
      tile.data = response != null ? response.getData() : null;
      this.pendingTiles.add(tile);
      this.pendingBytes += tile.getDataSize();
      if (response != null) {
         response.release();
      }

      this.freeTasks.push(task);
      if (this.recordTileDone()) {
         this.downloadTiles();
      } else {
         this.onTasksIdle();
      }

   }

   /**
    * Counts the tile under the cursor as done and moves the cursor; false means the range is used
    * up and the cursor stays on the last tile.
    */
   private boolean recordTileDone() {
      ++this.doneCount;
      if (this.listener != null && this.lastNotify <= System.currentTimeMillis()) {
         this.lastNotify = System.currentTimeMillis() + 200L;
         this.handler.post(this.progressNotifier);
      }

      return this.nextTile();
   }

   /**
    * Copies rows from the package database into the map's database, keeping any row already there
    * with the same tileKey, so stored tiles are not overwritten by the package.
    */
   private void mergeTempDatabase(JGDatabase tempDb) {
      JGDatabase db = this.database;


      synchronized(db.getLock()) {
         if (db.open() && db.attachOther(tempDb, "db1")) {
            if (db.beginTransaction()) {
               db.execSql("INSERT INTO tiles(tileKey, image) SELECT tileKey,image FROM db1.tiles WHERE NOT EXISTS (SELECT 1 FROM tiles WHERE TileKey = db1.tiles.tileKey)");
               db.execSql("INSERT INTO tilesInfo(tileKey, tileZoom, tileY, tileX, size, retainCount, [isNullData]) SELECT tileKey, tileZoom, tileY, tileX, size, retainCount, [isNullData] FROM db1.tilesInfo WHERE NOT EXISTS ( SELECT 1 FROM tilesInfo WHERE tileKey = db1.tilesInfo.tileKey)");
               db.commitTransaction();
            }

            db.detachDatabase("db1");
         }

         db.close();
      }
   }

   /**
    * Queues a map once, as the -1 default spots a missing entry, then starts a pass if allowed;
    * the two locks are taken one after the other, not nested.
    */
   public static void scheduleCleanup(int map) {
      synchronized(PENDING_CLEANUP) {
         if (PENDING_CLEANUP.get(map, -1) == -1) {
            PENDING_CLEANUP.put(map, map);
         }
      }

      synchronized(WelsaTraDownloader.class) {
         maybeStartCleanup();
      }
   }

   private static int cacheBudget() {
      return 307200;
   }

   private static synchronized boolean isEnabled() {
      return enabled;
   }

   private void onTasksIdle() {
      // Only the last request to come back moves on, so a level is not left while tiles are still
      // in flight.
      if (this.freeTasks.size() == this.taskCount) {
         EXECUTOR.execute(new Runnable() {
             @Override
             public void run() {
                 WelsaTraDownloader.this.processNextRange(false);
             }
         });
      }

   }

   /**
    * Puts the cursor on the range's first tile and sets the zoom token once for the whole range.
    */
   private void prepareTiles() {
      this.currentX = this.currentRange.minX;
      this.currentY = this.currentRange.minY;
      this.urlArgs[5] = String.valueOf(this.currentRange.zoom);
      this.currentKey = TileKey.pack(this.currentX, this.currentY, this.currentRange.zoom);
      this.downloadTiles();
   }

   /**
    * Sends requests for tiles under the cursor until the pool is empty or the range ends.
    * Returning with the pool empty leaves the cursor on the tile just sent, and the next storeTile
    * moves past it before calling here again; with requests left, the loop condition moves past it
    * instead.
    */
   private void downloadTiles() {
      // Buffered tiles are written only once about 300 KB has piled up, which keeps transactions
      // few.
      if (!this.isStopped() && this.flushPending(BULK_COMMIT_BYTES)) {
         boolean noFreeTask = this.freeTasks.size() == 0;

         do {
            if (noFreeTask) {
               return;
            }

            // skip tiles already stored with data
            while(!this.needsDownload()) {
               // Skipped tiles still count as done; if the range ends while skipping, onTasksIdle
               // moves on once nothing is in flight.
               if (!this.recordTileDone()) {
                  this.onTasksIdle();
                  return;
               }
            }

            try {
               this.urlArgs[1] = String.valueOf(this.currentX);
               this.urlArgs[3] = String.valueOf(this.currentY);
               HttpRequest task = (HttpRequest)this.freeTasks.pop();
               noFreeTask = this.freeTasks.size() == 0;
               TileListener tileListener = (TileListener)task.getListener();
               task.setUrl(new URL(TextManager.replaceArrayTokens(this.urlTemplate, this.urlArgs)));
               // Three attempts per tile, counted down in TileListener.onError.
               tileListener.retries = 3;
               // The flag tells flushPending to update the existing empty row instead of inserting
               // a new one.
               tileListener.tileData = new WelsaTraDownloader.TileData(this.currentKey, this.currentX, this.currentY, this.currentRange.zoom, this.nullTile);
               this.downloader.executeRequest(task);
               if (noFreeTask) {
                  return;
               }
            } catch (MalformedURLException e) {
               Log.e("JGWelsaTraDownload", "error in url map " + e.getMessage());
               noFreeTask = false;
            }
         } while(this.recordTileDone());

         this.onTasksIdle();
      }

   }

   /**
    * Does nothing once finish has run. parallelTasks requests form the tile pool and a probe URL
    * adds the package request; the database is opened on the executor, and if that fails the
    * download ends with status 3.
    */
   public synchronized void start(String tileUrl, String probeUrl, ServerConnection connection, int priority, int parallelTasks) {
      if (!this.finished) {
         if (tileUrl == null || tileUrl.length() == 0) {
            this.status = 4;
         }

         if (this.status != 0) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    WelsaTraDownloader.this.finish();
                }
            });
         } else {
            this.totalCount = 0;
            this.doneCount = 0;

            for (Object area : this.areas) {
               this.totalCount += ((Area)area).tileCount;
            }

            // Areas spanning no tiles complete at once with status 0.
            if (this.totalCount == 0) {
               this.finish();
            } else {
               this.areaIndex = -1;
               this.probeUrlTemplate = probeUrl;
               this.urlTemplate = tileUrl;
               // -1 selects priority 3 for every request this download makes.
               if (priority == -1) {
                  priority = 3;
               }

               this.downloader = connection;
               // The first progress callback is held back for 200 ms.
               this.lastNotify = System.currentTimeMillis() + 200L;
               this.previousTiles = 0;
               this.existingTiles = 0;
               this.taskCount = Math.max(parallelTasks, 1);
               this.freeTasks = new ArrayDeque(parallelTasks);
               this.pendingTiles = new ArrayList();


               for(int i = 0; i < parallelTasks; ++i) {
                  HttpRequest task = new HttpRequest(1, priority, null);
                  task.setFile(null);
                  task.setBinary(true);
                  task.setListener(new TileListener());
                  this.freeTasks.push(task);
               }

               if (this.probeUrlTemplate != null) {
                  this.request = new HttpRequest(1, priority, null);
                  this.request.setBinary(true);
                  this.request.setListener(new ProbeListener());
               }
               EXECUTOR.execute(new Runnable() {
                  @Override
                  public void run() {
                     if (!WelsaTraDownloader.this.openDatabase()) {
                        WelsaTraDownloader.this.status = 3;
                        WelsaTraDownloader.this.finish();
                        return;
                     }

                     WelsaTraDownloader.this.nextArea();
                  }
               });
            }
         }
      }
   }

   public ArrayList getAreas() {
      return this.areas;
   }

   public int getStatus() {
      return this.status;
   }

   public int getMapId() {
      return this.mapId;
   }

   public void setListener(MapDownloadListener listener) {
      this.listener = listener;
   }

   /**
    * Before finish has run, sets status 1, which the next isStopped check turns into finish and
    * onStatusChanged; after a successful finish, only queues the map so its unretained tiles are
    * purged.
    */
   public synchronized void cancel() {
      if (this.status == 0) {
         if (this.finished) {
            scheduleCleanup(this.mapId);
         } else {
            this.status = 1;
         }
      }

   }

   public void deleteTempFile() {
      DatabaseManager manager = DatabaseManager.getInstance();
      // The temp database is looked up by name in category 8 and deleted only if it exists.
      JGDatabase tempDb = manager.getDatabase(8, manager.getDatabaseKey(8, this.tempName));
      if (tempDb.exists()) {
         tempDb.deleteDatabase();
      }

   }

   /**
    * Holds the retry budget and the tile for one pooled request; onSuccess hands the work to
    * EXECUTOR.
    */
   private class TileListener extends TaskListenerAdapter {
      private int retries;
      private WelsaTraDownloader.TileData tileData;

      @Override
      public void onSuccess(final HttpRequest request, final ServerResponse response) {
         WelsaTraDownloader.EXECUTOR.execute(new Runnable() {
             @Override
             public void run() {
                 storeTile(request, response, TileListener.this);
             }
         });
      }

      @Override
      public void onError(final HttpRequest request, final int kind, int code, ParamMap params) {
         // An error of kind 3 with a 4xx code is treated as a success without data, so the tile is
         // stored as empty. Other errors resend in place: with retries 3 it goes 3 to 2, 2 to 1,
         // and the third failure ends the download with status 6.
         if (kind == 3 && code >= 400 && code < 500) {
            this.onSuccess(request, null);
         } else if (this.retries > 1) {
            --this.retries;
            WelsaTraDownloader.this.downloader.executeRequest(request);
         } else {
            WelsaTraDownloader.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    finishWithState(6);
                }
            });
         }
      }
   }

   /**
    * One finished tile waiting in pendingTiles; data stays null for tiles that came back without
    * data.
    */
   private static class TileData {
      private long key;
      private int tileX;
      private int tileY;
      private int zoom;
      /**
       * True when the tile was already stored as empty before this request.
       */
      private boolean nullData;
      private byte[] data;

      TileData(long key, int tileX, int tileY, int zoom, boolean nullData) {
         this.key = key;
         this.tileX = tileX;
         this.tileY = tileY;
         this.zoom = zoom;
         this.nullData = nullData;
      }

      public int getDataSize() {
         return this.data != null ? this.data.length : 0;
      }
   }

   /**
    * Reads bounds and a zoom span from one area element: zmin defaults to 0, zmax to 28, and each
    * bound to 0.
    */
   private static class Area {
      private ArrayList ranges;
      private int tileCount;

      Area(AttributeReader reader) {
         int zoom = reader.getIntAttribute("zmin", 0);
         int maxZoom = reader.getIntAttribute("zmax", 28);
         double minX = reader.getDoubleAttribute("xmin", 0.0D);
         double maxX = reader.getDoubleAttribute("xmax", 0.0D);
         double minY = reader.getDoubleAttribute("ymin", 0.0D);
         double maxY = reader.getDoubleAttribute("ymax", 0.0D);
         int levels = maxZoom - zoom + 1;
         this.tileCount = 0;
         // zmax below zmin leaves ranges null and tileCount 0, and nextArea skips such areas.
         if (levels > 0) {
            this.ranges = new ArrayList(levels);

            while(zoom <= maxZoom) {
               // One range per zoom: zmin 10 and zmax 12 give three ranges whose getArea values
               // add up to tileCount.
               TileRange range = TileRange.fromWebMercator(minX, minY, maxX, maxY, zoom);
               this.tileCount += range.getArea();
               this.ranges.add(range);
               ++zoom;
            }
         } else {
            this.ranges = null;
         }

      }
   }

   /**
    * Listener for the package request: passes download progress on as a fraction of the level,
    * allows retries through shouldRetry, and on success merges the package or, for a null response
    * from a kind-3 4xx error, falls back to single tiles.
    */
   private class ProbeListener extends WelsaTraDownloader.TileListener {
       private ProbeListener() {
       }

       @Override
      public void onProgress(final HttpRequest request, float progress) {
         updateFractionalProgress(progress);
      }

      @Override
      public boolean shouldRetry(HttpRequest request) {
         return true;
      }

      @Override
      public void onSuccess(final HttpRequest request, final ServerResponse response) {
         WelsaTraDownloader.EXECUTOR.execute(new Runnable() {
             @Override
             public void run() {
                if (response == null) {
                   recordNullTiles();
                } else {
                   onTileDownloaded(request, response);
                }

             }
         });
      }
   }
}
