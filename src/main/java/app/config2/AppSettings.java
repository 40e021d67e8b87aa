package app.config2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import app.diag.MemoryManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Static class with the default options for each running mode.
 */
public abstract class AppSettings {
// =====================================================================================================
//      CONSTANTS
// =====================================================================================================
    /** Fixed debug flag. */
    public  static final boolean    DEBUG;

    static {
        DEBUG = false;
    }
// =====================================================================================================
// Defaults
// =====================================================================================================
    /** Maximum size for decoded images. */
    public static int maxImageWidth, maxImageHeight;
    /** Cache timeout, in miliseconds. */
    public static int cacheTimeout = 300000;
    /** Flag to keep the stored version instead of the requested one. */
    public static boolean cacheEnabled = true;
    /** Flag to indicate LOG support. */
    public static boolean logEnabled = true;
    /** Flag to indicate debug mode. */
    public static boolean debugMode;
    /** Debug task that recycles all the memory in use. */
    public static Runnable resetTask;
    /** Name of the server configuration. */
    public static String serverName;
    /** Flag to indicate access to remote data. */
    public static boolean useServer;
    /** Flag to indicate use of local data. */
    public static boolean useLocalData;
    /** Flag to indicate welcome screen presence. */
    public static boolean showWelcome;
    /** Flag to indicate log post option. */
    public static boolean sendLog;
    /** Flag to count an installed guide with a newer data version (state 5) as installed. */
    public static boolean acceptOutdated;

// =====================================================================================================
// Temporal clean flags only apply when version differs from previous
// =====================================================================================================
    /** Flag to delete the application database. */
    private static boolean clearDatabase;
    /** Flag to delete the projects database. */
    private static boolean clearProjects;
    /** Flag to delete the news database. */
    private static boolean clearNews;
    /** Flag to delete the projects update database. */
    private static boolean clearUpdateProjects;
    /** Flag to delete the log database. */
    private static boolean clearLogDatabase;
    /** Flag to delete temporary files. */
    private static boolean clearTempFiles;
    /** Flag to copy the application database to external storage. */
    private static boolean clearAppData;
    /** Cache for quick access. */
    private static SharedPreferences preferences;

// =====================================================================================================
//      PRIVATE METHODS
// =====================================================================================================
    @SuppressWarnings("SameParameterValue")
    private static void computeImageSize(float density, int heapSizeMB) {
        // Screens below 1.7 density always get 1024x1024, whatever the heap size.
        if (density < 1.7) {
            maxImageWidth = 1024;
            maxImageHeight = 1024;
        } else if (heapSizeMB <= 110 && (density <= 2.1 || heapSizeMB <= 80)) {
            maxImageWidth = 2048;
            maxImageHeight = heapSizeMB <= 40 ? 512 : 1024;
        } else {
            // Dense screens with large heaps decode up to 2048x2048.
            maxImageWidth = 2048;
            maxImageHeight = 2048;
        }
    }

