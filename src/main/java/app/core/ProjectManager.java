/*
 * Runs app startup, server sync and guide downloads from one shared instance made by initialize.
 * start loads the stored install and user from database 0 on serverExecutor, migrates its schema
 * when needed, refreshes session data and, when welcome is shown, asks the server for app info.
 * Once a synced user reaches applyPendingCode, dataReady opens the checkServerData cycle. That
 * cycle stores target versions in SharedPreferences and walks checkPendingUpdates through content
 * data first, then news; each goes through an info request, a resumable file download and an
 * install. Guide downloads run one at a time from taskQueue on downloadExecutor, their status
 * choosing the next step in routeGuideTask, and many listener notifications are posted to
 * mainHandler.
 */
package app.core;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import app.cards.PoiCard;
import app.config.PlistSettings;
import app.config2.AppSettings;
import app.data.WelsaTra;
import app.data.SendaItem;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.diag.BitmapCache;
import app.diag.DialogQueue;
import app.diag.LogManager;
import app.welsatra.GuideDownload;
import app.welsatra.WelsaTraDownloader;
import app.welsatra.HttpRequest;
import app.welsatra.ServerConnection;
import app.welsatra.ServerListener;
import app.welsatra.ServerResponse;
import app.welsatra.TaskListenerAdapter;
import app.params.ParamMap;
import app.params.SerialExecutor;
import app.route2.RouteRepository;
import app.session.PurchaseList;
import app.session.SessionListener;
import app.session.SubscriptionList;
import app.session.User;
import app.session.UserSession;
import news.ContentFlags;

/**
 * Receives network status changes as the ServerListener set in start and user callbacks as
 * SessionListener; the one shared instance lives in the static field below.
 */
public class ProjectManager implements ServerListener, SessionListener {

    /**
     * Set once by initialize and never cleared, so getInstance returns null until initialize has
     * run.
     */
    private static ProjectManager instance;

