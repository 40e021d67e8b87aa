package app.db;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;

/**
 * Clase que guarda y gestiona las distintas bases de datos que usa la aplicación.
 */
public class DatabaseManager {
    /**
     * Caches de las distintas bases de datos que usa la aplicación.
     */
    private final JGDatabase[] databases;

    /**
     * Listas de bases de datos abiertas. La posición en el array nos dice el tipo y dentro de
     * las listas está identificada por el identificador de la base de datos.
     */
    private final SparseArray<JGDatabase>[] openDatabases;

    /**
     * Lista con el número de llamadas al abrir las distintas bases de datos.
     * Se mantiene un registro por cada base de datos abierta en la lista openDatabases
     */
    private final SparseIntArray[] openCounts;

    /**
     * Instancia de esta clase.
     */
    private static DatabaseManager instance;

    private final String dataDir;

    private final File dataDirFile;

    /**
     * getExternalFilesDir can return null when external storage is unavailable.
     */
    private final File externalDir;

    /**
     * Constructor.
     *
     * @param context Contexto de la aplicación.
     */
    public DatabaseManager(Context context) {
        // Instanciamos cada una de las bases de datos.
        dataDir = context.getApplicationInfo().dataDir;
        externalDir = context.getExternalFilesDir(null);
        dataDirFile = new File(dataDir);
        // Fixed slots for types 0 to 6; the array index is the type.
        this.databases = new JGDatabase[7];

        // Only types 7 and 8 can have several open instances; slot is type - 7, and each
        // SparseArray is keyed by id.
        this.openDatabases = new SparseArray[2];
        for(int i = 0; i < this.openDatabases.length; i++){
            this.openDatabases[i] = new SparseArray<JGDatabase>();
        }

        // Open counts, indexed the same way as openDatabases; both arrays are guarded by the
        // openDatabases lock.
        this.openCounts = new SparseIntArray[2];
        for(int i = 0; i < this.openCounts.length; i++){
            this.openCounts[i] = new SparseIntArray();
        }

        // Slots 0 to 4 use the internal data directory and slots 5 and 6 use externalDir, matching
        // the split at 5 in isAvailable and getDirectory.
        this.databases[0] = new JGDatabase(context, "/data/datosAplicacion.db",false,
                "datosAplicacion.db", false);
        this.databases[1] = new JGDatabase(context, "/data/datosProyectos.db",false,
                "datosProyectos.db", false);
        this.databases[2] = new JGDatabase("/data/updateDatosProyectos.db",
                dataDirFile, false);
        this.databases[3] = new JGDatabase("/data/datosLog.db", dataDirFile, false);
        this.databases[4] = new JGDatabase(context, "/data/datosActualidad.db",
                false, "initDatosActualidad.db", true);
        this.databases[5] = new JGDatabase("/data/datosActualidad.db", externalDir, true);
        this.databases[6] = new JGDatabase("/data/updateDatosActualidad.db",
                externalDir, true);
    }

    /**
     * Función estática que se llama cuando la aplicación arranca para instanciar el gestor.
     *
     * @param context Contexto de la aplicación.
     */
    public static void initialize(Context context) {
        // Not synchronized; the first context passed wins and later calls are ignored.
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
    }

    /**
     * Función estática que devuelve la instancia única que se crea por cada aplicación.
     *
     * @return Instancia de esta clase.
     */
    public static DatabaseManager getInstance() {
        // Null until initialize has been called.
        return instance;
    }