    @SuppressWarnings("SameParameterValue")
    private static void copyDatabaseToExternal(String fileName, Context context) {
        final File srcDir = new File(context.getApplicationInfo().dataDir);
        final File dstDir = context.getExternalFilesDir(null);
        final File inputFile = new File(srcDir, fileName);
        final File outputFile = new File(dstDir, fileName);

        try {
            FileInputStream fis = new FileInputStream(inputFile);
            FileOutputStream fos = new FileOutputStream(outputFile);
            // Copies the whole file in one channel transfer; on failure the trace is printed and
            // the copy is left partial or absent.
            fis.getChannel().transferTo(0, fis.getChannel().size(), fos.getChannel());
            fis.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static SharedPreferences getPreferences() {return preferences;}

    /**
     * Update the application with the desired configuration for the requested version.
     *
     * @param version Running mode to apply.
     * @param context Context to use for resources, preferences and files.
     */
    public static void initialize(int version, Context context) {
        // 1) Calculate image maximum as function of device density and memory
        computeImageSize(context.getResources().getDisplayMetrics().density, (int)(MemoryManager.getInstance().getAvailableBytes()/1048576L));
        // 2) Load preferences and check for next launch
        if(preferences == null) preferences = context.getSharedPreferences("LeganesTecno", Context.MODE_PRIVATE);
        // On first launch no version is stored, so previous equals the requested version and
        // nothing is cleared.
        final int previous = preferences.getInt("version", version);
        // With cache enabled the stored version wins, so hasChanged is always false and the
        // requested version is ignored; only with cache disabled can a new version trigger
        // cleanup.
        final int currVersion = cacheEnabled?previous:version;
        final boolean hasChanged = previous != currVersion;
        // Removing this key makes the next check read server data again after a version change.
        if(hasChanged) preferences.edit().remove("checkServerData").apply();
        preferences.edit().putInt("version", currVersion).apply();

        // All clear flags are reset on every call, so a cleanup runs only in the call where the
        // version changed.
        clearDatabase  = hasChanged;
        clearProjects = hasChanged;
        clearUpdateProjects = hasChanged;
        clearLogDatabase = hasChanged;
        clearTempFiles = hasChanged;
        clearNews = false;
        showWelcome = true;
        sendLog = false;
        clearAppData = false;

        // Versions not listed here leave serverName, useServer and useLocalData at their previous
        // values.
        switch (currVersion) {
            case 4:
                showWelcome = false;
                serverName = "server_debug";
                useServer = true;
                useLocalData = false;
                break;
            case 3:
                serverName = "server";
                useServer = true;
                useLocalData = false;
                break;
            case 1:
                serverName = "server_calidad";
                useServer = true;
                useLocalData = false;
                break;
            case 0:
                // Version 0 works offline with a 10 second cache and installs the memory reset
                // task.
                cacheTimeout = 10000;
                serverName = "server_debug";
                useServer = false;
                useLocalData = false;
                // For reclaiming all used bytes for testing purposes
                resetTask = new Runnable() {
                    @Override
                    public void run() {
                        MemoryManager.getInstance().recycleAll();
                    }};
                break;
        }
        // Must run after the flags above are set, since it reads them.
        cleanupStoredData(context);
    }

    @SuppressWarnings("EmptyMethod")
    public static void refreshLayoutParams(View view) {
    	if(DEBUG) view.setLayoutParams(view.getLayoutParams());
    }

    /**
     * Delete the .tmp files of a data folder.
     *
     * @param internalPath The path for the resources files.
     * @param context The context to obtain a directory in system for storage (usually the application).
     */
    private static void deleteTempFiles(String internalPath, Context context) {
        final File systemDirectory = new File(context.getApplicationInfo().dataDir);
        final File dataFile = new File(systemDirectory, internalPath);
        if(dataFile.isDirectory()) {
            for (String file : dataFile.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".tmp");
                }
            })) {
                final File file1 = new File(dataFile, file);
                if (!file1.delete()) Log.w("LeganesTecno", "Can't delete file " + file);
            }
        }
    }

    /**
     * Remove contents of a resources folder.
     *
     * @param dataFile Folder to be emptied
     */
    private static void deleteFolderContents(File dataFile){
        if(dataFile.isDirectory()) {
            for (String file : dataFile.list()) {
                final File file1 = new File(dataFile, file);
                if (!file1.delete()) Log.w("LeganesTecno", "Can't delete file " + file);
            }
        }
    }

    /**
     * Delete files and folders:
     *      The data file
     *  and
     *      The contents of its resources folder.
     *
     * @param internalPath The path for the resources files.
     * @param context The context to obtain a directory in system for storage (usually the application).
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static void deleteDataFile(String internalPath, Context context) {
        // Delete the data file
        final File systemDirectory = new File(context.getApplicationInfo().dataDir);
        final File dataFile = new File(systemDirectory, internalPath);
        if (dataFile.exists()) {
            if (!dataFile.delete()) {
                Log.e("LeganesTecno", "Can´t delete file " + internalPath);
            }
        }
        // Also delete resources associated
        int extFile = internalPath.lastIndexOf(".");
        // Resources live beside the file with its extension swapped for "_res";
        // "/data/datosLog.db" gives "/data/datosLog_res". Only the folder's direct children are
        // deleted, not the folder itself.
        String internalFolder = (extFile > 0) ? internalPath.substring(0, extFile)+"_res":internalPath+"_res";
        File resFolder = new File(systemDirectory, internalFolder);
        // And all its folder contents
        if(resFolder.exists()) {
            deleteFolderContents( resFolder);
        }
    }
    private static void cleanupStoredData(Context context) {
    	// Copying runs before deleting so the application database can be saved before it is
    	// removed.
    	if(clearAppData) copyDatabaseToExternal("/data/datosAplicacion.db", context);
        if(clearDatabase) deleteDataFile("/data/datosAplicacion.db", context);
        if(clearProjects) deleteDataFile("/data/datosProyectos.db", context);
        if(clearUpdateProjects) deleteDataFile("/data/updateDatosProyectos.db", context);
        if(clearNews) deleteDataFile("/data/datosActualidad.db", context);
        if(clearLogDatabase) deleteDataFile("/data/datosLog.db", context);
        if(clearTempFiles) deleteTempFiles("/data", context);
    }

}