    /**
     * A single shared runnable, so every check scheduled by scheduleServerCheck posts this same
     * checkServerData task onto serverExecutor.
     */
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            checkServerData();
        }
    };

    /**
     * Density from the constructor; loadSession replaces it with the stored 'scale' metadata when
     * that exists, and it feeds scaleFromDensity.
     */
    private float density;
    /**
     * Timestamp of a staged content update that autoUpdate held back in installDataFile.
     * applyDataVersion compares new server versions with the larger of this and the live
     * timestamp, so a staged version is not fetched twice; startDataLoad resets it to 0.
     */
    private int lastTimestamp = 0;
    private Handler mainHandler;
    /**
     * Connection to AppSettings.serverName; every request in this class goes through its
     * addRequest, and it reports network status back through onStateChanged.
     */
    private ServerConnection requestQueue;
    private RouteRepository dataStore;
    private DialogQueue analytics;
    private UserSession sessionManager;
    /**
     * ServerEventListener objects, walked by each notify method and by applyAppInfo.
     */
    private final ArrayList listeners;
    private DatabaseManager database;
    private ContentFlags newsData;
    /**
     * Sent as 'id' in every request; loadSession sets it to "0" for an unregistered install and
     * applyAppInfo stores the id the server returns.
     */
    private String installId;
    private String deviceName;
    /**
     * Result of scaleFromDensity, sent as 'escala' by requestAppInfo.
     */
    private int screenScale;
    /**
     * True when stored metadata held an install id other than "0"; it raises the getApp retry
     * delay from 2 seconds to 2 minutes.
     */
    private boolean installRegistered;
    /**
     * Stored app version, raised to at least 1.0 by loadSession; applyAppInfo compares the
     * server's version with it.
     */
    private float appVersion;

    /**
     * Set by prepareTask on every step when there is no connection; onStateChanged uses it to
     * resume the current task once the state becomes 1.
     */
    private boolean waitingForNetwork;
    /**
     * Last status from requestQueue; 1 means connected for isConnected, and 0 during a blocking
     * update is reported to listeners as stage -2.
     */
    private int state;
    /**
     * Becomes true once, in applyPendingCode; server checks and redeem requests wait for it.
     */
    private boolean dataReady;

    private boolean checkStarted;
    /**
     * True while the content data is not usable because dataStore.refresh or an import failed; in
     * that state a downloaded data file is imported directly instead of staged.
     */
    private boolean updateInProgress;
    /**
     * While set, installNewsFile leaves a validated news update uncommitted.
     */
    private boolean newsLocked;
    /**
     * When true, a staged content update waits for tryStartUpdate(true); when false,
     * installDataFile loads it at once.
     */
    private boolean autoUpdate;
    /**
     * Lets restoreState restore analytics only on its first call.
     */
    private boolean firstRun;
    private boolean analyticsEnabled;
    /**
     * Stage passed to listeners through notifyStateChanged: start sets 1, a successful refresh 3,
     * a data load or import 4, a blocking data download 2, and a failure -1.
     */
    private int connectionState;
    /**
     * News stage sent to onNamesResolved: checkPendingUpdates sets 2 when a news version is
     * pending, and installNewsFile passes through 3 and refreshNewsSet returns it to 1.
     */
    private int mode;
    /**
     * Last stage sent through onStage; addListener hands it to each new listener at once.
     */
    private int notifiedState;

    /**
     * Serial queue for session loading, server checks, redeem work and data installs, so these
     * never overlap.
     */
    private SerialExecutor serverExecutor;
    /**
     * Serial queue for guide download steps; its monitor also guards the read in getGuideDownload.
     */
    private final SerialExecutor downloadExecutor;
    /**
     * Guides waiting to download, in order; its monitor also guards currentTask and busy in the
     * queue methods.
     */
    private final ArrayDeque taskQueue;
    /**
     * Guide whose download is running; isInQueue counts it as queued and finishGuideTask clears it
     * on cancel.
     */
    private SendaItem currentTask;
    /**
     * Redeem code held while connected but before dataReady; saveState and restoreState keep it
     * across a restart of the screen.
     */
    private String pendingApplyCode;
    /**
     * Combined with busy and removingGuide into WelsaTraDownloader.setEnabled: the downloader is
     * enabled only when downloads are enabled, no guide step runs and no guide is being removed.
     */
    private boolean downloadsEnabled;
    /**
     * While set, or while wifiOnly holds, new downloads get limit 3 and a download without a
     * chosen connection waits instead of asking listeners.
     */
    private boolean downloadsPaused;
    private boolean removingGuide;
    /**
     * Read once from the 'onlyWifi' preference in the constructor.
     */
    private boolean wifiOnly;
    /**
     * True when the current download needs a better network type than the present one, so routing
     * waits.
     */
    private boolean deferred;
    /**
     * True while currentTask runs; processQueue starts nothing new until a finish or cancel clears
     * it.
     */
    private boolean busy;
    /**
     * True when the user holds an install code; processQueue starts downloads only then.
     */
    private boolean loggedIn;

    /**
     * Builds everything idle; no network work starts until start is called.
     */
    public ProjectManager(float density) {
        this.density = density;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.database = DatabaseManager.getInstance();
        this.requestQueue = new ServerConnection(AppSettings.serverName);
        this.newsData = new ContentFlags();
        this.dataStore = new RouteRepository();
        this.analytics = new DialogQueue();
        this.analyticsEnabled = true;
        this.firstRun = true;
        this.sessionManager = new UserSession();
        this.listeners = new ArrayList();
        this.waitingForNetwork = false;
        this.checkStarted = false;
        this.dataReady = false;
        this.connectionState = 0;
        this.mode = 1;
        this.notifiedState = 0;
        this.serverExecutor = new SerialExecutor("serverManagerQueue");
        this.downloadExecutor = new SerialExecutor("downloadsQueue");
        this.currentTask = null;
        this.taskQueue = new ArrayDeque();
        // A later change of the preference does not reach this field.
        this.wifiOnly = AppSettings.getPreferences().getBoolean("onlyWifi", false);
        this.downloadsPaused = false;
        this.deferred = false;
        this.busy = false;
        this.loggedIn = false;
        this.downloadsEnabled = true;
        this.removingGuide = false;
        // The field starts false, so this sets autoUpdate and calls tryStartUpdate(false), which
        // returns false at once because autoUpdate is now set.
        setAutoUpdate(true);
    }

    /**
     * Null until initialize has run.
     */
    public static ProjectManager getInstance() {
        return instance;
    }

    /**
     * Posts onNamesResolved only on a real change, so setMode(3) then setMode(1) reaches listeners
     * as two events while a repeated value is dropped.
     */
    private synchronized void setMode(int newMode, Set contentNames) {
        if (mode != newMode) {
            mode = newMode;
            notifyDataState(newMode, contentNames);
        }
    }

    /**
     * Only a real change reaches notifyStateChanged, which may still report -2 in place of the new
     * value.
     */
    private synchronized void setConnectionState(int newState) {
        if (connectionState != newState) {
            connectionState = newState;
            notifyStateChanged();
        }
    }

    /**
     * Runs its body at most once: sets dataReady, starts the first server check and then replays a
     * redeem code saved before data was ready. dataReady must be set first because applyRedeemCode
     * only sends once it is true.
     */
    private void applyPendingCode() {
        if (!dataReady) {
            dataReady = true;
            scheduleServerCheck();
            String code = pendingApplyCode;
            if (code != null) {
                applyRedeemCode(code);
                pendingApplyCode = null;
            }
        }
    }

    /**
     * A second call keeps the first instance and ignores its density.
     */
    public static void initialize(float density) {
        if (instance == null) {
            instance = new ProjectManager(density);
        }
    }

    // Dispatches a queued guide to the step matching its download status.
    private void routeGuideTask(SendaItem task) {
        if (task != null && task.getDownloadTask() != null) {
            int status = task.getDownloadTask().getStatus();
            // Status 1 requests guide info, 3 downloads the file, 4 the purchases, 5 the map data
            // or extra, 6 installs and -1 cleans up a cancel; other values do nothing.
            switch (status) {
                case 1:
                    requestGuideInfo(task);
                    break;
                case 3:
                    downloadGuideFiles(task);
                    break;
                case 6:
                    installGuide(task);
                    break;
                case 4:
                    prepareAssetDownload(task);
                    break;
                case 5:
                    downloadWelsaTra(task);
                    break;
                case -1:
                    finishGuideTask(task);
                    break;
            }
        } else {
            // A null task or one without a download starts the next queued guide instead.
            processQueue();
        }
    }

    /**
     * Clears stored update targets for content and/or news, then either drops the checkServerData
     * marker and schedules a fresh check, or resumes checkPendingUpdates with what is left. For
     * example resetData(true, false, false) after a rejected data file forgets the content target
     * but still proceeds to a pending news update.
     */
    private void resetData(boolean resetContent, boolean resetNews, boolean checkServer) {
        SharedPreferences prefs = AppSettings.getPreferences();
        if (resetContent) {
            prefs.edit().remove("projectDataVersion").remove("projectCompatibleVersion").remove("dataDownloadCode").remove("dataFullVersion").remove("dataDownloadSize").apply();
            dataStore.resetState();
        }
        if (resetNews) {
            prefs.edit().remove("newsDataVersion").remove("newsDownloadCode").remove("newsFullVersion").remove("newsDownloadSize").apply();
            newsData.reset();
        }
        if (checkServer) {
            prefs.edit().remove("checkServerData").apply();
            scheduleServerCheck();
        } else {
            checkPendingUpdates(prefs);
        }
    }

    /**
     * Sends consumeRedeemCode only when data is ready and a user exists; while connected but not
     * ready the code is kept for applyPendingCode, and otherwise listeners get response 5.
     */
    private void applyRedeemCode(String code) {
        User user = sessionManager.getUser();
        if (dataReady && user != null) {
            HashMap params = HttpRequest.buildParams(new String[]{"tipo", "consumeRedeemCode", "id", installId,
                    "idUser", String.valueOf(user.getUserId()), "install_code", String.valueOf(user.getInstallCode()),
                    "redeem_code", code});
            HttpRequest request = new HttpRequest(0, 1, params);
            request.setListener(new TaskListenerAdapter() {
                // Allows two resends: the first failure leaves 2, the second 1, and the third
                // reaches 0 and stops, so at most three attempts.
                private int retries = 3;

                @Override
                public void onSuccess(HttpRequest task, ServerResponse response) {
                    // The answer is applied on serverExecutor so user changes stay in order with
                    // other session work.
                    serverExecutor.execute(new Runnable() {
                        public void run() {
                            applySessionLogin(response);
                        }
                    });
                }

                @Override
                public void onError(HttpRequest task, int status, int errorCode, ParamMap info) {
                    boolean retry = (--retries > 0);
                    // Status 4 with codes 43 to 46 is a final answer mapped to listener codes 1 to
                    // 4; other status 4 errors are resent while retries remain.
                    if (status == 4) {
                        if (errorCode >= 43 && errorCode <= 46) {
                            switch (errorCode) {
                                case 43:
                                    notifyListeners(1, info);
                                    break;
                                case 44:
                                    notifyListeners(2, info);
                                    break;
                                case 45:
                                    notifyListeners(3, info);
                                    break;
                                case 46:
                                    notifyListeners(4, info);
                                    break;
                            }
                            return;
                        }
                    } else if (retry) {
                        // Outside status 4, only status 3 is resent.
                        retry = status == 3;
                    }
                    if (retry) {
                        // Resends the same request after two seconds.
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                requestQueue.addRequest(task);
                            }
                        }, 2000L);
                    }
                }
            });
            requestQueue.addRequest(request);
        } else if (state == 1) {
            pendingApplyCode = code;
        } else {
            notifyListeners(5, null);
        }
    }

    private void scheduleServerCheck() {
        // Nothing happens before dataReady.
        if (dataReady) {
            serverExecutor.execute(reloadTask);
        }
    }

    /**
     * Guides are matched by their getTarget() value, not by object identity. The running task
     * counts as queued.
     */
    private boolean isInQueue(SendaItem task) {
        Iterator it = taskQueue.iterator();
        while (it.hasNext()) {
            if (((Integer) ((SendaItem) it.next()).getTarget()).equals(task.getTarget())) {
                return true;
            }
        }
        return currentTask != null && ((Integer) currentTask.getTarget()).equals(task.getTarget());
    }

    // Applies the schema migrations newer than the stored database version.
    private void upgradeDatabase(JGDatabase db, int fromVersion) {
        // All steps run in one transaction; if it cannot begin, the upgrade is skipped and the
        // stored version stays, so the next start tries again.
        if (db.beginTransaction()) {
            // Steps fall through, so a database at version 2 receives the changes for 3 through 7
            // in order.
            if (fromVersion < 2) {
                db.execSql("ALTER TABLE download ADD COLUMN programId TEXT");
                db.execSql("ALTER TABLE download ADD COLUMN areaId TEXT");
                db.execSql("ALTER TABLE download ADD COLUMN routeData INTEGER DEFAULT 0");
                db.execSql("ALTER TABLE download ADD COLUMN connection INTEGER DEFAULT 0");
                // Rows existing before version 2 get connection 1, while rows added later default
                // to 0.
                ContentValues values = new ContentValues(1);
                values.put("connection", Integer.valueOf(1));
                db.updateRows("download", values, null);
            }
            if (fromVersion < 3) {
                db.execSql("ALTER TABLE download ADD COLUMN extraSize INTEGER DEFAULT 0");
            }
            if (fromVersion < 4) {
                db.execSql("ALTER TABLE guias ADD COLUMN removed BOOL DEFAULT 0");
                db.execSql("ALTER TABLE download ADD COLUMN purchasesSize INTEGER DEFAULT 0");
                db.execSql("ALTER TABLE download ADD COLUMN purchases TEXT DEFAULT ''");
                db.execSql("ALTER TABLE download ADD COLUMN pendingPurchases TEXT DEFAULT ''");
                db.execSql("ALTER TABLE download ADD COLUMN downloadedPurchases BOOL DEFAULT 1");
            }
            if (fromVersion < 5) {
                db.execSql("ALTER TABLE download ADD COLUMN action TEXT DEFAULT ''");
                db.execSql("ALTER TABLE users ADD COLUMN purchases TEXT DEFAULT ''");
                db.execSql("ALTER TABLE guias ADD COLUMN card TEXT DEFAULT ''");
                db.execSql("ALTER TABLE guias ADD COLUMN openType INTEGER DEFAULT 0");
                db.execSql("CREATE TABLE packages (id_guia INTEGER NOT NULL, id_package TEXT NOT NULL, size INTEGER NOT NULL, downloaded BOOL NOT NULL, PRIMARY KEY (id_guia, id_package))");
            }
            if (fromVersion < 6) {
                db.execSql(String.format(Locale.ENGLISH, "ALTER TABLE guias ADD COLUMN cardType INTEGER DEFAULT %d", Integer.valueOf(0)));
            }
            if (fromVersion < 7) {
                db.execSql("ALTER TABLE guias ADD COLUMN deferred BOOL DEFAULT 0");
            }
            // Stores the plist's dataVersion ("6" when unset), which loadSession compares with on
            // the next start.
            db.putMetadataValue("version", PlistSettings.getInstance().getString("dataVersion", "6"));
            db.commitTransaction();
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Gives each queued download its 1-based place through setLastStatus, skipping tasks without a
     * download; three queued guides get 1, 2 and 3.
     */
    private void renumberQueue() {
        int position = 1;
        Iterator it = taskQueue.iterator();
        while (it.hasNext()) {
            GuideDownload download = ((SendaItem) it.next()).getDownloadTask();
            if (download != null) {
                download.setLastStatus(position);
                position++;
            }
        }
    }

    /**
     * Completes any removal that markGuideRemoved flagged in guias, calling removeGuide for each;
     * that deletes the row, so each is handled once.
     */
    private void loadRemovedGuides() {
        JGDatabase db = database.getDatabase(0);
        if (db != null && db.open()) {
            Cursor2 cursor = db.rawQuery("SELECT id_guia, base FROM guias WHERE removed");
            while (cursor.moveToNext()) {
                removeGuide(cursor.getInt(0), cursor.getString(1));
            }
            cursor.close();
            db.close();
        }
    }

    /**
     * Brand and model, cut to 80 characters, are sent as 'device' by requestAppInfo.
     */
    private void collectDeviceInfo() {
        this.deviceName = String.format("%s %s", Build.BRAND, Build.MODEL);
        if (deviceName.length() > 80) {
            deviceName = deviceName.substring(0, 80);
        }
        // Uses the density that loadSession may have replaced with the stored scale.
        this.screenScale = scaleFromDensity((float) density);
    }

    // Returns the download if it may proceed now; a download with no connection chosen
    // on a slower network waits for a listener's choice or for wifi.
    private GuideDownload prepareTask(SendaItem task) {
        GuideDownload download = getGuideDownload(task);
        // Updated on every step so onStateChanged can resume this task when the network returns.
        waitingForNetwork = !isConnected();
        if (download == null || download.getStatus() == -1 || waitingForNetwork) {
            return null;
        }
        // A download with a connection already chosen, or a network type of 3 or more, proceeds at
        // once.
        if (download.getConnection() != -1 || requestQueue.getNetworkType() >= 3) {
            return download;
        }
        // Paused or wifi-only: the connection becomes 3 and deferred is set, so processQueue and
        // routeIfAllowed hold the task until the network type reaches 3.
        if (downloadsPaused || wifiOnly) {
            download.setConnection(3);
            deferred = true;
        } else {
            // Otherwise the TransferFinishTask callback is attached and listeners are asked on the
            // main thread; the loop stops at the first listener whose shouldRetry returns true,
            // and if none does the connection is set to 1.
            download.setCallback(new TransferFinishTask(this, download, task));
            mainHandler.post(new Runnable() {
                public void run() {
                    Iterator it = listeners.iterator();
                    while (it.hasNext()) {
                        ServerEventListener listener = (ServerEventListener) it.next();
                        if (listener.shouldRetry(ProjectManager.this, task)) {
                            return;
                        }
                    }
                    download.setConnection(1);
                }
            });
        }
        // Null makes every calling step stop here without acting.
        return null;
    }

    /**
     * Advances the update chain stored in preferences: content data first, then news. Within each,
     * a stored download code means the file is fetched; without one, the update info is requested.
     * With no target at all, the marker is cleared and the next check is scheduled after 10
     * seconds during a blocking update, or after AppSettings.cacheTimeout otherwise.
     */
    private void checkPendingUpdates(SharedPreferences prefs) {
        if (prefs.contains("projectDataVersion")) {
            dataStore.markUpdatePending();
            if (prefs.contains("dataDownloadCode")) {
                downloadDataFile(prefs);
            } else {
                checkDataUpdate(prefs);
            }
        } else if (prefs.contains("newsDataVersion")) {
            // Mode 2 tells listeners a news update is pending.
            setMode(2, null);
            newsData.markPending();
            if (prefs.contains("newsDownloadCode")) {
                downloadNewsData(prefs);
            } else {
                checkNewsUpdate(prefs);
            }
        } else {
            SharedPreferences.Editor editor = AppSettings.getPreferences().edit();
            editor.remove("checkServerData");
            editor.apply();
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    scheduleServerCheck();
                }
            }, updateInProgress ? 10000L : AppSettings.cacheTimeout);
        }
    }

    private void applyDataVersion(ServerResponse response, long timestamp) {
        // Logs up to this timestamp went with the check, so the server's 'data' flag lets them be
        // deleted; a negative timestamp means none were attached.
        if (timestamp >= 0L && response.getBoolean("data", false)) {
            LogManager.getInstance().deleteUpTo(timestamp);
        }
        SharedPreferences.Editor editor = AppSettings.getPreferences().edit();
        // Only at sync state 0 is a new content target stored: when isUpToDate is true, or the
        // server version beats both the live and staged timestamps. With live 100 and staged 120,
        // server 130 is stored while server 115 is ignored.
        if (dataStore.getSyncState() == 0) {
            int version = response.getInt("versionData", dataStore.getTimestamp());
            if (dataStore.isUpToDate() || Math.max(dataStore.getTimestamp(), lastTimestamp) < version) {
                boolean compatible = response.getBoolean("compatibleData", false);
                editor.putBoolean("checkServerData", true);
                editor.putInt("projectDataVersion", version);
                editor.putBoolean("projectCompatibleVersion", compatible);
                dataStore.markUpdatePending();
            }
        }
        // News is checked only when it is not loaded and database 5 is available; the server's
        // seconds become milliseconds here, so 1.5 gives 1500.
        if (!newsData.isLoaded() && database.isAvailable(5)) {
            long timestampNews = (long) (response.getDouble("timestampNews", 0.0) * 1000.0);
            if (newsData.getTimestamp() < timestampNews) {
                editor.putBoolean("checkServerData", true);
                editor.putLong("newsDataVersion", timestampNews);
                newsData.markPending();
            }
        }
        // Both targets are written in one edit before the chain starts; with nothing stored the
        // chain just schedules the next check.
        editor.apply();
        checkPendingUpdates(AppSettings.getPreferences());
    }

    /**
     * Logs in again as the stored user; false when there is none.
     */
    private boolean refreshSession() {
        if (sessionManager.getUser() != null) {
            loginSession(sessionManager.getUser());
            return true;
        }
        return false;
    }

    /**
     * News timestamps are kept in milliseconds and sent in seconds through the 0.001 factor;
     * without a stored target the call returns to checkPendingUpdates.
     */
    private void checkNewsUpdate(SharedPreferences prefs) {
        if (prefs.contains("newsDataVersion")) {
            HashMap params = HttpRequest.buildParams(new String[]{"tipo", "updateInfoNews", "id", installId,
                    "scale", String.valueOf(scaleFromDensity((float) BitmapCache.getInstance().getSizeScale())),
                    "fromTimeStamp", String.valueOf(newsData.getTimestamp() * 0.001),
                    "toTimeStamp", String.valueOf(prefs.getLong("newsDataVersion", 0L) * 0.001),
                    "fields", newsData.getFields()});
            HttpRequest request = new HttpRequest(0, 1, params);
            request.setMultipart(true);
            request.setPriority(5);
            request.setListener(new NewsPrefsListener(this, prefs));
            requestQueue.addRequest(request);
        } else {
            checkPendingUpdates(prefs);
        }
    }

    /**
     * Asks for the change from the live data version to the stored target; the same preferences go
     * to PrefsCheckListener with the answer.
     */
    private void checkDataUpdate(SharedPreferences prefs) {
        int toVersion = prefs.getInt("projectDataVersion", 0);
        boolean compatible = prefs.getBoolean("projectCompatibleVersion", false);
        HashMap params = HttpRequest.buildParams(new String[]{"tipo", "updateInfoData",
                "id", installId, "fromDataVersion", String.valueOf(dataStore.getTimestamp()),
                "toDataVersion", String.valueOf(toVersion), "compatible", compatible ? "1" : "0"});
        HttpRequest request = new HttpRequest(0, 1, params);
        request.setPriority(0);
        request.setListener(new PrefsCheckListener(this, prefs));
        requestQueue.addRequest(request);
    }

    private void onGuideError(SendaItem task, int error) {
        // Errors 15 and 16 start a new login and leave the task in place; any other error cancels
        // it.
        if (error == 15 || error == 16) {
            refreshSession();
            return;
        }
        cancelDownload(task);
        // Error 10006, sent when refreshSessionData reloads the queue, reaches neither analytics
        // nor listeners.
        if (error != 10006) {
            if (analyticsEnabled) {
                Bundle bundle = new Bundle();
                bundle.putInt("guideId", (Integer) task.getTarget());
                bundle.putInt("errorType", error);
                analytics.enqueue(1, bundle);
            }
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((ServerEventListener) it.next()).onRequestStart(this, task, error);
            }
        }
    }

    /**
     * During a blocking update the file is imported directly and the data reloaded, and any
     * failure resets both targets and forces a new check. Otherwise the file is staged with
     * prepareUpdate and its targets are moved out of preferences; it is loaded at once unless
     * autoUpdate holds it, in which case its timestamp goes into lastTimestamp.
     */
    private void installDataFile(File dataFile) {
        if (updateInProgress) {
            if (dataStore.importDatabase(dataFile)) {
                setConnectionState(4);
                // Stays in progress when the reload fails, which leads to the reset below.
                updateInProgress = !dataStore.refresh(false);
            } else {
                updateInProgress = true;
            }
            if (updateInProgress) {
                resetData(true, true, true);
                return;
            }
            setConnectionState(1);
            refreshSessionData(true, true);
            setConnectionState(3);
        } else if (dataStore.prepareUpdate(dataFile)) {
            // Carries dataFullVersion (default true) over as updateFullVersion before the target
            // keys are removed.
            AppSettings.getPreferences().edit().putBoolean("updateFullVersion", AppSettings.getPreferences().getBoolean("dataFullVersion", true))
                    .remove("projectDataVersion").remove("projectCompatibleVersion").remove("dataFullVersion")
                    .remove("dataDownloadCode").remove("dataDownloadSize").apply();
            boolean startIndefinite = true;
            synchronized (this) {
                if (!autoUpdate) {
                    setConnectionState(4);
                } else {
                    startIndefinite = false;
                }
            }
            if (startIndefinite) {
                startDataLoad();
            } else {
                JGDatabase updateDb = DatabaseManager.getInstance().getDatabase(2);
                lastTimestamp = updateDb.getMetadata().getIntOr("timestamp", 0);
            }
            checkPendingUpdates(AppSettings.getPreferences());
            return;
        } else {
            // A file that prepareUpdate rejects is deleted, and only the content target is reset
            // so the chain can move on.
            if (!dataFile.delete()) {
                Log.w("JGProjectManager", "unable to delete update file :" + dataFile.getAbsolutePath());
            }
        }
        resetData(true, false, false);
    }

    /**
     * Reports device, scale, OS level, data and news versions with getApp; the answer goes to
     * applyAppInfo.
     */
    private void requestAppInfo() {
        HashMap params = HttpRequest.buildParams(new String[]{"tipo", "getApp", "id", installId, "idApp",
                requestQueue.getAppId(), "escala", String.valueOf(screenScale), "device", deviceName, "versionData",
                String.valueOf(dataStore.getTimestamp()), "osVersion", String.valueOf(Build.VERSION.SDK_INT),
                "news", String.valueOf(newsData.getVersion()), "appVersion", String.valueOf(1.0F)});
        HttpRequest request = new HttpRequest(0, 1, params);
        request.setPriority(0);
        request.setListener(new TaskListenerAdapter() {
            public void onSuccess(HttpRequest task, ServerResponse response) {
                applyAppInfo(response);
            }

            @Override
            public void onError(final HttpRequest task, int status, int errorCode, ParamMap info) {
                // Only status 3 and 4 are resent: codes 408 and 409 after 5 seconds, otherwise
                // after 2 minutes for a registered install or 2 seconds for a new one.
                if (status == 4 || status == 3) {
                    int delay;
                    if (errorCode == 408 || errorCode == 409) {
                        delay = 5000;
                    } else if (installRegistered) {
                        delay = 120000;
                    } else {
                        delay = 2000;
                    }

                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            requestQueue.addRequest(task);
                        }
                    }, delay);
                }
            }
        });
        requestQueue.addRequest(request);
    }

    private void installNewsFile(File newsFile, String downloadCode) {
        // The server is told the download finished before the file is installed here.
        HashMap params = HttpRequest.buildParams(new String[]{"tipo", "downloadOkNews", "id", installId, "codDescarga", downloadCode});
        HttpRequest request = new HttpRequest(0, 1, params);
        requestQueue.addRequest(request);
        // A pending update is installed at once and modes 3 then 1 are sent; otherwise a file that
        // validates is committed unless newsLocked holds, and one that fails is deleted and both
        // targets reset.
        if (newsData.isPendingUpdate()) {
            newsData.installFile(newsFile);
            newsData.setNames(null);
            setMode(3, null);
            setMode(1, null);
        } else if (newsData.validateFile(newsFile)) {
            // Carries newsFullVersion (default true) over as updateFullVersionNews before the news
            // target keys are removed.
            AppSettings.getPreferences().edit().putBoolean("updateFullVersionNews", AppSettings.getPreferences().getBoolean("newsFullVersion", true))
                    .remove("newsDataVersion").remove("newsFullVersion").remove("newsDownloadCode").remove("newsDownloadSize").apply();
            boolean refreshNews = false;
            synchronized (this) {
                if (!newsLocked) {
                    setMode(3, null);
                    newsData.commitUpdate();
                    refreshNews = true;
                }
            }
            if (refreshNews) {
                refreshNewsSet();
            }
            checkPendingUpdates(AppSettings.getPreferences());
        } else {
            if (!newsFile.delete()) {
                Log.w("JGProjectManager", "unable to delete news update file :" + newsFile.getAbsolutePath());
            }
            resetData(true, true, false);
        }
    }

    /**
     * Order: finish flagged removals, drop canceled downloads, then schedule map cleanup for the
     * maps still referenced.
     */
    private void initializeStorage() {
        loadRemovedGuides();
        cleanCanceledDownloads();
        loadGuideMaps();
    }

    /**
     * loggedIn follows the install code from the server answer, and setUser's result decides
     * whether stored downloads are reloaded. A synced user then unlocks server checks through
     * applyPendingCode.
     */
    private void applyLogin(ServerResponse response, User user) {
        user.applyRemote(response);
        loggedIn = user.getInstallCode() != null;
        user.save(database.getDatabase(0));
        refreshSessionData(sessionManager.setUser(user), false);
        if (user.isSynced()) {
            applyPendingCode();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                User current = sessionManager.getUser();
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    ((ServerEventListener) it.next()).onConfigLoaded(ProjectManager.this, current);
                }
            }
        });
    }

    private void checkServerData() {
        // While an earlier cycle's marker is stored, that chain is resumed instead of asking the
        // server again.
        if (AppSettings.getPreferences().contains("checkServerData")) {
            checkPendingUpdates(AppSettings.getPreferences());
            return;
        }
        // Old targets are cleared first so applyDataVersion works only from this answer.
        clearUpdatePrefs();
        HashMap params = HttpRequest.buildParams(new String[]{"tipo", "checkServerData", "id",
                installId, "versionData", String.valueOf(dataStore.getTimestamp()),
                "runningTime", String.valueOf(LogManager.getInstance().getRunningTime() * 0.001),
                "timeStamp", String.valueOf(newsData.getTimestamp() * 0.001)});
        HttpRequest request = new HttpRequest(0, 1, params);
        Pair pair = LogManager.getInstance().exportLogs();
        // Logs are attached as multipart 'data' only when exportLogs gives a timestamp of 0 or
        // more; the pair then travels to applyDataVersion, which deletes the sent logs.
        if ((Long) pair.first >= 0L) {
            request.setMultipart(true);
            request.addParam("data", (String) pair.second);
        }
        request.setPriority(0);
        request.setListener(new PairDownloadListener(this, pair));
        requestQueue.addRequest(request);
    }

    /**
     * Removes the partial temp database named after the download code and the download row; a
     * retained extra is released first.
     */
    private void deleteGuideFiles(GuideDownload download) {
        if (download.isRetainedExtra()) {
            WelsaTraDownloader.releaseGuide(download.getItemId());
        }
        if (download.getDownloadCode() != null) {
            JGDatabase update = database.openDatabase(7, database.getFileByName(7, download.getDownloadCode() + ".tmp"));
            if (update.exists()) {
                update.deleteDatabase();
            }
        }
        JGDatabase app = database.getDatabase(0);
        if (app != null && app.open()) {
            app.execSql("DELETE FROM download WHERE id = " + download.getDownloadId());
            app.close();
        }
    }

    private void removeGuide(final int itemId, String baseName) {
        // Setting the flag and re-applying setDownloadsEnabled with its unchanged value turns the
        // downloader off while files are deleted; the same call after the flag is cleared turns it
        // back on.
        removingGuide = true;
        setDownloadsEnabled(downloadsEnabled);
        JGDatabase guide = database.openDatabase(7, database.getFileByName(7, baseName));
        if (guide.exists()) {
            guide.deleteDatabase();
        }
        WelsaTraDownloader.releaseGuide(itemId);
        JGDatabase app = database.getDatabase(0);
        if (app != null && app.open()) {
            app.deleteRows("guias", "id_guia = " + itemId, null);
            app.close();
        }
        removingGuide = false;
        setDownloadsEnabled(downloadsEnabled);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    ((ServerEventListener) it.next()).onStatus(ProjectManager.this, itemId);
                }
            }
        });
    }

    /**
     * For each canceled download, deletes its temp database and row. When extra map data had been
     * downloaded, the map's temp file is deleted once per map id, tracked in the SparseIntArray,
     * and each such map later gets a cleanup.
     */
    private void cleanCanceledDownloads() {
        JGDatabase app = database.getDatabase(0);
        if (app != null && app.open()) {
            Cursor2 cursor = app.rawQuery("SELECT * FROM download WHERE canceled = 1");
            SparseIntArray map = new SparseIntArray();
            while (cursor.moveToNext()) {
                GuideDownload download = new GuideDownload(cursor);
                if (download.getDownloadCode() != null) {
                    JGDatabase temp = database.openDatabase(7, database.getFileByName(7, download.getDownloadCode() + ".tmp"));
                    if (temp.exists()) {
                        if (download.hasExtra() && download.isDownloadedData()) {
                            WelsaTraDownloader mapDl = new WelsaTraDownloader(temp.getMetadata());
                            if (map.get(mapDl.getMapId(), 0) == 0) {
                                mapDl.deleteTempFile();
                                map.put(mapDl.getMapId(), 1);
                            }
                        }
                        temp.deleteDatabase();
                    }
                }
                app.execSql("DELETE FROM download WHERE id = " + download.getDownloadId());
            }
            cursor.close();
            app.close();
            if (map.size() > 0) {
                for (int i = 0; i < map.size(); i++) {
                    WelsaTraDownloader.scheduleCleanup(map.keyAt(i));
                }
            }
            WelsaTraDownloader.setEnabled(downloadsEnabled && !busy && !removingGuide);
        }
    }

    private void clearUpdatePrefs() {
        AppSettings.getPreferences().edit().remove("projectDataVersion").remove("projectCompatibleVersion")
                .remove("dataDownloadCode").remove("dataDownloadSize").remove("newsDataVersion").apply();
    }

    private void finishGuideTask(SendaItem task) {
        GuideDownload download = task.getDownloadTask();
        boolean hadCode;
        // Only downloads for which canResume returns true are canceled; others are left untouched.
        if (download != null && download.canResume()) {
            synchronized (taskQueue) {
                // Read before cancel, so the file cleanup below depends on the state before
                // canceling.
                hadCode = download.hasDownloadCode();
                download.cancel();
                // Canceling the running task frees the slot and starts the next one; a queued task
                // is removed and the rest renumbered.
                if (currentTask == task) {
                    currentTask = null;
                    busy = false;
                    processQueue();
                } else if (taskQueue.contains(task)) {
                    taskQueue.remove(task);
                    renumberQueue();
                }
            }
            if (hadCode) {
                deleteGuideFiles(download);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator it = listeners.iterator();
                    while (it.hasNext()) {
                        ((ServerEventListener) it.next()).onTransferReady(ProjectManager.this, task, download);
                    }
                }
            });
        }
    }

    /**
     * For a guide with limited extra map data, ensures the map directory and the guide's temp file
     * exist, reads the map details from that file, asks the server for urlMap and urlPackage and
     * starts the map download; other guides go straight to startDownload.
     */
    private void downloadWelsaTra(SendaItem task) {
        final GuideDownload download = prepareTask(task);
        if (download != null) {
            if (download.hasExtra() && !download.isExtraUnlimited()) {
                File mapDir = database.getTypeDirectory(8, 0);
                // Error 10001 means no map directory, 10005 that it could not be created, and
                // 10004 that the map downloader is not ready.
                if (mapDir == null) {
                    notifyError(task, 10001);
                } else if (!mapDir.exists() && !mapDir.mkdirs()) {
                    notifyError(task, 10005);
                } else if (prepareTempFile(task)) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            download.setProgress(1.0f);
                        }
                    });
                    final WelsaTraDownloader downloader = openTempFile(task);
                    if (downloader == null || downloader.getStatus() != 0) {
                        notifyError(task, 10004);
                        return;
                    }
                    downloader.setListener(new TransferProgressListener(this, download, task));
                    download.setMapDownload(downloader);
                    HttpRequest request = download.requestMapDownload(installId);
                    request.setListener(new TaskListenerAdapter() {
                        public void onSuccess(HttpRequest mapRequest, ServerResponse response) {
                            String urlMap = requestQueue.resolveUrl(response.getString("urlMap", ""));
                            String urlPackage = requestQueue.resolveUrl(response.getString("urlPackage", null));
                            downloader.start(urlMap, urlPackage, requestQueue, download.getConnection(), 2);
                        }

                        @Override
                        public void onError(final HttpRequest failedRequest, int status, int errorCode, ParamMap info) {
                            // Status 4 fails the guide; any other error resends the request after
                            // 60 seconds.
                            if (status == 4) {
                                onGuideError(task, 10004);
                            } else {
                                mainHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        requestQueue.addRequest(failedRequest);
                                    }
                                }, 60000L);
                            }
                        }
                    });
                    requestQueue.addRequest(request);
                }
            } else {
                startDownload(task);
            }
        }
    }

    /**
     * Resumes by comparing the file length with the expected size: size 5000 with 3000 bytes on
     * disk sends requestGuideFile, while 5000 or more on disk goes straight to syncGuide.
     */
    private void downloadGuideFiles(SendaItem task) {
        GuideDownload download = prepareTask(task);
        if (download != null) {
            int size = download.getSize();
            File tempDir = database.getTypeDirectory(7, size);
            if (tempDir == null) {
                notifyError(task, 10001);
                return;
            }
            File downloadFile = new File(tempDir, download.getDownloadCode() + ".tmp");
            if (((long) size) - downloadFile.length() > 0L) {
                HttpRequest request = download.requestGuideFile(installId, sessionManager.getUser(), downloadFile);
                request.setListener(new FileTransferTask(this, task, download, downloadFile));
                requestQueue.addRequest(request);
            } else {
                syncGuide(task);
            }
        }
    }

    /**
     * Resets purchases progress on the main thread, then startPurchasesDownload runs prepareTask
     * again before requesting.
     */
    private void prepareAssetDownload(SendaItem task) {
        GuideDownload download = prepareTask(task);
        if (download != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    download.setPurchasesProgress(0.0f);
                }
            });
            startPurchasesDownload(task);
        }
    }

    /**
     * Same resumable scheme as downloadDataFile, with the file named after the code plus '_n.tmp';
     * a missing directory resets both targets.
     */
    private void downloadNewsData(SharedPreferences prefs) {
        int size = prefs.getInt("newsDownloadSize", 0);
        File tempDir = database.getTypeDirectory(5, size);
        if (tempDir == null) {
            resetData(true, true, false);
            return;
        }
        String downloadCode = prefs.getString("newsDownloadCode", "");
        File newsFile = new File(tempDir, downloadCode + "_n.tmp");
        long remaining = ((long) size) - newsFile.length();
        if (remaining > 0L) {
            HashMap params = HttpRequest.buildParams(new String[]{"tipo", "downloadNews", "id", installId, "codDescarga", downloadCode});
            int priority = 3;
            // Wifi-only gives request class 3; otherwise more than 1048576 bytes remaining gives 2
            // and less gives 1.
            if (!wifiOnly) {
                priority = remaining > 1048576L ? 2 : 1;
            }
            HttpRequest request = new HttpRequest(1, priority, params);
            request.setPriority(0);
            request.setFile(newsFile);
            request.setResumable(true);
            request.setListener(new VersionFileListener(this, newsFile, downloadCode, size));
            requestQueue.addRequest(request);
        } else {
            installNewsFile(newsFile, downloadCode);
        }
    }

    // Maps the screen density to the scale value sent to the server.
    private int scaleFromDensity(float density) {
        // Density 1.0 gives 1, 1.5 gives 150, 2.6 rounds to 3, and 4.0 or more gives 4.
        if (density < 1.9) {
            return density < 1.4 ? 1 : 150;
        }
        if (density < 4.0f) {
            return Math.round(density);
        }
        return 4;
    }

    private void downloadDataFile(SharedPreferences prefs) {
        // During a blocking update the stage becomes 2 and the request below gets class 1 whatever
        // the size or wifi setting.
        if (updateInProgress) {
            setConnectionState(2);
        }
        int size = prefs.getInt("dataDownloadSize", 0);
        File tempDir = database.getTypeDirectory(1, size);
        if (tempDir == null) {
            resetData(true, true, false);
            return;
        }
        String downloadCode = prefs.getString("dataDownloadCode", "");
        File dataFile = new File(tempDir, downloadCode + ".tmp");
        // A file already at or past the expected size is installed without a request.
        long remaining = ((long) size) - dataFile.length();
        if (remaining > 0L) {
            HashMap params = HttpRequest.buildParams(new String[]{"tipo", "downloadData", "id", installId, "codDescarga", downloadCode});
            int priority;
            if (updateInProgress) {
                priority = 1;
            } else if (wifiOnly) {
                priority = 3;
            } else {
                priority = remaining > 1048576L ? 2 : 1;
            }
            HttpRequest request = new HttpRequest(1, priority, params);
            request.setPriority(0);
            request.setFile(dataFile);
            request.setResumable(true);
            request.setListener(new FileDownloadListener(this, dataFile, size));
            requestQueue.addRequest(request);
        } else {
            installDataFile(dataFile);
        }
    }

    /**
     * When not logged in, only the downloader flag is refreshed. Otherwise, when idle, tasks are
     * popped until one has a download, which is marked running and routed unless its connection
     * needs a better network type.
     */
    private void processQueue() {
        synchronized (taskQueue) {
            if (!loggedIn) {
                WelsaTraDownloader.setEnabled(downloadsEnabled);
                return;
            }
            if (!busy && taskQueue.size() > 0) {
                GuideDownload download = null;
                // Tasks without a download are dropped; if none remains, currentTask is the last
                // one popped while busy stays false.
                while (download == null && taskQueue.size() > 0) {
                    currentTask = (SendaItem) taskQueue.poll();
                    download = currentTask.getDownloadTask();
                }
                renumberQueue();
                if (download != null) {
                    busy = true;
                    // Status 0 becomes 1, so routing begins with the info request.
                    if (download.getStatus() == 0) {
                        download.setStatus(1);
                    }
                    // A connection of 3 on network type 2 defers the task.
                    deferred = currentTask.getDownloadTask().getConnection() > requestQueue.getNetworkType();
                    if (!deferred) {
                        routeGuideTask(currentTask);
                    }
                }
            }
            WelsaTraDownloader.setEnabled(downloadsEnabled && !busy && !removingGuide);
        }
    }

    private void notifyDataState(final int state, final Set names) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    ((ServerEventListener) it.next()).onNamesResolved(ProjectManager.this, state, names);
                }
            }
        });
    }

    /**
     * Turns the downloaded temp file into the guide's database and registers it in guias: a full
     * version is imported into a file named after the download id, a partial one is merged into
     * the base database. Then the metadata is read, map tiles retained, guias updated and the
     * download row removed in one transaction, and the slot is freed for the next task.
     */
    private void installGuide(SendaItem task) {
        GuideDownload download = prepareTask(task);
        if (download == null) {
            return;
        }
        String dbName = download.getDownloadId() + ".db";
        File dataDir = database.getTypeDirectory(7, 0);
        if (dataDir == null) {
            notifyError(task, 10001);
            return;
        }
        // An empty base name means no base database; a partial update without one fails with
        // 10007.
        JGDatabase baseDb = task.getBase().isEmpty() ? null : database.openDatabase(7, database.getFileByName(7, task.getBase()));
        if (baseDb == null && !download.isFullVersion()) {
            notifyError(task, 10007);
            return;
        }
        // A full version replacing an existing base; that base database is deleted and its guias
        // row replaced below.
        boolean keepBase = download.isFullVersion() && baseDb != null;
        JGDatabase target;
        int errorCode;
        boolean rebuildIcons = true;
        File tempFile = new File(dataDir, task.getDownloadTask().getDownloadCode() + ".tmp");
        // With the temp file present it is imported or merged; without it, the target is the guide
        // database that should already exist.
        if (tempFile.exists()) {
            errorCode = 10002;
            if (download.isFullVersion()) {
                target = JGDatabase.openAndImport(tempFile, new File(dataDir, dbName), true, null);
            } else if (baseDb != null) {
                JGDatabase update = new JGDatabase(tempFile);
                Set tables = new HashSet();
                // The merge records changed table names, so icon maps are rebuilt only when
                // 'iconos' changed; the temp update is deleted either way.
                if (!baseDb.mergeFrom(update, true, null, tables, false, false)) {
                    baseDb = null;
                }
                update.deleteDatabase();
                target = baseDb;
                rebuildIcons = tables.contains("iconos");
            } else {
                target = null;
                rebuildIcons = true;
            }
            if (target == null) {
                notifyError(task, 10002);
                return;
            }
        } else {
            target = download.isFullVersion() ? database.openDatabase(7, database.getFileByName(7, dbName)) : baseDb;
            errorCode = 10002;
        }
        // A null target is reported as 10001 below, a missing file as errorCode.
        if (target != null && target.exists()) {
            ParamMap params = null;
            if (target.open()) {
                params = readGuideConfig(target);
                if (params == null) {
                    notifyError(task, 10003);
                    return;
                } else {
                    // Stamps the new data version into the guide database.
                    target.putMetadataValue("dataversion", String.valueOf(download.getToVersion()));
                    if (rebuildIcons) {
                        WelsaTra.writeIconMaps(target, (Integer) task.getTarget());
                    }
                    target.close();
                }
            }
            if (params == null) {
                notifyError(task, 10003);
                return;
            }
            // Map tiles are retained for the guide's areas, taken from the running map download or
            // from the 'area' and 'map' metadata, unless they are already retained or unlimited.
            if (!download.isRetainedExtra() && !download.isExtraUnlimited()) {
                WelsaTraDownloader op = download.getMapDownload();
                if (op != null) {
                    WelsaTraDownloader.retainGuide(op.getAreas(), op.getMapId(), download);
                } else {
                    WelsaTraDownloader.retainGuide(WelsaTraDownloader.parseAreas(params.getStringOr("area", "")), params.getIntOr("map", 0), download);
                }
            }
            if (!download.isExtraUnlimited()) {
                WelsaTraDownloader.releaseGuide((Integer) task.getTarget());
            }
            if (keepBase && baseDb.exists()) {
                baseDb.deleteDatabase();
            }
            JGDatabase db = this.database.getDatabase(0);
            if (db.open()) {
                if (db.beginTransaction()) {
                    // Defaults fill gaps in the metadata, such as zMax 28 and area '<xml></xml>'.
                    // A full version inserts a new row, after deleting the old one when it
                    // replaces a base; a partial one updates the existing row.
                    ContentValues values = new ContentValues(18);
                    values.put("id_guia", params.getIntOr("idGuia", download.getItemId()));
                    values.put("zMin", params.getStringOr("zMin", "0"));
                    values.put("zMax", params.getStringOr("zMax", "28"));
                    values.put("zOrig", params.getStringOr("zOrig", "0"));
                    values.put("xOrig", params.getStringOr("xOrig", "0"));
                    values.put("yOrig", params.getStringOr("yOrig", "0"));
                    values.put("tipo", params.getStringOr("tipo", "0"));
                    values.put("area", params.getStringOr("area", "<xml></xml>"));
                    values.put("map", params.getStringOr("map", "0"));
                    values.put("timeStamp", download.getTimestamp());
                    values.put("dataVersion", download.getToVersion());
                    values.put("defaultPerfil", params.getBooleanOr("perfil", false));
                    values.put("showPerfil", params.getBooleanOr("showPerfil", true));
                    values.put("card", params.getStringOr("defaultCard", ""));
                    values.put("cardType", params.getIntOr("cardType", -1));
                    values.put("openType", params.getIntOr("openType", -1));
                    values.put("added", true);
                    values.put("removed", false);
                    values.put("removable", true);
                    values.put("retainedTiles", true);
                    if (download.isFullVersion()) {
                        values.put("base", dbName);
                        if (keepBase) {
                            db.deleteRows("guias", "id_guia = " + download.getItemId(), null);
                        }
                        db.insertRow("guias", values);
                    } else {
                        db.updateRows("guias", values, "id_guia = " + download.getItemId());
                    }
                    db.deleteRows("download", "id = " + download.getDownloadId(), null);
                    db.commitTransaction();
                }
                db.close();
            }
            task.markDownloaded();
            final Bundle bundle = new Bundle();
            bundle.putInt("guideId", (Integer) task.getTarget());
            if (analyticsEnabled) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        analytics.enqueue(0, bundle);
                    }
                });
            }
            // Frees the slot under the queue lock and starts the next task.
            synchronized (taskQueue) {
                currentTask = null;
                busy = false;
                processQueue();
            }
        } else {
            notifyError(task, target == null ? 10001 : errorCode);
        }
    }

    /**
     * Requests the purchases part; ConfigServerTask handles the answer.
     */
    private void startPurchasesDownload(SendaItem task) {
        GuideDownload download = prepareTask(task);
        if (download != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    download.setPurchasesProgress(1.0f);
                }
            });
            HttpRequest request = download.requestPurchasesGuide(installId, sessionManager.getUser());
            request.setListener(new ConfigServerTask(this, task));
            requestQueue.addRequest(request);
        }
    }

    // Stores how the guide opens: 0 on its map, 1 on its default card.
    private ParamMap readGuideConfig(JGDatabase content) {
        ParamMap data;
        if (content.open()) {
            data = content.getMetadata();
            // A map id of 0 or more means the guide opens on its map; otherwise a default card's
            // type comes from metadata or, when that is -1, from a query on the guide.
            int openType = data.getInt("map") >= 0 ? 0 : 1;
            data.put("openType", String.valueOf(openType));
            content.putMetadataValue("openType", data.getString("openType"));
            if (openType == 1) {
                String defaultCard = data.getStringOr("defaultCard", "");
                if (!defaultCard.isEmpty()) {
                    int cardType = data.getIntOr("cardType", -1);
                    if (cardType == -1) {
                        cardType = PoiCard.queryCardType(defaultCard, content);
                    }
                    data.put("cardType", String.valueOf(cardType));
                    content.putMetadataValue("cardType", data.getString("cardType"));
                }
            }
            content.close();
        } else {
            // Null only when the database cannot be opened.
            data = null;
        }
        return data;
    }

    /**
     * Posts so onGuideError and its listener calls run on the main thread.
     */
    private void notifyError(final SendaItem task, final int error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onGuideError(task, error);
            }
        });
    }

    /**
     * Asks for the download info; PlainServerTask handles the answer.
     */
    private void requestGuideInfo(SendaItem task) {
        GuideDownload download = prepareTask(task);
        if (download != null) {
            HttpRequest request = download.requestDownloadInfo(installId, sessionManager.getUser());
            request.setListener(new PlainServerTask(this, task));
            requestQueue.addRequest(request);
        }
    }

    /**
     * Applies a redeem answer to the current user and saves it, tells listeners code 0 with the
     * server's params, then applies only the purchase or subscription lists the user marks active.
     */
    private void applySessionLogin(ServerResponse response) {
        User user = sessionManager.getUser();
        user.applyRemote(response);
        user.save(database.getDatabase(0));
        notifyListeners(0, response.getParams());
        applySyncResults(user.isPurchasesActive() ? user.getPurchases() : null, user.isSubscriptionsActive() ? user.getSubscriptions() : null);
        user.deactivate();
    }

    /**
     * Sets the current names again and reports mode 1 with them.
     */
    private void refreshNewsSet() {
        Set names = newsData.getNames();
        newsData.setNames(names);
        setMode(1, names);
    }

    private void applyAppInfo(ServerResponse response) {
        ParamMap update = new ParamMap();
        // A new install id is stored as 'idInstall' and used from now on.
        String newId = response.getString("id", installId);
        if (!newId.equals(installId)) {
            update.put("idInstall", newId);
            installId = newId;
        }
        float newVersion = response.getFloat("version", appVersion);
        // A version differing by more than 0.01 calls onFinish on each listener.
        if (Math.abs(newVersion - appVersion) > 0.01) {
            update.put("appVersion", String.valueOf(appVersion));
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((ServerEventListener) it.next()).onFinish(this);
            }
        }
        // Changed values are written to the app database metadata in one call.
        if (update.size() > 0) {
            JGDatabase app = database.getDatabase(0);
            if (app != null) {
                app.setMetadata(update);
            }
        }
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((ServerEventListener) it.next()).onStart(this);
        }
        if (AppSettings.showWelcome) {
            refreshSession();
        }
    }

    /**
     * Attaches the guide's temp file once; 10001 when there is no directory, 10002 when the file
     * is missing.
     */
    private boolean prepareTempFile(SendaItem task) {
        if (task.getDownloadTask().getFile() == null) {
            File tempDir = database.getTypeDirectory(7, 0);
            if (tempDir == null) {
                notifyError(task, 10001);
                return false;
            }
            File ready = new File(tempDir, task.getDownloadTask().getDownloadCode() + ".tmp");
            if (!ready.exists()) {
                notifyError(task, 10002);
                return false;
            }
            task.getDownloadTask().setFile(ready);
        }
        return true;
    }

    /**
     * A stored password means an automatic login by user id; an empty one logs in with login and
     * guest password.
     */
    private void loginSession(User user) {
        loginRequest(user, user.getPassword().length() > 0);
    }

    /**
     * Deletes guias rows whose map database is missing, then schedules a cleanup for every map id
     * read from guias.
     */
    private void loadGuideMaps() {
        SparseArray<ArrayList> mapsAndIds;
        JGDatabase app = database.getDatabase(0);
        if (app != null && app.open()) {
            Cursor2 cursor = app.rawQuery("SELECT DISTINCT map FROM guias WHERE map >= 0");
            mapsAndIds = new SparseArray<>(cursor.getCount());
            while (cursor.moveToNext()) {
                mapsAndIds.put(cursor.getInt(0), new ArrayList());
            }
            cursor.close();
            for (int i = 0; i < mapsAndIds.size(); i++) {
                int mapId = mapsAndIds.keyAt(i);
                JGDatabase db = database.openDatabase(8, database.getItemDirectory(8, mapId));
                if (db == null || !db.exists()) {
                    app.deleteRows("guias", "map = " + mapId, null);
                }
            }
            cursor = app.rawQuery("SELECT map, id_guia, base FROM guias WHERE map >= 0");
            while (cursor.moveToNext()) {
                ((ArrayList) mapsAndIds.get(cursor.getInt(0))).add(new Pair(cursor.getInt(1), cursor.getString(2)));
            }
            cursor.close();
            app.close();
            for (int i = 0; i < mapsAndIds.size(); i++) {
                WelsaTraDownloader.scheduleCleanup(mapsAndIds.keyAt(i));
            }
        }
    }

    /**
     * LoginPollingListener handles the answer with this user.
     */
    private void loginRequest(User user, boolean autoLogin) {
        String str = installId;
        HashMap params;
        if (autoLogin) {
            params = HttpRequest.buildParams(new String[]{"tipo", "loginUser", "id", str, "user", String.valueOf(user.getUserId()), "cod", user.getPassword()});
        } else {
            params = HttpRequest.buildParams(new String[]{"tipo", "loginUser", "id", str, "login", user.getLogin(), "pass", user.getGuestPassword()});
        }
        HttpRequest request = new HttpRequest(0, 1, params);
        request.setPriority(0);
        request.setListener(new LoginPollingListener(this, user));
        requestQueue.addRequest(request);
    }

    /**
     * The removed flag is written before the files are deleted, so loadRemovedGuides can finish
     * the removal on a later start.
     */
    private void markGuideRemoved(final SendaItem task) {
        JGDatabase app = database.getDatabase(0);
        if (app != null && app.open()) {
            ContentValues values = new ContentValues(1);
            values.put("removed", true);
            app.updateRows("guias", values, "id_guia = " + task.getTarget());
            app.close();
            removeGuide((Integer) task.getTarget(), task.getBase());
            task.resetFields();
            task.onPreviewChanged();
        }
    }

    /**
     * Reads the map details from the guide's temp database; 10001 when there is no database
     * object, 10002 when the file is missing.
     */
    private WelsaTraDownloader openTempFile(SendaItem task) {
        JGDatabase temp = database.openDatabase(7, database.getFileByName(7, task.getDownloadTask().getDownloadCode() + ".tmp"));
        if (temp != null && temp.exists()) {
            return new WelsaTraDownloader(temp.getMetadata());
        }
        notifyError(task, temp == null ? 10001 : 10002);
        return null;
    }

    /**
     * Requests the extra part after showing full extra progress; CheckServerTask handles the
     * answer.
     */
    private void startDownload(SendaItem task) {
        final GuideDownload download = prepareTask(task);
        if (download != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    download.setExtraProgress(1.0f);
                }
            });
            HttpRequest request = download.requestExtraGuide(installId, sessionManager.getUser());
            request.setListener(new CheckServerTask(this, task));
            requestQueue.addRequest(request);
        }
    }

    /**
     * Marks the extra data as done, then installs.
     */
    private void activateGuide(SendaItem task) {
        GuideDownload download = prepareTask(task);
        if (download != null) {
            download.markExtraDownloaded();
            installGuide(task);
        }
    }

    /**
     * Sends requestGuide for the finished file; EnterServerTask handles the answer.
     */
    private void syncGuide(SendaItem task) {
        GuideDownload download = prepareTask(task);
        if (download != null) {
            HttpRequest request = download.requestGuide(installId, sessionManager.getUser());
            request.setListener(new EnterServerTask(this, task));
            requestQueue.addRequest(request);
        }
    }

    /**
     * Marks the guide data as done and moves on to the purchases step.
     */
    private void pauseGuideDownload(SendaItem task) {
        GuideDownload download = prepareTask(task);
        if (download != null) {
            download.markDataDownloaded();
            prepareAssetDownload(task);
        }
    }

    /**
     * Marks the purchases as done and moves on to the map step.
     */
    private void stopGuideDownload(SendaItem task) {
        GuideDownload download = prepareTask(task);
        if (download != null) {
            download.markPurchasesDownloaded();
            downloadWelsaTra(task);
        }
    }

    /**
     * Applies the info answer to the download, then fetches the file.
     */
    private void applyResponse(SendaItem task, ServerResponse response) {
        GuideDownload download = prepareTask(task);
        if (download != null) {
            download.updateFromResponse(response);
            downloadGuideFiles(task);
        }
    }

    /**
     * Reads under the downloadExecutor monitor; null for a null task.
     */
    private GuideDownload getGuideDownload(SendaItem task) {
        GuideDownload download;
        synchronized (downloadExecutor) {
            download = task == null ? null : task.getDownloadTask();
        }
        return download;
    }

    /**
     * Codes sent: 0 for a redeem answer, 1 to 4 for server errors 43 to 46, and 5 when no redeem
     * request could be sent.
     */
    private void notifyListeners(final int response, final ParamMap info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    ((ServerEventListener) it.next()).onResponseCode(ProjectManager.this, response, info);
                }
            }
        });
    }

    public ServerConnection getRequestQueue() {
        return requestQueue;
    }

    /**
     * The downloader flag is recomputed even when the value is unchanged; removeGuide relies on
     * that.
     */
    public synchronized void setDownloadsEnabled(boolean enabled) {
        synchronized (taskQueue) {
            if (this.downloadsEnabled != enabled) {
                this.downloadsEnabled = enabled;
            }
            WelsaTraDownloader.setEnabled(downloadsEnabled && !busy && !removingGuide);
        }
    }

    /**
     * The map screen pauses the manager while it is hidden. WelsaTraDownloader's tile purge runs
     * only then, so the map database is not purged under the visible map.
     */
    public void setPaused(boolean paused) {
        setDownloadsEnabled(paused);
    }

    /**
     * Turning it off lets a staged update at sync state 2 load at once through tryStartUpdate.
     */
    public synchronized void setAutoUpdate(boolean auto) {
        if (autoUpdate != auto) {
            autoUpdate = auto;
            tryStartUpdate(false);
        }
    }

    public DialogQueue getAnalytics() {
        return analytics;
    }

    public void setAnalyticsEnabled(boolean enabled) {
        analyticsEnabled = enabled;
    }

    public ContentFlags getNewsData() {
        return newsData;
    }

    public synchronized int getMode() {
        return mode;
    }

    public RouteRepository getDataStore() {
        return dataStore;
    }

    /**
     * Runs once. The session and storage setup happen on serverExecutor, and requestQueue's
     * listener is set only after its current status is read, so onStateChanged reports later
     * changes. A failed session load ends at stage -1.
     */
    public void start() {
        if (!checkStarted) {
            checkStarted = true;
            setConnectionState(1);
            dataStore.reloadLanguages();
            serverExecutor.execute(new Runnable() {
                public void run() {
                    if (loadSession()) {
                        initializeStorage();
                        // A failed refresh marks a blocking update, reported as -2 while the state
                        // is 0.
                        updateInProgress = !dataStore.refresh(true);
                        state = requestQueue.getConnectionStatus();
                        requestQueue.setListener(ProjectManager.this);
                        if (!updateInProgress) {
                            refreshSessionData(true, true);
                            setConnectionState(3);
                        } else {
                            notifyStateChanged();
                        }
                        if (AppSettings.showWelcome) {
                            requestAppInfo();
                        }
                    } else {
                        setConnectionState(-1);
                    }
                }
            });
        }
    }

    public synchronized boolean isConnected() {
        return state == 1;
    }

    /**
     * Either list may be null and is then skipped; a purchase change to news sends modes 3 then 1.
     */
    public void applySyncResults(PurchaseList purchases, SubscriptionList subscriptions) {
        if (purchases != null) {
            dataStore.refreshPendingPackages(purchases);
            if (newsData.applyPurchases(purchases)) {
                notifyDataState(3, null);
                notifyDataState(1, null);
            }
        }
        if (subscriptions != null) {
            SendaItem.applyTimedLevels(subscriptions);
        }
    }

    /**
     * Acts only when the user's list actually changes: highlights the guide, updates the favorite
     * order and stores the guide and user pair.
     */
    public void favoriteGuide(final SendaItem task) {
        User user = sessionManager.getUser();
        if (user != null && user.addFavGuide((Integer) task.getTarget())) {
            task.setHighlighted(true);
            dataStore.setFavoriteIndex((Integer) task.getTarget());
            JGDatabase db = database.getDatabase(0);
            if (db.open()) {
                ContentValues values = new ContentValues(2);
                values.put("id_guia", (Integer) task.getTarget());
                values.put("id_user", user.getUserId());
                db.replaceRow("favorites", values);
                db.close();
            }
        }
    }

    /**
     * Needs a user. A guide already queued or running is not added again but still counts as
     * success; a new one gets a GuideDownload with the current connection limit. When idle,
     * processQueue runs on downloadExecutor; when busy, the new download's place is the queue
     * size, so two waiting plus this one gives 3.
     */
    public boolean addToQueue(final SendaItem task) {
        if (task != null && sessionManager.getUser() != null) {
            boolean inQueue;
            GuideDownload download = null;
            synchronized (taskQueue) {
                inQueue = isInQueue(task);
                if (!inQueue) {
                    download = GuideDownload.create(task, sessionManager.getUser(), getDownloadLimit());
                    taskQueue.add(task);
                }
                if (!busy) {
                    downloadExecutor.execute(new Runnable() {
                        public void run() {
                            processQueue();
                        }
                    });
                } else if (download != null) {
                    download.setLastStatus(taskQueue.size());
                }
            }
            return inQueue || download != null;
        }
        return false;
    }

    @Override
    public synchronized void onStateChanged(ServerConnection queue, int state) {
        if (state != this.state) {
            this.state = state;
            if (updateInProgress) {
                notifyStateChanged();
            }
            if (waitingForNetwork && state == 1) {
                if (loggedIn && busy && !deferred) {
                    routeGuideTask(currentTask);
                }
                waitingForNetwork = false;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator it = listeners.iterator();
                    while (it.hasNext()) {
                        ((ServerEventListener) it.next()).onChecked(ProjectManager.this, isConnected());
                    }
                }
            });
        }
    }

    /**
     * A new listener gets the last stage at once, on the caller's thread.
     */
    public synchronized void addListener(ServerEventListener listener) {
        listeners.add(listener);
        if (listener != null) {
            listener.onStage(this, notifiedState);
        }
    }

    /**
     * Runs on serverExecutor so it stays in order with start and login work.
     */
    public void redeemCode(final String code) {
        serverExecutor.execute(new Runnable() {
            public void run() {
                applyRedeemCode(code);
            }
        });
    }

    /**
     * Runs on the downloads queue so the cancel stays in order with the guide steps.
     */
    public void cancelDownload(final SendaItem task) {
        if (task != null) {
            downloadExecutor.execute(new Runnable() {
                public void run() {
                    finishGuideTask(task);
                }
            });
        }
    }

    public void freeMemory() {
        ContentFlags flags = newsData;
        if (flags != null) {
            flags.evictImageCache();
        }
        RouteRepository repository = dataStore;
        if (repository != null) {
            Log.d("Memory", String.format("freed %d memory", repository.getCacheSize()));
        }
    }

    /**
     * Starts loading a staged update at sync state 2 when no load is at stage 4, no blocking
     * update is on, and either force is set or autoUpdate is off. Stage 4 is set before the work
     * is queued, so a second call returns false.
     */
    public synchronized boolean tryStartUpdate(boolean force) {
        if (connectionState != 4 && (force || !autoUpdate) && !updateInProgress && dataStore.getSyncState() == 2) {
            setConnectionState(4);
            serverExecutor.execute(new Runnable() {
                public void run() {
                    startDataLoad();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Acts only when the user's list changes; the row is deleted with bound arguments.
     */
    public void removeFavorite(final SendaItem task) {
        User user = sessionManager.getUser();
        if (user != null && user.removeFavGuide((Integer) task.getTarget())) {
            task.setHighlighted(false);
            dataStore.setFavoriteValue((Integer) task.getTarget());
            JGDatabase db = database.getDatabase(0);
            if (db.open()) {
                db.deleteRows("favorites", "id_guia = ? AND id_user = ?",
                        new String[]{String.valueOf(task.getTarget()), String.valueOf(user.getUserId())});
                db.close();
            }
        }
    }

    /**
     * Only for tasks in state 4 or 5 with a valid open type; the task is notified first, then the
     * removal runs on the downloads queue.
     */
    public void deleteGuide(final SendaItem task) {
        if (task != null && SendaItem.isValidOpenType(task.getOpenType()) && (task.getState() == 4 || task.getState() == 5)) {
            task.notifyReady();
            downloadExecutor.execute(new Runnable() {
                public void run() {
                    markGuideRemoved(task);
                }
            });
        }
    }

    public synchronized boolean removeListener(ServerEventListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Analytics are restored only on the first call; the pending code is taken from every non-null
     * bundle and may become null.
     */
    public void restoreState(Bundle state) {
        if (firstRun) {
            if (state != null) {
                analytics.restoreState(state);
            }
            firstRun = false;
        }
        if (state != null) {
            pendingApplyCode = state.getString("pendingApplyCode");
        }
    }

    public void saveState(Bundle state) {
        if (state != null) {
            analytics.saveState(state);
            state.putString("pendingApplyCode", pendingApplyCode);
        }
    }

    /**
     * Subtracts what the news image cache freed; any remaining amount is trimmed from dataStore,
     * cast to int.
     */
    public void trimMemory(long bytes) {
        ContentFlags flags = newsData;
        if (flags != null) {
            bytes -= (long) flags.evictImageCache();
        }
        if (bytes > 0L) {
            RouteRepository repo = dataStore;
            if (repo != null) {
                repo.trimCache((int) bytes);
            }
        }
    }

    /**
     * Opens database 0, rebuilding it from assets when it cannot open (logged as 1001), and fails
     * only if that rebuild fails. Metadata gives install id, app version, scale and user id; empty
     * metadata keeps version 1.
     */
    private boolean loadSession() {
        JGDatabase db = database.getDatabase(0);
        if (!db.open()) {
            if (!db.recreateFromAssets()) {
                LogManager.logError(1001, "", "irreparable");
                return false;
            }
            LogManager.log(1001);
        }
        String userId = "0";
        this.installRegistered = false;
        int version = 1;
        ParamMap params = db.getMetadata();
        if (params.size() > 0) {
            installId = params.getStringOr("idInstall", "0");
            installRegistered = !installId.equals("0");
            appVersion = params.getFloatOr("appVersion", 0.0f);
            if (appVersion < 1.0f) {
                appVersion = 1.0f;
                db.putMetadataValue("appVersion", String.valueOf(1.0f));
            }
            float density = params.getFloatOr("scale", -1.0f);
            if (density < 0.0f) {
                db.putMetadataValue("scale", String.valueOf(this.density));
            } else {
                this.density = density;
            }
            userId = params.getStringOr("idUser", "0");
            version = params.getIntOr("version", 0);
        }
        // Upgrades when the stored version is below the plist's dataVersion.
        if (version < PlistSettings.getInstance().getInt("dataVersion", 0)) {
            upgradeDatabase(db, version);
        }
        if (!installRegistered) {
            installId = "0";
        }
        // The stored user id must parse as a long; "0" when absent.
        sessionManager.loadUser(db, Long.parseLong(userId));
        db.close();
        collectDeviceInfo();
        return true;
    }

    /**
     * Routes the task only when its connection fits the network type; returns whether it was
     * routed.
     */
    private boolean routeIfAllowed(SendaItem task) {
        deferred = task.getDownloadTask().getConnection() > requestQueue.getNetworkType();
        if (!deferred) {
            routeGuideTask(task);
        }
        return !deferred;
    }

    /**
     * Loads the user's active downloads in priority then id order; processQueue runs only if the
     * user was already logged in when the rows were read.
     */
    private void loadDownloads(User user) {
        JGDatabase db = database.getDatabase(0);
        if (db != null && db.open()) {
            Cursor2 cursor = db.rawQuery("SELECT * FROM download WHERE canceled = 0 AND idUser = " + user.getUserId() + " ORDER BY priority, id");
            if (cursor.moveToFirst()) {
                GuideDownload[] downloads = new GuideDownload[cursor.getCount()];
                int index = 0;
                do {
                    downloads[index++] = new GuideDownload(cursor);
                } while (cursor.moveToNext());
                cursor.close();
                boolean wasLoggedIn = loggedIn;
                ArrayList tasks = SendaItem.attachTasks(downloads);
                synchronized (taskQueue) {
                    taskQueue.addAll(tasks);
                }
                if (wasLoggedIn) {
                    processQueue();
                }
            }
            db.close();
        }
    }

    /**
     * Marks favorites, applies purchases and subscriptions (all of them when applySync is set,
     * else only the active ones). reloadDownloads clears the queue, fails the running task with
     * 10006 so no error reaches listeners, and loads the stored downloads; otherwise an idle,
     * logged-in queue with work is restarted.
     */
    private void refreshSessionData(final boolean reloadDownloads, final boolean applySync) {
        User user = sessionManager.getUser();
        if (user != null) {
            user.setListener(this);
            int[] favGuides = user.getFavGuides();
            SendaItem.markActive(favGuides);
            dataStore.setFavoriteOrder(favGuides);
            applySyncResults(applySync || user.isPurchasesActive() ? user.getPurchases() : null, (applySync || user.isSubscriptionsActive()) ? user.getSubscriptions() : null);
            user.deactivate();
            synchronized (taskQueue) {
                if (reloadDownloads) {
                    taskQueue.clear();
                    if (busy) {
                        notifyError(currentTask, 10006);
                        currentTask = null;
                        busy = false;
                        WelsaTraDownloader.setEnabled(downloadsEnabled);
                    }
                    loadDownloads(user);
                } else if (loggedIn && !busy && taskQueue.size() > 0) {
                    downloadExecutor.execute(new Runnable() {
                        public void run() {
                            processQueue();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears lastTimestamp because the staged update is now being loaded; stage 3 on success, -1
     * on failure.
     */
    private void startDataLoad() {
        lastTimestamp = 0;
        int status = -1;
        if (dataStore.refresh(true)) {
            refreshSessionData(false, true);
            status = 3;
        }
        setConnectionState(status);
    }

    private void notifyStateChanged() {
        int state = connectionState;
        // Stage -2 replaces the real one while a blocking update runs with state 0.
        if (updateInProgress && this.state == 0) {
            state = -2;
        }
        if (notifiedState != state) {
            notifiedState = state;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator it = listeners.iterator();
                    while (it.hasNext()) {
                        ((ServerEventListener) it.next()).onStage(ProjectManager.this, notifiedState);
                    }
                }
            });
        }
    }

    /**
     * 3 under pause or wifi-only, else -1, which is also the value prepareTask treats as no
     * connection chosen.
     */
    private int getDownloadLimit() {
        return (downloadsPaused || wifiOnly) ? 3 : -1;
    }

    /**
     * Runs on the caller's thread, not through mainHandler.
     */
    private void notifyDownloadProgress(final int itemId, final int progress) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((ServerEventListener) it.next()).onError(this, itemId, progress);
        }
    }

    // Accessors for the listeners and tasks of this package.
    static SerialExecutor getServerExecutor(ProjectManager pm) {
        return pm.serverExecutor;
    }

    static SerialExecutor getDownloadExecutor(ProjectManager pm) {
        return pm.downloadExecutor;
    }

    static Handler getMainHandler(ProjectManager pm) {
        return pm.mainHandler;
    }

    static ArrayList<ServerEventListener> getListeners(ProjectManager pm) {
        return pm.listeners;
    }

    static ServerConnection getRequestQueue(ProjectManager pm) {
        return pm.requestQueue;
    }

    // A blocking update is running, as in checkPendingUpdates.
    static boolean isBusy(ProjectManager pm) {
        return pm.updateInProgress;
    }

    // Server checks run once applyPendingCode has set dataReady.
    static boolean isActive(ProjectManager pm) {
        return pm.dataReady;
    }

    static void resetState(ProjectManager pm, boolean resetContent, boolean resetNews, boolean checkServer) {
        pm.resetData(resetContent, resetNews, checkServer);
    }

    static void reportFailure(ProjectManager pm, int itemId, int progress) {
        pm.notifyDownloadProgress(itemId, progress);
    }

    static void finishDataTransfer(ProjectManager pm, SharedPreferences prefs) {
        pm.downloadDataFile(prefs);
    }

    static void finishNewsTransfer(ProjectManager pm, SharedPreferences prefs) {
        pm.downloadNewsData(prefs);
    }

    static void startFileDownload(ProjectManager pm, File dataFile) {
        pm.installDataFile(dataFile);
    }

    static void applyFileVersion(ProjectManager pm, File newsFile, String downloadCode) {
        pm.installNewsFile(newsFile, downloadCode);
    }

    static void applyPairResult(ProjectManager pm, ServerResponse response, Long timestamp) {
        pm.applyDataVersion(response, timestamp);
    }

    static void applyLoginResult(ProjectManager pm, ServerResponse response, User user) {
        pm.applyLogin(response, user);
    }

    // Answer of getDownloadInfoGuide.
    static void handleLoadResult(ProjectManager pm, SendaItem task, ServerResponse response) {
        pm.applyResponse(task, response);
    }

    static void onFileDownloaded(ProjectManager pm, SendaItem task) {
        pm.syncGuide(task);
    }

    // Answer of downloadedGuide.
    static void onEnterResult(ProjectManager pm, SendaItem task) {
        pm.pauseGuideDownload(task);
    }

    // Answer of downloadedPurchasesGuide.
    static void onConfigResult(ProjectManager pm, SendaItem task) {
        pm.stopGuideDownload(task);
    }

    // Answer of downloadedExtraGuide.
    static void onCheckResult(ProjectManager pm, SendaItem task) {
        pm.activateGuide(task);
    }

    // The map download is done; the extra is requested next.
    static void finishTransfer(ProjectManager pm, SendaItem task) {
        pm.startDownload(task);
    }

    static void failTransfer(ProjectManager pm, SendaItem task, int error) {
        pm.notifyError(task, error);
    }

    /**
     * Routes the task only when its connection fits the network type.
     */
    static void finishGuideRemoval(ProjectManager pm, SendaItem task) {
        pm.routeIfAllowed(task);
    }

    // A download that waits for wifi (connection 3) holds the following ones on wifi too, as
    // prepareTask and getDownloadLimit do while downloads are paused.
    static void setRemovingGuide(ProjectManager pm, boolean waitForWifi) {
        pm.downloadsPaused = waitForWifi;
    }

    // Base listener for the steps of a guide download: responses are handled on the
    // downloads queue, timeouts retry the current step.
    abstract class GuideTaskListener extends TaskListenerAdapter {
        /**
         * The guide this request belongs to, passed to onTaskResponse and to retries.
         */
        private final SendaItem task;

        GuideTaskListener(SendaItem task) {
            this.task = task;
        }

        /**
         * A cancel is handled like a success with a null response.
         */
        @Override
        public void onCancelled(HttpRequest request) {
            onSuccess(request, null);
        }

        @Override
        public void onSuccess(HttpRequest request, final ServerResponse response) {
            downloadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    onTaskResponse(response, task);
                }
            });
        }

        @Override
        public void onError(HttpRequest request, int status, int errorCode, ParamMap info) {
            // Status 3 retries the step on the downloads queue after 5 seconds for codes 408 and
            // 409 or 60 seconds otherwise; status 4 passes the server's code to onGuideError and
            // any other status passes -1.
            if (status != 3) {
                if (status != 4) {
                    errorCode = -1;
                }
                onGuideError(task, errorCode);
            } else {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        downloadExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                routeGuideTask(task);
                            }
                        });
                    }
                }, errorCode != 408 && errorCode != 409 ? 60000L : 5000L);
            }
        }

        public abstract void onTaskResponse(ServerResponse response, SendaItem task);
    }
}