    /**
     * This method acquires the db connection for the given id and increases its open count.
     *
     * @param type The databse type.
     * @param id The database identificator.
     * @param subPath If not null it is used as the path of a newly opened database instead of the
     *                path built from the type and id.
     * @return The open database for that id, or null if the type does not allow multiple instances.
     */
    public JGDatabase acquire(int type, int id, String subPath){
        // Only types 7 and 8 are reference counted; any other type logs an error and returns null
        // without changing any count.
        if(type >= 7 && type < 9){
            int subcribeIdx = type - 7;
            synchronized (this.openDatabases){
                int prevCount = this.openCounts[subcribeIdx].get(id, 0);
                JGDatabase openedDB;

                // Increase the open count of this database.
                this.openCounts[subcribeIdx].append(id, prevCount + 1);

                // The first acquire opens the connection and later ones share it, so subPath is
                // used only on that first call. Example: acquire(8, 3, null) first opens
                // "/map/datosCarto3.db" under externalDir.
                if(prevCount > 0){
                    openedDB = this.openDatabases[subcribeIdx].get(id);
                }else{
                    String path = subPath;
                    if(path == null){
                        path = buildPath(type, id);
                    }
                    openedDB = new JGDatabase(path, this.externalDir, true);
                    this.openDatabases[subcribeIdx].append(id, openedDB);
                }
                return openedDB;
            }
        }else{
            String logTag = getClass().getSimpleName();
            Log.e(logTag, "Try to add new database to collection with invalid type: " + type);
        }
        return null;
    }

