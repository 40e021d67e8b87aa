/*
 * Wraps one SQLite database file with reference-counted opening, nested transactions, key/value
 * metadata tables, and import or merge of a second database attached as "db1". Imports and merges
 * move resource blobs out of the incoming resources table into resources_ext and into files in a
 * folder next to the database. Blobs above 512 KiB are streamed out in chunks, those above 32 KiB
 * or of type 1 are written whole, and the rest stay as rows. open/openConnection and close share
 * one open count, and most query helpers use the database field directly, so callers must keep a
 * connection open around them. An instance is built from a plain file, or copied from an app asset
 * when the file does not exist yet.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.params.ParamMap;
import app.params.CollectionUtils;

public class JGDatabase {
	private static final int MAX_RESOURCE_SIZE_DB = 32 * 1024;	//resources bigger than this will not be copied to the database, but to the external folder
	/**
	 * 524288 bytes: blobs above this are read back with SQL substr in chunks of this size by
	 * writeResourceStreamed, not with a single getBlob.
	 */
	private static final int MAX_RESOURCE_SIZE_EXP = 512 * 1024;

	/**
	 * Carries only the database file's absolute path across a Parcel; toDatabase rebuilds through
	 * the File constructor, so the asset name, resource prefix and open state are not carried
	 * over.
	 */
	public static class DatabaseParcelable implements Parcelable {

		public static final Parcelable.Creator<DatabaseParcelable> CREATOR = new Parcelable.Creator<DatabaseParcelable>() {
			public DatabaseParcelable createFromParcel(Parcel source) {
				return new DatabaseParcelable(source);
			}

			@Override
			public DatabaseParcelable[] newArray(int size) {
				return new DatabaseParcelable[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Written with writeValue so that a null path survives; in that case toDatabase
			// returns null.
			dest.writeValue(path);
		}

		private String path;

		DatabaseParcelable(Parcel p) {
			path = (String)p.readValue(String.class.getClassLoader());
		}

		public DatabaseParcelable(JGDatabase bd) {
			path = getDatabaseFile(bd).getAbsolutePath();
		}

		public JGDatabase toDatabase() {
			return path != null ? new JGDatabase(new File(path)) : null;
		}
	}

	/**
	 * Describes a table that holds resource blobs: the table name (it may be schema-qualified,
	 * such as "db1.resources"), the blob column, the id column and an optional String.format
	 * pattern for the file name.
	 */
	public static class ResourceTable {
		private String tableName;
		private String dataColumn;
		private String idColumn;
		private String nameFormat;

		public ResourceTable(String name, String col, String id, String nFormat) {
			tableName = name;
			dataColumn = col;
			idColumn = id;
			nameFormat = nFormat;
		}

		static String getDataColumn(ResourceTable t) {
			return t.dataColumn;
		}

		static String getIdColumn(ResourceTable t) {
			return t.idColumn;
		}

		static String getNameFormat(ResourceTable t) {
			return t.nameFormat;
		}

		static String getTableName(ResourceTable t) {
			return t.tableName;
		}

		/**
		 * Calls replace on all four fields, so every field, nameFormat included, must be non-null
		 * here.
		 */
		public ResourceTable replaceIn(String replace, String with) {
			return new ResourceTable(tableName.replace(replace, with), dataColumn.replace(replace, with), idColumn.replace(replace, with), nameFormat.replace(replace, with));
		}

		/**
		 * With nameFormat "%s.png" and name "12" this gives "12.png"; with no format the bare id
		 * becomes the file name.
		 */
		String formatFileName(String name) {
			return nameFormat != null ? String.format(nameFormat, name) : name;
		}
	}

	/**
	 * One row of db1.import_data: the target table, its comma-separated key columns and a field
	 * list that is pasted unchanged into the INSERT and CREATE statements.
	 */
	private class ImportEntry {
		private String tableName;
		private String keyColumns;
		private String fieldNames;
		private String[] keyArray;

		ImportEntry(String tn, String keys, String fields) {
			tableName = tn;
			keyColumns = keys.trim();
			fieldNames = fields.trim();
			keyArray = null;
		}

		/**
		 * Splits once and caches the result. A single key was already trimmed by the constructor;
		 * multiple keys are trimmed one by one, so "id_a, id_b" becomes ["id_a", "id_b"].
		 */
		String[] getKeyArray() {
			if (keyArray == null) {
				keyArray = keyColumns.split(",");
				if (keyArray.length > 1) for (int i = 0; i < keyArray.length; ++i) keyArray[i] = keyArray[i].trim();
			}
			return keyArray;
		}

		static String getTableName(ImportEntry e) {
			return e.tableName;
		}

		static String getKeyColumns(ImportEntry e) {
			return e.keyColumns;
		}

		static String getFieldNames(ImportEntry e) {
			return e.fieldNames;
		}
	}

	private AssetManager assets;
	private boolean useExternal, rollbackOnly;
	private String assetName, resourcePrefix;
	private SQLiteDatabase database;
	private File databaseFile, journalFile, resourceDir;
	/**
	 * openCount is the number of open calls not yet matched by close; transactionDepth is the
	 * nesting level of beginTransaction. Only the outermost level touches the real SQLite
	 * transaction.
	 */
	private int openCount = 0, transactionDepth = 0;
	private final Object lock = new Object();

	public Object getLock() {
		return lock;
	}

	/**
	 * With includeAttach, a name such as "db1.resources" is split at its last dot and looked up in
	 * that schema's sqlite_master; any other name is looked up in main.
	 */
	private boolean tableExistsMaybeQualified(String tName, boolean includeAttach) {
		if (includeAttach) {
			int dotPos = tName.lastIndexOf(".");
			if (dotPos > 0) return tableExistsInSchema(tName.substring(dotPos+1), tName.substring(0, dotPos));
		}
		return tableExists(tName);
	}

	/**
	 * Returns null when the import fails; otherwise the new instance wraps targetFile.
	 */
	public static JGDatabase openAndImport(File sourceFile, File targetFile, boolean downloadable, ArrayList<ResourceTable> extraTables) {
		JGDatabase jgDatabase = new JGDatabase(targetFile);
		return !importDatabase(sourceFile, jgDatabase, downloadable, extraTables) ? null : jgDatabase;
	}

	/**
	 * Opens with forceWrite so the target file is created, attaches the source as db1, moves
	 * db1.resources into resources_ext and files, copies each table missing locally, sets metadata
	 * exported=1, then detaches, closes and deletes the source file. Only a failed open, a missing
	 * source or a failed attach returns false; failures in later SQL steps are logged but leave
	 * the result true.
	 */
	public static boolean importDatabase(File sourceFile, JGDatabase jgDatabase1, boolean downloadable, ArrayList<ResourceTable> extraTables) {	//todo: sucede algo cuando el import se hace sobre el propio database f√≠sico?
		boolean ok = jgDatabase1.openConnection(true) && sourceFile.exists();
		if (ok) {
			if (jgDatabase1.attachDatabase(sourceFile, "db1")) {
				jgDatabase1.migrateResources("db1.resources", false, downloadable, extraTables != null ? prefixTables(extraTables, "db1") : null);
//				Iniciamos el proceso de migracion
				Cursor2 tables = jgDatabase1.rawQuery("SELECT tbl_name, sql FROM db1.sqlite_master where type = 'table'");
				if (jgDatabase1.beginTransaction()) {
					while (tables.moveToNext()) {
						String tn = tables.getString(0);
						// A table that already exists locally is skipped, so it keeps its own rows
						// and receives none from db1.
						if (!jgDatabase1.tableExists(tn)) {
							jgDatabase1.execSql(tables.getString(1));
							jgDatabase1.execSql(String.format("INSERT INTO %s SELECT * FROM db1.%s", tn, tn));
						}
					}
					jgDatabase1.commitTransaction();
				}
				// Runs after the commit, outside the transaction, and needs a local metadata table
				// with id and value columns.
				jgDatabase1.putMetadataValue("exported", "1");
				jgDatabase1.detachDatabase("db1");
				// Balances the openConnection above. The source file is deleted only after it has
				// been detached.
				jgDatabase1.close();
				if (!sourceFile.delete()) {
					Log.e("JGDatabase", "cannot delete temp file " + sourceFile.getAbsolutePath());
				}
			} else {
				ok = false;
				jgDatabase1.close();
			}
		}
		return ok;
	}

	/**
	 * Reads every id into a list and closes the cursor before the per-id queries, so only one
	 * cursor is open at a time. Each blob is loaded whole with getBlob, and ids that return no row
	 * are skipped. It returns false only for an invalid query, and the caller then skips the
	 * UPDATE or DELETE that would otherwise drop blobs that were never written.
	 */
	private boolean extractSmallResources(Cursor2 query, ResourceTable rTable) {
		if (!query.isValid()) {
			query.close();
			return false;
		} else {
			ArrayList<String> resourceNames = new ArrayList<>(query.getCount());
			while (query.moveToNext()) resourceNames.add(query.getString(0));
			query.close();
			String[] arg = {""};
			String selectBlobSQL = String.format("SELECT [%s] FROM %s WHERE %s = ?", ResourceTable.getDataColumn(rTable), ResourceTable.getTableName(rTable), ResourceTable.getIdColumn(rTable));

			for (String resourceName : resourceNames) {
				arg[0] = resourceName;
				query = rawQueryArgs(selectBlobSQL, arg);
				if (query.moveToNext()) {
					writeResourceBytes(resourceName, query.getBlob(0), rTable);
				}
				query.close();
			}
			return true;
		}
	}

	/**
	 * Same two-phase pattern as extractSmallResources; column 1 holds the blob length in bytes,
	 * which the streamed writer uses to plan its chunks.
	 */
	private boolean extractLargeResources(Cursor2 query, ResourceTable rTable) {
		if (!query.isValid()) {
			query.close();
			return false;
		} else {
			ArrayList<Pair<String, Integer>> resourceNames = new ArrayList<>(query.getCount());
			while (query.moveToNext()) resourceNames.add(new Pair<>(query.getString(0), query.getInt(1)));
			query.close();

			for (Pair<String, Integer> resourceNamePair : resourceNames) {
				writeResourceStreamed(resourceNamePair.first, resourceNamePair.second, rTable);
			}
			return true;
		}
	}

	/**
	 * For each extra table that exists and has its id column, the first pass streams blobs over
	 * 512 KiB to files and nulls them. The second pass writes every remaining non-null blob whole
	 * and then clears the column. A null list does nothing.
	 */
	private void externalizeLargeBlobs(ArrayList<ResourceTable> tablesFound) {
		if (tablesFound != null) {
			for (ResourceTable rTable : tablesFound) {
				if (tableExistsMaybeQualified(ResourceTable.getTableName(rTable), true) && hasColumnQualified(ResourceTable.getTableName(rTable), ResourceTable.getIdColumn(rTable), true)) {
					// SQLite resolves the dataSize result alias inside WHERE, so this selects the
					// id and length of each blob above the streaming limit.
					Cursor2 query1 = rawQuery(String.format(Locale.ENGLISH, "SELECT [%s], length([%s]) AS dataSize FROM %s WHERE dataSize > %d", ResourceTable.getIdColumn(rTable), ResourceTable.getDataColumn(rTable), ResourceTable.getTableName(rTable), MAX_RESOURCE_SIZE_EXP));
					if (extractLargeResources(query1, rTable)) {
						// Uses the same threshold as the query, so exactly the rows just streamed
						// are nulled, and only when extraction ran.
						String cleanSQL = String.format(Locale.ENGLISH, "UPDATE %s SET [%s] = NULL WHERE length([%s]) > %d", ResourceTable.getTableName(rTable), ResourceTable.getDataColumn(rTable), ResourceTable.getDataColumn(rTable), MAX_RESOURCE_SIZE_EXP);
						execSql(cleanSQL);
					}
					String selectSQL = String.format("SELECT [%s] FROM %s WHERE [%s] IS NOT NULL", ResourceTable.getIdColumn(rTable), ResourceTable.getTableName(rTable), ResourceTable.getDataColumn(rTable));
					Cursor2 query = rawQuery(selectSQL);
					if (extractSmallResources(query, rTable)) {
						// By now every non-null blob has been written to a file, so the whole
						// column is cleared.
						String cleanSQL = String.format("UPDATE %s SET [%s] = NULL", ResourceTable.getTableName(rTable), ResourceTable.getDataColumn(rTable));
						execSql(cleanSQL);
					}
				}
			}
		}
	}

	/**
	 * Returns early when there is no resourceDir (resources are served from assets) or when the
	 * folder cannot be created; in those cases extraTables are not processed either.
	 */
	private void migrateResources(String refReSources, boolean onlyNew, boolean downloadable, ArrayList<ResourceTable> extraTables) {
		if (resourceDir == null) return;
		if (!resourceDir.exists() && !resourceDir.mkdirs()) {
			Log.e("JGDatabase", "Can't create resource folder " + resourceDir.getAbsolutePath());
			return;
		}
		// No name format, so files are named by the bare id, which matches getResourceFile and
		// deleteResourceFile.
		ResourceTable rTable = new ResourceTable(refReSources, "data", "id_resource", null);
		if (tableExistsMaybeQualified(refReSources, true)) {
			// On first use resources_ext is created. When it already exists and onlyNew is false,
			// incoming rows whose id is already in resources_ext are deleted from the source
			// first, so existing entries are kept and the later INSERTs cannot collide on the
			// primary key.
			if (!tableExists("resources_ext")) {
				String sql = "CREATE TABLE resources_ext (id_resource INTEGER PRIMARY KEY NOT NULL, type INTEGER, dataSize INTEGER, scale REAL, downloadable BOOL, external BOOL, [data] BLOB)";
				execSql(sql);
			} else if (!onlyNew){
				String sql = String.format("DELETE FROM %s WHERE [%s] IN (SELECT id_resource FROM resources_ext)", ResourceTable.getTableName(rTable), ResourceTable.getIdColumn(rTable));
				execSql(sql);
			}
			// When downloadable is false, only source rows with downloable = 0 are extracted; the
			// column name is used exactly as the source table spells it.
			Cursor2 cursor= rawQuery(String.format(Locale.ENGLISH, "SELECT id_resource, dataSize FROM %s WHERE dataSize > %d%s", ResourceTable.getTableName(rTable), MAX_RESOURCE_SIZE_EXP, downloadable ? "" : " AND downloable = 0"));
			// Blobs are streamed to files first. Then, inside a transaction, their rows are copied
			// into resources_ext with external = 1 and NULL data, and deleted from the source so
			// the next passes no longer see them.
			if (extractLargeResources(cursor, rTable) && beginTransaction()) {
				// When downloadable is true the flag is stored as 0; otherwise the source's
				// downloable value is copied.
				String insertSQL = String.format(Locale.ENGLISH, "INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) SELECT [%s], type, dataSize, scale, %s, 1 as external, NULL as dataN FROM %s WHERE dataSize > %d",	ResourceTable.getIdColumn(rTable), downloadable ? "0 as downloable" : "downloable", ResourceTable.getTableName(rTable), MAX_RESOURCE_SIZE_EXP);
				execSql(insertSQL);
				execSql(String.format(Locale.ENGLISH, "DELETE FROM %s WHERE dataSize > %d", ResourceTable.getTableName(rTable), MAX_RESOURCE_SIZE_EXP));
				commitTransaction();
			}
			// The second pass writes rows above 32 KiB or of type 1 whole. Rows above 512 KiB were
			// already deleted by the first pass.
			cursor = rawQuery(String.format(Locale.ENGLISH, "SELECT [%s] FROM %s WHERE (dataSize > %d OR type = 1)%s", ResourceTable.getIdColumn(rTable), ResourceTable.getTableName(rTable), MAX_RESOURCE_SIZE_DB, downloadable ? "" : " AND downloable = 0"));
			if (extractSmallResources(cursor, rTable) && beginTransaction()) {
				String insertSQL = String.format(Locale.ENGLISH, "INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) SELECT [%s], type, dataSize, scale, %s, 1 as external, NULL as dataN FROM %s WHERE dataSize > %d OR type = 1", ResourceTable.getIdColumn(rTable), downloadable ? "0 as downloable" : "downloable", ResourceTable.getTableName(rTable), MAX_RESOURCE_SIZE_DB);
				execSql(insertSQL);
				execSql(String.format(Locale.ENGLISH, "DELETE FROM %s WHERE dataSize > %d OR type = 1", ResourceTable.getTableName(rTable), MAX_RESOURCE_SIZE_DB));
				commitTransaction();
			}
			// The remaining rows keep their blob inside resources_ext with external = 0. With
			// onlyNew the copy runs without a transaction and the source table stays; otherwise it
			// runs in a transaction and drops the source table, which for "db1.resources" is a
			// table in the attached file.
			String insertSQL = String.format("INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) SELECT [%s], type, dataSize, scale, %s, 0 as external, [%s] FROM %s", ResourceTable.getIdColumn(rTable), downloadable ? "0 as downloable" : "downloable", ResourceTable.getDataColumn(rTable), ResourceTable.getTableName(rTable));
			if (onlyNew) execSql(insertSQL);
			else if (beginTransaction()) {
				execSql(insertSQL);
				String dropSQL = "DROP TABLE IF EXISTS " + ResourceTable.getTableName(rTable);
				execSql(dropSQL);
				commitTransaction();
			}
		}
		// Extra tables are processed even when the resources table is absent.
		externalizeLargeBlobs(extraTables);
	}

	/**
	 * Each table is qualified with the alias, so "images" becomes "db1.images"; the columns and
	 * name format are kept.
	 */
	private static ArrayList<ResourceTable> prefixTables(ArrayList<ResourceTable> tables, String alias) {
		ArrayList<ResourceTable> newTables = new ArrayList<>(tables.size());
		for (ResourceTable rTable : tables) {
			newTables.add(new ResourceTable(alias + "." + ResourceTable.getTableName(rTable), ResourceTable.getDataColumn(rTable), ResourceTable.getIdColumn(rTable), ResourceTable.getNameFormat(rTable)));
		}
		return newTables;
	}

	/**
	 * Compares absolute paths case-insensitively as a prefix of the app's external files folder; a
	 * null context or an unavailable folder gives false.
	 */
	private static boolean isInExternalDir(File f, Context context) {
		if (context == null) return false;
		File folder = context.getExternalFilesDir(null);
		return folder != null && f.getAbsolutePath().toLowerCase().startsWith(folder.getAbsolutePath().toLowerCase());

	}

	/**
	 * isInExternalDir is given a null context, so the external flag is always false for instances
	 * built this way.
	 */
	public JGDatabase(File f) {
		this(f, isInExternalDir(f, null));
	}

	/**
	 * The journal file sits next to the database with a "-journal" suffix, and the resource folder
	 * is stripLastPart of the path plus "_res". assetName stays null, so openConnection always
	 * opens with CREATE_IF_NECESSARY.
	 */
	private JGDatabase(File f, boolean isExternal) {
		String filePath = f.getAbsolutePath();
		openCount = 0; transactionDepth = 0; database = null; assets = null; assetName = null;
		useExternal = isExternal;
		databaseFile = f;
		journalFile = new File(filePath + "-journal");
		resourceDir = new File(CollectionUtils.stripLastPart(filePath) + "_res");
		resourcePrefix = null;
		rollbackOnly = false;
		useExternal = isExternal;
	}

	public JGDatabase(String databaseName, File destDirectory, boolean external) {
		this(new File(destDirectory, databaseName), external);
	}

	/**
	 * The database goes in the app's external files folder or its data folder. With
	 * externalResources, resources are read from assets under a lowercased prefix built from the
	 * asset name plus "_res/". resourceDir is then null, so migrateResources returns early and the
	 * getResourceFile methods return null.
	 */
	public JGDatabase(Context context, String databaseName, boolean external, String assetFileName, boolean externalResources) {
		openCount = 0; transactionDepth = 0; database = null;
		assetName = assetFileName;
		rollbackOnly = false;
		File f;
		useExternal = external;
		if (useExternal) f = context.getExternalFilesDir(null);
		else {
			f = new File(context.getApplicationInfo().dataDir);
		}
		databaseFile = new File(f, databaseName);
		journalFile = new File(f, databaseName + "-journal");
		if (externalResources) {
			resourceDir = null;
			// stripLastPart is applied to assetName, so externalResources needs a non-null asset
			// file name.
			resourcePrefix = CollectionUtils.stripLastPart(assetName).toLowerCase() + "_res/";
		} else {
			resourceDir = new File(f, CollectionUtils.stripLastPart(databaseName) + "_res");
			resourcePrefix = null;
		}
		if (assetName != null || resourcePrefix != null) assets = context.getAssets();
		// The asset copy happens only when the file is missing, and for external storage only
		// while it is mounted.
		if (assetName != null && !databaseFile.exists()) {
			if (!external || "mounted".equals(Environment.getExternalStorageState())) {
				copyFromAssets();
			}
		}
	}

	public ParamMap getMetadata() {
		return readMetadata("metadata");
	}

	/**
	 * Opens and closes its own connection, so it is balanced even when the caller already holds
	 * one. The table needs id and value columns, and the result is null only when open fails.
	 */
	public ParamMap readMetadata(String tableName) {
		if (open()) {
			Cursor2 cursor = rawQuery(String.format("SELECT id,value FROM [%s]", tableName));
			ParamMap params = new ParamMap(cursor.getCount(), 1F);
			while (cursor.moveToNext()) {
				params.put(cursor.getString(0), cursor.getString(1));
			}
			cursor.close();
			close();
			return params;
		} else {
			return null;
		}
	}

	public void putMetadataValue(String key, String value) {
		putValue(key, value, "metadata");
	}

	/**
	 * Does not open a connection, so the caller must hold one. The key is lowercased both for the
	 * match and for an inserted id; "Exported" updates the row whose lower(id) is "exported", or
	 * inserts id "exported" when no row was updated.
	 */
	public void putValue(String key, String value, String tableName) {
		ContentValues cv = new ContentValues(1);
		String[] arg = new String[1];
		String lcKey = arg[0] = key.toLowerCase();
		cv.put("value", value);
		if (updateRowsArgs(tableName, cv, "lower(id) = ?", arg) < 1) {
			cv.put("id", lcKey);
			insertRow(tableName, cv);
		}
	}

	public void setMetadata(ParamMap values) {
		writeMetadata(values, "metadata");
	}

	/**
	 * Unlike putValue, inserted keys keep their case, while matching stays case-insensitive
	 * through lower() on both sides. An empty map returns without opening.
	 */
	public void writeMetadata(ParamMap values, String tableName) {
		if (values.size() > 0 && open()) {
			String[] arg = new String[1];
			ContentValues cv = new ContentValues(1);
			// The cast assumes ParamMap entries map String to String.
			for (Map.Entry<String, String> kv : (Set<Map.Entry<String, String>>) values.entrySet()) {
				arg[0] = kv.getKey();
				cv.put("value", kv.getValue());
				int updatedRows = updateRowsArgs(tableName, cv, "lower(id) = lower(?)", arg);
				if (updatedRows < 1) {
					cv.put("id", arg[0]);
					insertRow(tableName, cv);
					// cv is reused for the next key, so "id" is removed here; otherwise the next
					// update would also rewrite that row's id.
					cv.remove("id");
				}
			}
			close();
		}
	}

	public boolean exists() {
		return databaseFile.exists();
	}

	public synchronized boolean open() {
		return openConnection(false);
	}

	/**
	 * Returns false when no connection is open. Only the outermost call starts a SQLite
	 * transaction; nested calls just raise the depth.
	 */
	public synchronized boolean beginTransaction() {
		if (openCount > 0) {
			if (transactionDepth == 0) database.beginTransaction();
			++transactionDepth;
			return true;
		} else return false;
	}

	/**
	 * Only the call that brings the depth back to 0 ends the SQLite transaction. For example,
	 * begin, begin, endTransaction (depth 1, rollbackOnly set), then commit:
	 * setTransactionSuccessful is skipped, so endTransaction rolls everything back. The flag is
	 * reset for the next transaction.
	 */
	public synchronized boolean commitTransaction() {
		if (openCount > 0) {
			if (--transactionDepth == 0) {
				boolean success = true;
				try {
					if (!rollbackOnly) database.setTransactionSuccessful();
				} catch (Exception ex) {
					success = false;
				} finally {
					database.endTransaction();
				}
				rollbackOnly = false;
				return success;
			} else return true;
		} else return false;
	}

	/**
	 * At the outermost level this rolls back at once. A nested call only sets rollbackOnly, so the
	 * outer commitTransaction will discard all the work.
	 */
	public synchronized boolean endTransaction() {
		if (openCount > 0) {
			if (--transactionDepth == 0) { database.endTransaction(); rollbackOnly = false; }
			else rollbackOnly = true;
			return true;
		} else return false;
	}

	/**
	 * Only the first open actually opens the file; later calls just count. forceWrite, or having
	 * no asset, allows the file to be created; an asset-backed database otherwise needs the copied
	 * file to exist. Write-ahead logging is turned off, so the -journal file is the rollback
	 * journal that deleteDatabase removes.
	 */
	private synchronized boolean openConnection(boolean forceWrite) {
		if (openCount == 0) {
			boolean tryAgain;
			int tries = 5;
			do {
				tryAgain = false;
				try {
					database = forceWrite || (assetName == null) ?
							SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS) :
							SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					database.disableWriteAheadLogging();
				} catch (SQLiteDatabaseLockedException e) {
					--tries;
					if (tries >= 0) {
						tryAgain = true;
						try {
							Thread.sleep(100);
						} catch (InterruptedException ex) {
							Log.e("JGDatabase", "database locked " + databaseFile.getName());
						}
					} else {
						return false;
					}
				} catch (SQLiteException sqle) {
					return false;
				}
			} while (tryAgain);
		}
		++openCount;
		return true;
	}

	/**
	 * The database closes only when the last open is balanced; a close at count 0 does nothing.
	 */
	public synchronized void close() {
		if (openCount > 0 && --openCount == 0){
			database.close();
			database = null;
		}
	}

	/**
	 * In assets mode the formatted name is lowercased and looked up under resourcePrefix;
	 * otherwise the file is read from resourceDir. A missing resource gives null, and the caller
	 * owns and closes the stream.
	 */
	public InputStream openResourceStream(String alias, ResourceTable rTable) {
		if (rTable == null) return null;
		try {
			return resourcePrefix != null ? assets.open(resourcePrefix + rTable.formatFileName(alias).toLowerCase()) : new FileInputStream(new File(resourceDir, rTable.formatFileName(alias)));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns false when there is no asset, when the old file cannot be deleted, when external
	 * storage is not mounted, or when the copy fails.
	 */
	public boolean recreateFromAssets() {
		if (assetName != null) {
			if (databaseFile.exists() && !databaseFile.delete()) return false;
			if (!useExternal || "mounted".equals(Environment.getExternalStorageState())) return copyFromAssets();
		}
		return false;
	}

	static File getDatabaseFile(JGDatabase bd) {
		return bd.databaseFile;
	}

	/**
	 * deleteDatabase also removes the resource folder and journal, which are not replaced; the
	 * result is only that of renameTo.
	 */
	public boolean replaceWithFile(File srcFile) {
		if (exists()) deleteDatabase();
		return srcFile.renameTo(databaseFile);
	}

	/**
	 * Works in one outer transaction: it externalizes extra blobs in db1, reads db1.import_data,
	 * queues deletions for entries that have a del_ table and copies for those whose table exists,
	 * applies all deletions and then all copies, fixes paquetes, cleans up resource files, copies
	 * metadata, then commits or rolls back. tablesHandled receives type numbers when isEspacios is
	 * set and table names otherwise, and it is cleared on failure.
	 */
	public boolean mergeFrom(JGDatabase fromDatabase, boolean downloadable, ArrayList<ResourceTable> extraTables, Set<Object> tablesHandled, boolean isEspacios, boolean hasPaquetes) {
		boolean ok = false;
		if (open()) {
			if (attachOther(fromDatabase, "db1")) {
				// hasType means import_data has a type column; the paquetes fix also needs
				// hasPaquetes and a paquetes table in db1.
				boolean hasType = columnExistsIn("import_data", "type", "db1"),
						hasCategoria = hasType && hasPaquetes && tableExistsInSchema("paquetes", "db1");
				if (beginTransaction()) {
					ok = true;
					if (extraTables!= null) externalizeLargeBlobs(prefixTables(extraTables, "db1"));
					// Table names are lowercased; the 'resources' entry is excluded because
					// migrateResources handles it further down.
					Cursor2 c = rawQuery(String.format("SELECT lower([table]) as [tableName], [pk], [fields] %s FROM db1.import_data WHERE tableName <> 'resources'", hasType ? ", [type]" : ""));
					if (c.getCount() > 0) {
						ArrayList<ImportEntry> deferredRemoveTables = new ArrayList<>(c.getCount());
						ArrayList<ImportEntry> deferredCreateTables = new ArrayList<>(c.getCount());
						SparseArray<ImportEntry> fixCategorias = hasCategoria ? new SparseArray<ImportEntry>(c.getCount()) : null;
						while (c.moveToNext()) {
							ImportEntry importEntry = new ImportEntry(c.getString(0), c.getString(1), c.getString(2));
							boolean handled = false;
							if (tableExistsInSchema(ImportEntry.getTableName(importEntry), "db1")) {
								deferredCreateTables.add(importEntry);
								// Entries are recorded only when the type column exists, because
								// c.getInt(3) reads it.
								handled = hasType;
							}
							if (tableExistsInSchema("del_" + ImportEntry.getTableName(importEntry), "db1")) {
								deferredRemoveTables.add(importEntry);
								handled = hasType;
							}
							if (handled) {
								if (tablesHandled != null) tablesHandled.add(isEspacios ? c.getInt(3) : ImportEntry.getTableName(importEntry));
								// Keyed by type; when two entries share a type, the later one
								// replaces the earlier one.
								if (fixCategorias != null) fixCategorias.put(c.getInt(3), importEntry);
							}
						}
						c.close();
						// Deletions run before copies, so a row that is both deleted and resent
						// ends up present. The first failure stops the loop and fails the whole
						// merge.
						for (ImportEntry importEntry : deferredRemoveTables) {
							if (!applyDeletions(importEntry, "db1")) {
								ok = false;
								break;
							}
						}
						for (ImportEntry importEntry : deferredCreateTables) {
							if (!copyTable(importEntry, "db1")) {
								ok = false;
								break;
							}
						}
						if (hasCategoria) {
							for (int j = 0; j < fixCategorias.size(); ++j) {
								ImportEntry importEntry = fixCategorias.valueAt(j);
								// Only single-key tables qualify, so getKeyColumns is a single
								// column usable in the IN subquery. paquetes rows of this type
								// whose id_item was deleted or resent are removed, and then all of
								// db1's rows of that type are inserted.
								if (importEntry.getKeyArray().length == 1) {
									if (tableExistsInSchema("del_" + ImportEntry.getTableName(importEntry), "db1")) {
										execSql(String.format(Locale.ENGLISH, "DELETE FROM paquetes WHERE type = %d AND id_item IN (SELECT %s FROM db1.[del_%s])", fixCategorias.keyAt(j), ImportEntry.getKeyColumns(importEntry), ImportEntry.getTableName(importEntry)));
									}
									execSql(String.format(Locale.ENGLISH, "DELETE FROM paquetes WHERE type = %d AND id_item IN (SELECT %s FROM db1.[%s])", fixCategorias.keyAt(j), ImportEntry.getKeyColumns(importEntry), ImportEntry.getTableName(importEntry)));
									execSql(String.format(Locale.ENGLISH, "INSERT INTO paquetes (id_item, id_paquete, activo, type) SELECT id_item, id_paquete, activo, type FROM db1.paquetes WHERE type = %d", fixCategorias.keyAt(j)));
								}
							}
							if (tableExists("paquetes_idx") && tableExistsInSchema("paquetes_idx", "db1")) {
								// OR IGNORE keeps the existing local rows when a key conflicts.
								execSql("INSERT OR IGNORE INTO paquetes_idx(id_paquete, cod_paquete) SELECT id_paquete, cod_paquete FROM db1.paquetes_idx");
							}
						}
					} else c.close();
					if (ok) {
						if (resourceDir != null) {
							// nDel_resources lists the ids to keep. The file of every
							// resources_ext id not in that list is deleted, while its row stays.
							if (tableExistsInSchema("nDel_resources", "db1")) {
								Cursor2 cursor = rawQuery("SELECT id_resource FROM resources_ext WHERE NOT EXISTS (SELECT 1 FROM db1.nDel_resources where db1.nDel_resources.id_resource = resources_ext.id_resource )");
								while (cursor.moveToNext()) deleteResourceFile(cursor.getLong(0));
							}
							// migrateResources' own begin and commit calls nest inside this
							// transaction and only change the depth, so its row changes land in
							// the final commit or rollback.
							if (tableExistsInSchema("resources", "db1")) migrateResources("db1.resources", false, downloadable, null);
						}
						// Keyed on id, so local metadata rows with the same id are replaced by
						// db1's; if there is no local metadata table, one is created from db1's.
						copyTable(new ImportEntry("metadata", "id", "id,value"), "db1");
						commitTransaction();
					} else {
						// Rolls back every table change; resource files already written or deleted
						// are not restored.
						if (tablesHandled != null) tablesHandled.clear();
						endTransaction();
					}
				}
				detachDatabase("db1");
			}
			close();
		}
		return ok;
	}

	/**
	 * When the table exists locally, rows whose keys appear in the source are deleted and the
	 * listed fields are inserted from the source. Otherwise a new table is created by CREATE TABLE
	 * AS SELECT, which carries the columns but no keys or constraints.
	 */
	private boolean copyTable(ImportEntry importEntry, String sourceDb) {
		return tableExists(ImportEntry.getTableName(importEntry)) ?
			deleteMatching(ImportEntry.getTableName(importEntry), sourceDb + ".[" + ImportEntry.getTableName(importEntry) + "]", importEntry.getKeyArray()) && execSql(String.format("INSERT INTO [%s](%s) SELECT %s FROM [%s].[%s]", ImportEntry.getTableName(importEntry), ImportEntry.getFieldNames(importEntry), ImportEntry.getFieldNames(importEntry), sourceDb, ImportEntry.getTableName(importEntry))) :
			execSql(String.format("CREATE TABLE [%s] AS SELECT %s FROM %s.[%s]", ImportEntry.getTableName(importEntry), ImportEntry.getFieldNames(importEntry), sourceDb, ImportEntry.getTableName(importEntry)));
	}

	/**
	 * Keys ["a","b"], local "t" and source "db1.[del_t]" give: EXISTS (SELECT 1 FROM db1.[del_t]
	 * tb WHERE tb.[a] = [t].[a] AND tb.[b] = [t].[b]).
	 */
	private String buildExistsClause(String[] keyArray, String localTable, String sourceTable) {
		int i;
		StringBuilder existsClause = new StringBuilder();
		existsClause.append("EXISTS (SELECT 1 FROM ").append(sourceTable).append(" tb WHERE tb.[").append(keyArray[0]).append("] = [").append(localTable).append("].[").append(keyArray[0]).append("]");
		for (i = 1; i < keyArray.length; ++i) existsClause.append(" AND tb.[").append(keyArray[i]).append("] = [").append(localTable).append("].[").append(keyArray[i]).append("]");
		existsClause.append(")");
		return existsClause.toString();
	}

	/**
	 * When there is no del_ table there is nothing to delete, which counts as success.
	 */
	private boolean applyDeletions(ImportEntry importEntry, String tempSchema) {
		String delTable = "del_"+ ImportEntry.getTableName(importEntry);
		return !tableExistsInSchema(delTable, tempSchema) || deleteMatching(ImportEntry.getTableName(importEntry), tempSchema + ".[" + delTable + "]", importEntry.getKeyArray());
	}

	/**
	 * One key uses an IN subquery, such as DELETE FROM [t] WHERE [id] IN (SELECT [id] FROM
	 * db1.[t]); more keys use the correlated EXISTS clause.
	 */
	private boolean deleteMatching(String primaryTable, String tempSchema, String[] keyArray) {
		String deleteSQL = keyArray.length > 1 ?
				"DELETE FROM [" + primaryTable + "] WHERE " + buildExistsClause(keyArray, primaryTable, tempSchema) :
				String.format("DELETE FROM [%s] WHERE [%s] IN (SELECT [%s] FROM %s)", primaryTable, keyArray[0], keyArray[0], tempSchema);
		return execSql(deleteSQL);
	}

	/**
	 * True when the file is absent or was deleted; false only when deletion failed, which is
	 * logged.
	 */
	private boolean deleteFileIfExists(File f) {
		if (f.exists() && !f.delete()) {
			Log.e("JGDatabase", "Can't delete old resource file " + f.getAbsolutePath());
			return false;
		}
		return true;
	}

	/**
	 * Requires a non-null resourceDir, since getResourceFileFor returns null without it. A write
	 * failure is only logged.
	 */
	private void writeResourceBytes(String alias, byte[] data, ResourceTable rTable) {
		File fResource = getResourceFileFor(alias, rTable);
		deleteFileIfExists(fResource);
		try {
			OutputStream fileWriter = new FileOutputStream(fResource);
			fileWriter.write(data);
			fileWriter.flush();
			fileWriter.close();
		} catch (IOException e) {
			Log.e("JGDatabase", "Can't write to resource file " + fResource.getAbsolutePath());
		}
	}

	/**
	 * Copies the blob in chunks with SQL substr, which is 1-based. For 1,200,000 bytes the chunks
	 * start at 1, 524289 and 1048577; the last one reads 1200000 - 1048577 + 1 = 151424 bytes. The
	 * loop then stops at 1572865, and a 0-byte blob leaves an empty file.
	 */
	private void writeResourceStreamed(String alias, long byteCount, ResourceTable rTable) {
		File fResource = getResourceFileFor(alias, rTable);
		// The two %d slots take the start position and length for each chunk, while the id is
		// bound as the ? parameter.
		final String callBlobSQL = "SELECT SubStr([" + ResourceTable.getDataColumn(rTable) + "], %d, %d) FROM " + ResourceTable.getTableName(rTable) + " WHERE " + ResourceTable.getIdColumn(rTable) + " = ?";
		deleteFileIfExists(fResource);
		OutputStream fileWriter;
		try {
			fileWriter = new FileOutputStream(fResource);
		} catch (FileNotFoundException ex) {
			Log.e("JGDatabase", "Can't create resource file " + fResource.getAbsolutePath());
			return;
		}
		try {
			long skipCount = 1, readCount;
			String[] arg = {alias};
			Cursor2 query;
			while (skipCount <= byteCount) {
				// the last chunk only reads what is left of the blob
				readCount = MAX_RESOURCE_SIZE_EXP;
				if (skipCount + MAX_RESOURCE_SIZE_EXP - 1 > byteCount) readCount = byteCount - skipCount + 1;
				query = rawQueryArgs(String.format(callBlobSQL, skipCount, readCount), arg);
				if (query.moveToNext()) fileWriter.write(query.getBlob(0));
				query.close();
				skipCount += MAX_RESOURCE_SIZE_EXP;
			}
			fileWriter.flush();
			fileWriter.close();
		} catch (IOException e) {
			Log.e("JGDatabase", "Can't write to resource file " + fResource.getAbsolutePath());
		}
	}


	/**
	 * Files are named by the bare id, the same name extractSmall/LargeResources give when the
	 * table has no name format.
	 */
	private void deleteResourceFile(Long idResource) {
		File f = new File(resourceDir, String.valueOf(idResource));
		deleteFileIfExists(f);
	}

	/**
	 * False for a null file or when the ATTACH statement fails.
	 */
	private boolean attachDatabase(File refDatabase, String alias) {
		return refDatabase != null && execSql("ATTACH DATABASE '" + refDatabase.getAbsolutePath() + "' AS " + alias);
	}

	/**
	 * Deletes only the entries directly in the resource folder, then the folder and the journal;
	 * those failures are just warnings. The result reflects only deleting the database file.
	 */
	public boolean deleteDatabase() {
		if (resourceDir != null && resourceDir.exists()) {
			for (String f : resourceDir.list()) {
				if (!(new File(resourceDir, f).delete())) Log.w("JGDatabase", "Can't delete resource file " + f);
			}
			if (!resourceDir.delete()) Log.w("JGDatabase", "Can't delete resource folder " + resourceDir.getAbsolutePath());
		}
		if (journalFile.exists() && !journalFile.delete()) Log.w("JGDatabase", "Can't delete journal file " + journalFile.getName());
		return databaseFile.delete();
	}

	/**
	 * The destination is wiped first, and importDatabase deletes the source database's file once
	 * the import succeeds.
	 */
	public static boolean importFromDatabase(JGDatabase srcDatabase, JGDatabase destDatabase, boolean downloadable, ArrayList<ResourceTable> extraTables) {
		if (destDatabase.exists()) destDatabase.deleteDatabase();
		return importDatabase(srcDatabase.databaseFile, destDatabase, downloadable, extraTables);
	}

	/**
	 * The destination is wiped first; sourceFile is deleted by importDatabase after a successful
	 * import.
	 */
	public static boolean importFileOverwriting(File sourceFile, JGDatabase destDatabase, boolean downloadable, ArrayList<ResourceTable> extraTables) {
		if (destDatabase.exists()) destDatabase.deleteDatabase();
		return importDatabase(sourceFile, destDatabase, downloadable, extraTables);
	}

	public boolean detachDatabase(String alias) {
		return execSql("DETACH DATABASE " + alias);
	}

	public boolean attachOther(JGDatabase sourceDB, String alias) {
		return attachDatabase(sourceDB.databaseFile, alias);
	}

	/**
	 * Drops the two import bookkeeping tables from this database, if present, within its own open
	 * and close.
	 */
	public void dropTempTables() {
		if (open()) {
			execSql("DROP TABLE IF EXISTS nDel_resources");
			execSql("DROP TABLE IF EXISTS import_data");
			close();
		}
	}

	/**
	 * Any exception is logged and turned into false, including the one thrown when no connection
	 * is open and database is null.
	 */
	public boolean execSql(String sqlCommand) {
		try {
			database.execSQL(sqlCommand);
			return true;
		} catch (Exception ex) {
			Log.e("JGDatabase", String.format("execCommand w/o args: %s \n Error:%s", sqlCommand, ex.getMessage()));
			return false;
		}
	}

	public boolean execSqlArgs(String commandSQL, Object[] bindArgs) {
		try {
			database.execSQL(commandSQL, bindArgs);
			return true;
		} catch (Exception ex) {
			Log.e("JGDatabase", String.format("execCommand: %s \n Error:%s", commandSQL, ex.getMessage()));
			return false;
		}
	}

	public int updateRows(String tableName, ContentValues values, String whereClause) {
		try {
			return database.update(tableName, values, whereClause, null);
		} catch (Exception ex) {
			Log.e("JGDatabase", String.format("execUpdate: %s \nWhere: %s \nError:%s", tableName, whereClause, ex.getMessage()));
			return 0;
		}
	}

	public int updateRowsArgs(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			return database.update(tableName, values, whereClause, whereArgs);
		} catch (Exception ex) {
			Log.e("JGDatabase", String.format("execUpdate: %s \nWhere: %s \nError:%s", tableName, whereClause, ex.getMessage()));
			return 0;
		}
	}

	/**
	 * Unlike the update helpers, deleteRows, insertRow and replaceRow let exceptions propagate to
	 * the caller.
	 */
	public int deleteRows(String tableName, String whereClause, String[] whereArgs) {
		return database.delete(tableName, whereClause, whereArgs);
	}

	public long insertRow(String tableName, ContentValues values) {
		return database.insert(tableName, null, values);
	}

	public long replaceRow(String tableName, ContentValues values) {
		return database.replace(tableName, null, values);
	}

	/**
	 * Never returns null: on error it returns a Cursor2 around a null cursor, which
	 * extractSmall/LargeResources detect with isValid.
	 */
	public Cursor2 rawQuery(String query) {
		try {
			return new Cursor2(database.rawQuery(query, null), this);
		} catch (Exception ex) {
			Log.e("JGDatabase", String.format("execSelect %s \n Error:%s", query, ex.getMessage()));
			return new Cursor2(null, this);
		}
	}

	public Cursor2 rawQueryArgs(String query, String[] selectionArgs) {
		try {
			return new Cursor2(database.rawQuery(query, selectionArgs), this);
		} catch (Exception ex) {
			Log.e("JGDatabase", String.format("execSelect with args: %s \n Error:%s", query, ex.getMessage()));
			return new Cursor2(null, this);
		}
	}

	public boolean hasColumn(String tableName, String colName) {
		return columnExistsIn(tableName, colName, null);
	}

	/**
	 * Splits a dotted name the same way as tableExistsMaybeQualified.
	 */
	public boolean hasColumnQualified(String tName, String colName, boolean includeAttach) {
		if (includeAttach) {
			int dotPos = tName.lastIndexOf(".");
			if (dotPos > 0) return columnExistsIn(tName.substring(dotPos+1), colName, tName.substring(0, dotPos));
		}
		return hasColumn(tName, colName);
	}

	public boolean columnExistsIn(String tableName, String colName, String tempSchema) {
		Cursor cursor = database.rawQuery("PRAGMA "+ (tempSchema != null ? tempSchema + "." : "") +"table_info('" + tableName + "')", null);
		if (cursor != null) {
			boolean hasColumn = false;
			String lcColumn = colName.toLowerCase();
			int columnNamePosition = cursor.getColumnIndex("name");
			while (cursor.moveToNext()) {
				if (lcColumn.equals(cursor.getString(columnNamePosition).toLowerCase())) {
					hasColumn = true;
					break;
				}
			}
			cursor.close();
			return hasColumn;
		}
		return false;
	}

	/**
	 * Matches case-insensitively against main's sqlite_master. DISTINCT collapses the index and
	 * trigger rows that share their table's tbl_name.
	 */
	public boolean tableExists(String tableName) {
		Cursor cursor = database.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE lower(tbl_name) = ?", new String[]{tableName.toLowerCase()});
		if (cursor != null) {
			int rowCount = cursor.getCount();
			cursor.close();
			return rowCount > 0;
		}
		return false;
	}

	/**
	 * Same check against the sqlite_master of the given attached schema.
	 */
	public boolean tableExistsInSchema(String tableName, String tempSchema) {
		Cursor cursor = database.rawQuery("SELECT DISTINCT tbl_name FROM " + tempSchema + ".sqlite_master WHERE lower(tbl_name) = ?", new String[]{tableName.toLowerCase()});
		if (cursor != null) {
			int rowCount = cursor.getCount();
			cursor.close();
			return rowCount > 0;
		}
		return false;
	}

	/**
	 * Moves one resources_ext blob to a file named by its id and marks the row external with its
	 * data nulled; it opens and closes its own connection.
	 */
	public void externalizeResource(long idResource) {
		if (open()) {
			String sqlCommand = "SELECT data FROM resources_ext WHERE id_resource = " + idResource;
			Cursor2 cursor = rawQuery(sqlCommand);
			if (cursor.moveToNext()) {
				writeResourceBytes(String.valueOf(idResource), cursor.getBlob(0), new ResourceTable("resources_ext", "data", "id_resource", null));
				cursor.close();
				sqlCommand = "UPDATE resources_ext SET data = NULL, external = 1 WHERE id_resource = " + idResource;
				execSql(sqlCommand);
			} else cursor.close();
			close();
		}
	}

	public File getResourceFile(long idResource) {
		return resourceDir != null ? new File(resourceDir, String.valueOf(idResource)) : null;
	}

	public File getResourceFileByName(String name) {
		return resourceDir != null ? new File(resourceDir, name) : null;
	}

	public File getResourceFileFor(String record, ResourceTable rTable) {
		return resourceDir != null ? new File(resourceDir, rTable.formatFileName(record)) : null;
	}

	public File getDirectory() {
		return databaseFile.getParentFile();
	}

	/**
	 * Creates the parent folders, then copies the asset into the database file through a 4 KiB
	 * buffer. An IOException is logged and gives false.
	 */
	private boolean copyFromAssets() {
		if (assetName != null) {
			try {
				File f = databaseFile.getParentFile();
				if (!f.exists() && !f.mkdirs()) Log.e("jgDatabase", "impossible to create path " + f.getAbsolutePath());
				InputStream input = assets.open(assetName);
				OutputStream output = new FileOutputStream(databaseFile);
				byte[] buffer = new byte[4096];
				int read;
				while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
				output.flush();
				output.close();
				input.close();
				return true;
			} catch (IOException e) {
				Log.w("jgDatabase", "impossible to recreate database");
			}
		}
		return false;
	}

}