    /**
     * Tells if the given database can be used what is given by the external storage state.
     * If the storage is not accessible the application only can use the internal databases.
     * @param dbType The type of database to check, an internal database is always available
     * @return Returns whether this database can be used.
     */
    public boolean isAvailable(int dbType){
        // Types below 5 are internal and always usable; the rest need external storage in the
        // "mounted" state.
        return dbType < 5 || "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * La función que se llama cuando se necesita recuperar una base de datos.
     *
     * @param type Tipo de base de datos que se pide, de 0 a 6.
     * @return Devolver la base de datos solicitada o null si el type es inválido.
     */
    public JGDatabase getDatabase(int type) {
        if(type >= 0 && type < 7){
            return this.databases[type];
        }else{
            String logTag = getClass().getSimpleName();
            Log.e(logTag, "Try to get a database with invalid type: " + type);
        }
        return null;
    }

    /**
     * Get a database that is associated which the given, <code>id</code>,
     * <code>type</code> and was acquired.
     *
     * @param type The database type.
     * @param id The database identificator.
     * @return Returns the databased associated with that type and id if it is possible else
     *          the database of that type.
     */
    public JGDatabase getOpenDatabase(int type, int id){
        // For types 7 and 8 this returns null for an id that is not currently acquired; other
        // types fall back to getDatabase, which also returns null for out-of-range types.
        if(type >= 7 && type < 9){
            synchronized (this.openDatabases){
                int openIdx = type - 7;
                return this.openDatabases[openIdx].get(id);
            }
        }else{
            return getDatabase(type);
        }
    }

    /**
     * Generates the paths for database for the given parameters. If the type can have several instances
     * information about that instance can be given with typeId.
     *
     * @param type Tipo de base de datos que se pide.
     * @param typeId A related id for that type.
     * @return The path for that database.
     */
    public String buildPath(int type, int typeId){
        // Type 8 with id 0 gives "/map/datosCarto.db" and id 3 gives "/map/datosCarto3.db"; any
        // other type gives "/guide/<id>", for example type 7, id 12 gives "/guide/12".
        if(type == 8){
            String container = typeId == 0 ? "" : String.valueOf(typeId);
            return "/map/datosCarto" + container + ".db";
        }
        return "/guide/" + typeId;
    }

    /**
     * Get a directory linked to the given type.
     * @param type The database type.
     * @param space The free space required in the directory.
     * @return The file directory associated to that type or null if the directory does not exists and cannot be created
     * or the application does not have enough free space to allocate. The method can return a value != null even if
     * the directory is read only.
     */
    public File getDirectory(int type, int space){
        // Valid types are 0 to 8; anything else returns null without logging.
        if(type >= 0 && type < 9){
            File ret = null; // Variable with the final result.
            // Type 6 has no case of its own and falls to the default "/data", the same as type 5.
            if(type < 5){
                ret = new File(dataDir + "/data");
            }else{
                switch (type){
                    case 5:
                        ret = new File(this.externalDir, "/data");
                        break;
                    case 7:
                        ret = new File(this.externalDir, "/guide");
                        break;
                    case 8:
                        ret = new File(this.externalDir, "/map");
                        break;
                    default:
                        ret = new File(this.externalDir, "/data");
                }
            }

            String path = ret.getAbsolutePath();
            String message = null;
            // The mount state is checked first, so no directories are created on unmounted
            // external storage.
            if(type >= 5 && !"mounted".equals(Environment.getExternalStorageState())){
                message = "error media is not mounted " + path;
            }else if(!ret.exists() && !ret.mkdirs()){
                message = "error creating project data folder " + path;
            }

            // space is compared in bytes against getFreeSpace; a space of 0 never fails this
            // check.
            if(message == null && ret.getFreeSpace() < space){
                long freeSpace = ret.getFreeSpace();
                message = "insufficient space for project data download: " + space +
                        " required, " + (freeSpace) + " available";
            }

            // Check if there is a failure.
            if(message != null){
                // Every failure ends in a null result; the cause is reported only in the log.
                Log.e("JGDatabaseManager", message);
                ret = null;
            }
            return ret;
        }

        return null;
    }

    /**
     * Creates a complete relative path for the given type and name
     * @param type The database type.
     * @param pathWithoutPrefix The path for the database without the parent path.
     * @return The new path
     */
    public String buildSubPath(int type, String pathWithoutPrefix){
        // Type 8 gets "/map/" and every other type gets "/guide/", the same split as buildPath.
        // Example: buildSubPath(8, "a.db") gives "/map/a.db".
        String prefix = "/guide/";
        if(type == 8){
            prefix = "/map/";
        }

        return prefix + pathWithoutPrefix;
    }

    /**
     *
     * Opens a database in a special path. One that is not the regular used data.
     *
     * @param type The type of the database; types below 5 use the internal data folder, the rest
     *             the external folder
     * @param pathInFolder The path for the db without the base data dir. The name of the db with possible directories
     *                     that are part of the path or down folder containers.
     * @return Returns null or the creates connection.
     */
    public JGDatabase openDatabase(int type, String pathInFolder){
        // Every call creates a new JGDatabase that is neither cached nor counted, so release does
        // not apply to it.
        if(type >= 0 && type < 9) {
            if(type < 5){
                // Internal types skip the mount check because they do not use external storage.
                return new JGDatabase(pathInFolder, this.dataDirFile ,false);
            } else{
                if (!"mounted".equals(Environment.getExternalStorageState())) {
                    String message = "error media is not mounted ";
                    Log.e("JGDatabaseManager", message);
                    return null;
                } else {
                    return new JGDatabase(pathInFolder, externalDir, true);
                }
            }
        }

        return null;
    }

    /**
     * Releases an acquired database and removes it from the list when it is no longer used.
     *
     * @param type The database type.
     * @param id The database id.
     */
    public void release(int type, int id){
        if(type >= 7 && type < 9){
            int subcribeIdx = type - 7;
            synchronized (this.openDatabases){
                int currentCount = this.openCounts[subcribeIdx].get(id, 0);
                // Releasing an id that was never acquired, or one already at zero, does nothing,
                // so the count never goes negative.
                if(currentCount > 0){
                    // Decrease the open count of this database.
                    this.openCounts[subcribeIdx].append(id, currentCount - 1);

                    // A count of 1 means this was the last holder, so the entry and its count are
                    // both removed; nothing here closes the connection.
                    if(currentCount < 2){
                        this.openDatabases[subcribeIdx].delete(id);
                        this.openCounts[subcribeIdx].delete(id);
                    }
                }
            }
        }else{
            String logTag = getClass().getSimpleName();
            Log.e(logTag, "Try to delete database to collection with invalid type: " + type);
        }
    }

    // Names other callers use for the methods above.
    public JGDatabase getDatabase(int type, int id) { return getOpenDatabase(type, id); }
    public JGDatabase getDatabase(int type, String pathInFolder) { return openDatabase(type, pathInFolder); }
    public JGDatabase openDatabase(int type, int id, String subPath) { return acquire(type, id, subPath); }
    public void releaseDatabase(int type, int id) { release(type, id); }
    public String getDatabaseKey(int type, String pathWithoutPrefix) { return buildSubPath(type, pathWithoutPrefix); }
    public String getFileByName(int type, String pathWithoutPrefix) { return buildSubPath(type, pathWithoutPrefix); }
    public String getItemDirectory(int type, int typeId) { return buildPath(type, typeId); }
    public File getTypeDirectory(int type, int space) { return getDirectory(type, space); }
}
