/*
 * Represents one guide download job, mirrored by a row in the local download table, and builds the
 * server requests for each stage of that job. create inserts a new row and attaches the job to its
 * item, and the Cursor2 constructor rebuilds a job from a stored row. updateFromResponse stores
 * the download code and part sizes from the server. The mark methods persist each finished part
 * and recompute the status from those flags. Status and last-status changes reach the listener
 * through a shared main-thread handler. cancel uses the request stored in currentRequest to stop
 * the transfer in flight.
 */
package app.welsatra;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.data.SendaItem;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.session.User;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class GuideDownload {
    /**
     * -1 is read as 3 by getConnectionOrDefault. Any other value is passed through as it is.
     */
    private int connection;
    private long userId;
    private int type;
    private Date created;
    private int itemId;
    /**
     * These flags mirror columns of the download row, and computeStatus derives the status from
     * them.
     */
    private boolean retainedExtra, hasExtra, downloadedData, downloadedExtra, downloadedPurchases;
    private boolean extraUnlimited;
    private String downloadId;
    private int priority;
    private int status;
    private int lastStatus;
    private int fromVersion;
    private int toVersion;
    /**
     * Per-part completion fractions from 0 to 1. getProgress weights them by the part sizes.
     */
    private float progress, extraProgress, purchasesProgress;
    private String downloadCode;
    /**
     * Byte sizes of the guide data, extra part and purchases, with totalSize holding their sum.
     */
    private int size, extraSize, purchasesSize, totalSize;
    private DownloadListener listener = null;
    private WelsaTraDownloader mapDownload;
    private File file = null;
    private Runnable callback = null;
    private HttpRequest currentRequest = null;
    /**
     * Static and created on the main looper, so every listener status callback posted through it
     * runs on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Only create uses this constructor. The connection value of 1 set here is overwritten by
     * create.
     */
    private GuideDownload(SendaItem item, User user) {
        status = STATUS_IDLE;
        lastStatus = -1;
        type = TYPE_SENDA;
        created = new Date();
        userId = user.getUserId();
        // The item target must be an Integer. Otherwise the cast throws ClassCastException, and a
        // null target throws NullPointerException on unboxing.
        itemId = (Integer) item.getTarget();
        fromVersion = item.getGuideDataVersion();
        toVersion = item.getDataVersion();
        downloadCode = "";
        retainedExtra = hasExtra = false;
        downloadedData = downloadedExtra = downloadedPurchases = false;
        connection = 1;
        mapDownload = null;
    }

    /**
     * Shared builder for the guide, extra and purchases requests. It sends the current
     * downloadCode, which is empty until updateFromResponse runs. It is kept in currentRequest so
     * cancel can stop it.
     */
    private HttpRequest requestDownload(String application, String appId, User user) {
        HttpRequest request;
        HashMap params = HttpRequest.buildParams(new String[]{"tipo", application, //
                "id", appId,                                                        //
                "idUser", String.valueOf(user.getUserId()),                         //
                "install_code", user.getInstallCode(),                              //
                "codDescarga", downloadCode});                                      //
        currentRequest = request = new HttpRequest(0,                               //
                1,                                                                  //
                params);                                                            //
        request.setRetries(0);
        return request;
    }

    /**
     * Lets the posted runnables read the listener when they run rather than when they are posted,
     * so a listener set in between still gets the event.
     */
    static DownloadListener listenerOf(GuideDownload download) {
        return download.listener;
    }

    public static GuideDownload create(SendaItem item, User user, int connection) {
        GuideDownload download = null;
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        JGDatabase db = databaseManager.getDatabase(0);
        if (db != null && db.open()) {
            download = new GuideDownload(item, user);
            // One more than the highest stored priority, or 0 for an empty table. With a current
            // maximum of 4, the new job gets 5.
            Cursor2 cursor = db.rawQuery("SELECT COALESCE(MAX(priority) + 1,0) from Download");
            download.priority = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            download.connection = connection;
            cursor.close();
            ContentValues content = new ContentValues(12);
            content.put("idUser", download.userId);
            content.put("idItem", download.itemId);
            content.put("type", download.type);
            content.put("priority", download.priority);
            // Stored as seconds with a fraction: 1500 ms becomes 1.5. The Cursor2 constructor
            // multiplies by 1000 to reverse this.
            content.put("created", download.created.getTime() * 0.001);
            content.put("fromVersion", download.fromVersion);
            content.put("toVersion", download.toVersion);
            content.put("downloadedData", download.downloadedData ? 1 : 0);
            content.put("downloadedExtra", download.downloadedExtra ? 1 : 0);
            content.put("downloadedPurchases", download.downloadedPurchases ? 1 : 0);
            content.put("retainedExtra", download.retainedExtra ? 1 : 0);
            // Always 0 here, because a new job starts in STATUS_IDLE.
            content.put("canceled", download.status == STATUS_CANCELED ? 1 : 0);
            content.put("connection", download.connection);
            long id = db.insertRow("download", content);
            // When the insert fails (returns -1), downloadId stays null.
            if (id > -1)
                download.downloadId = String.valueOf(id);
            db.close();
            // Runs whenever the database opened, even if the insert failed.
            item.setTask(download);
        }
        return download;
    }

    /**
     * Opens, runs and closes the database for each statement. It does nothing, with no error, when
     * the database cannot be opened.
     */
    private void execute(String sql, Object[] args) {
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        JGDatabase db = databaseManager.getDatabase(0);
        if (db != null && db.open()) {
            db.execSqlArgs(sql, args);
            db.close();
        }
    }

    private int getConnectionOrDefault() {
        int result = connection;
        return result == -1 ? 3 : result;
    }

    public boolean isRetainedExtra() {
        return retainedExtra;
    }

    public boolean hasDownloadCode() {
        return this.downloadCode.length() != 0;
    }

    /**
     * The extraSize codes are: -1 means no extra part, -2 means unlimited, a positive value is
     * scaled by 1.5 and rounded, and 0 is replaced by size. Example: size 1000, extra 400 and
     * purchases 100 give extraSize 600 and totalSize 1700. The negative codes stay in extraSize
     * and enter totalSize as they are.
     */
    public void updateFromResponse(ServerResponse response) {
        String purchases = response.getString("compras", "");
        downloadCode = response.getString("codDescarga", "");
        size = response.getInt("tamDescarga", 0);
        extraSize = response.getInt("tamDescargaExtra", 0);
        purchasesSize = response.getInt("tamDescargaCompras", 0);
        hasExtra = extraSize != -1;
        extraUnlimited = extraSize == -2;
        if (extraSize > 0) {
            extraSize = Math.round(1.5f * extraSize);
        } else if (extraSize == 0) {
            extraSize = size;
        }
        totalSize = size + extraSize + purchasesSize;
        progress = extraProgress = purchasesProgress = 0.0f;
        // A missing isFullVersion counts as true, so fromVersion becomes -1 unless the server
        // sends false.
        if (response.getBoolean("isFullVersion", true)) {
            fromVersion = -1;
        }
        // The purchase list fills both purchases and pendingPurchases. markPurchasesDownloaded
        // later clears only the pending copy.
        execute("UPDATE download SET codDownload = ?, size = ?, extraSize = ?," +            //
                        "purchasesSize = ?, purchases= ?, pendingPurchases=?, fromVersion = ?" + //
                        "  WHERE id = ?",                                                        //
                new Object[]{downloadCode, size, extraSize, purchasesSize, purchases, //
                        purchases, fromVersion, downloadId});                                    //
        // Set to STATUS_DOWNLOADING even when the reply carried no download code.
        setStatus(STATUS_DOWNLOADING);
    }

    public HttpRequest requestExtraGuide(String appId, User user) {
        return requestDownload("downloadedExtraGuide", appId, user);
    }

    /**
     * Unlike the other builders, this one passes 1 as the first argument and the job's connection
     * setting. It also streams into the given file and allows resuming.
     */
    public HttpRequest requestGuideFile(String appId, User user, File file) {
        HttpRequest request;
        HashMap params = HttpRequest.buildParams(new String[]{"tipo", "downloadGuide", //
                "id", appId,                                                        //
                "idUser", String.valueOf(user.getUserId()),                         //
                "install_code", user.getInstallCode(),                              //
                "codDescarga", downloadCode});                                      //
        currentRequest = request = new HttpRequest(1,                               //
                getConnectionOrDefault(),                                           //
                params);                                                            //
        request.setRetries(0);
        request.setFile(file);
        request.setResumable(true);
        return request;
    }

    public HttpRequest requestGuide(String appId, User user) {
        return requestDownload("downloadedGuide", appId, user);
    }

    public HttpRequest requestDownloadInfo(String appId, User user) {
        HttpRequest request;
        HashMap params = HttpRequest.buildParams(new String[]{"tipo", "getDownloadInfoGuide", //
                "id", appId,                                                        //
                "idItem", String.valueOf(itemId),                                   //
                "idUser", String.valueOf(user.getUserId()),                         //
                "install_code", user.getInstallCode(),                              //
                "fullVersion", "0",                                                 //
                "fromDataVersion", String.valueOf(fromVersion),                     //
                "toDataVersion", String.valueOf(toVersion)});                       //
        currentRequest = request = new HttpRequest(0,                               //
                1,                                                                  //
                params);                                                            //
        request.setRetries(0);
        return request;
    }

    public HttpRequest requestPurchasesGuide(String appId, User user) {
        return requestDownload("downloadedPurchasesGuide", appId, user);
    }

    /**
     * Returns null without a map download, and in that case leaves currentRequest as it was.
     */
    public HttpRequest requestMapDownload(String appId) {
        HttpRequest request;
        if (mapDownload == null)
            return null;
        HashMap params = HttpRequest.buildParams(new String[]{"tipo", "urlMapDownload", //
                "id", appId,                                                        //
                "idMap", String.valueOf(mapDownload.getMapId())});                  //
        currentRequest = request = new HttpRequest(0,                               //
                1,                                                                  //
                params);                                                            //
        request.setRetries(0);
        return request;
    }

    /**
     * The progress update is posted so that onProgressChanged fires on the main thread. The flag,
     * row update and status change happen at once on the calling thread.
     */
    public void markDataDownloaded() {
        if (progress < 1.0f) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    setProgress(1.0f);
                }
            });
        }
        downloadedData = true;
        execute("UPDATE download SET downloadedData = 1 WHERE id = ?",
                new Object[]{downloadId});
        setStatus(computeStatus());
    }

    public void markExtraDownloaded() {
        // Set directly, so no progress callback fires for the extra part here.
        extraProgress = 1.0f;
        downloadedExtra = true;
        execute("UPDATE download SET downloadedExtra = 1 WHERE id = ?",
                new Object[]{downloadId});
        setStatus(computeStatus());
    }

    public void markPurchasesDownloaded() {
        purchasesProgress = 1.0f;
        downloadedPurchases = true;
        execute("UPDATE download SET downloadedPurchases = 1, pendingPurchases = '' WHERE id = ?",
                new Object[]{downloadId});
        setStatus(computeStatus());
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void setMapDownload(WelsaTraDownloader mapDownload) {
        this.mapDownload = mapDownload;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    /**
     * Notifies the listener synchronously on the caller's thread, unlike status changes.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        if (listener != null)
            listener.onProgressChanged(this);
    }

    public void setExtraProgress(float extraProgress) {
        this.extraProgress = extraProgress;
        if (listener != null)
            listener.onProgressChanged(this);
    }

    public void setPurchasesProgress(float purchasesProgress) {
        this.purchasesProgress = purchasesProgress;
        if (listener != null)
            listener.onProgressChanged(this);
    }

    void setRetainedExtra(boolean value) {
        retainedExtra = value;
    }

    /**
     * The status field changes immediately. The listener is notified later on the main thread with
     * the value captured here, even if the status has changed again by then.
     */
    public void setStatus(final int status) {
        this.status = status;
        if (MAIN_HANDLER != null) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    if (listenerOf(GuideDownload.this) != null)
                        listenerOf(GuideDownload.this).onStatusChanged(GuideDownload.this, status);
                }
            });
        } else {
            if (listener != null)
                listener.onStatusChanged(this, status);
        }
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * A job that already has a download code is only flagged canceled in its row. A job without
     * one has its row deleted. Repeated calls skip this step but still delete the file and cancel
     * the request and the map download.
     */
    public void cancel() {
        if (status != STATUS_CANCELED) {
            setStatus(STATUS_CANCELED);
            execute(hasDownloadCode() ? //
                            "UPDATE download SET canceled = 1 WHERE id = ?" : //
                            "DELETE FROM download WHERE id = ?",              //
                    new Object[]{downloadId});
        }
        if (file != null && file.exists()) {
            if (!file.delete())
                Log.e("JGGuideDownload", "unable to delete file " + file);
            file = null;
        }
        if (currentRequest != null)
            currentRequest.cancel();
        if (mapDownload != null) {
            mapDownload.cancel();
        }
    }

    /**
     * Posts only when the value differs, so repeated identical values reach the listener once.
     */
    public void setLastStatus(final int status) {
        if (lastStatus != status) {
            lastStatus = status;
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    if (listenerOf(GuideDownload.this) != null)
                        listenerOf(GuideDownload.this).onLastStatusChanged(GuideDownload.this, status);
                }
            });
        }
    }

    /**
     * The row is written only on a real change, but the callback runs on every call.
     */
    public void setConnection(int value) {
        if (connection != value) {
            connection = value;
            execute("UPDATE download SET connection = ? WHERE id = ?", new Object[]{connection, downloadId});
        }
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Returns completed bytes. Example: size 1000 at 0.5, extraSize 600 at 0 and purchasesSize 100
     * at 1 give 600.
     */
    public int getProgress() {
        return (int) (size * progress + extraSize * extraProgress + purchasesSize * purchasesProgress);
    }

    public double getTimestamp() {
        return created.getTime() * 0.001;
    }

    public int getSize() {
        return size;
    }

    public String getDownloadCode() {
        return downloadCode;
    }

    public int getItemId() {
        return itemId;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public WelsaTraDownloader getMapDownload() {
        return mapDownload;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    /**
     * The checks run in a fixed order: no code means idle, then data, then purchases, then extra.
     * So data done with purchases pending yields STATUS_UPDATING, whatever the extra flag says.
     */
    public int computeStatus() {
        int result = STATUS_DOWNLOADING;
        if (downloadCode.length() == 0) {
            result = STATUS_IDLE;
        } else if (!downloadedData) {
            result = STATUS_DOWNLOADING;
        } else if (!downloadedPurchases) {
            result = STATUS_UPDATING;
        } else if (!downloadedExtra) {
            result = STATUS_REFRESHING;
        } else {
            result = STATUS_FINISHED;
        }
        return result;
    }

    public int getConnection() {
        return connection;
    }

    public int getStatus() {
        return status;
    }

    public File getFile() {
        return file;
    }

    public int getToVersion() {
        return toVersion;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public boolean hasExtra() {
        return hasExtra;
    }

    public boolean canResume() {
        return true;
    }

    public boolean isDownloadedData() {
        return downloadedData;
    }

    public boolean isExtraUnlimited() {
        return extraUnlimited;
    }

    public boolean isFullVersion() {
        return fromVersion == -1;
    }

    /**
     * Rebuilds a job from a stored row. extraSize is already scaled there, so it is only clamped
     * to 0 after the -1 and -2 flags are read. downloadedPurchases is not read here and starts
     * false.
     */
    public GuideDownload(Cursor2 c) {
        lastStatus = -1;
        downloadCode = c.getString("codDownload");
        extraSize = c.getIntOr("extraSize", 0);
        hasExtra = extraSize != -1;
        extraUnlimited = extraSize == -2;
        extraSize = Math.max(extraSize, 0);
        size = c.getIntOr("size", 0);
        purchasesSize = c.getIntOr("purchasesSize", 0);
        totalSize = size + extraSize + purchasesSize;
        downloadId = c.getString("id");
        userId = c.getLong("idUser");
        itemId = c.getInt("idItem");
        type = c.getIntOr("type", 0);
        // Converts the stored seconds back to milliseconds.
        created = new Date((long) (1000.0 * c.getDouble("created")));
        fromVersion = c.getIntOr("fromVersion", -1);
        toVersion = c.getInt("toVersion");
        downloadedData = c.getBoolean("downloadedData");
        downloadedExtra = c.getBoolean("downloadedExtra");
        retainedExtra = c.getBoolean("retainedExtra");
        connection = c.getInt("connection");
        mapDownload = null;
        // setStatus posts the callback. A listener set right after construction but before the
        // post runs still receives this initial status.
        if (c.getBoolean("canceled")) {
            this.setStatus(STATUS_CANCELED);
        } else {
            this.setStatus(computeStatus());
        }
    }

    /**
     * Status codes rise in the order computeStatus walks the stages. Canceled is the only negative
     * one.
     */
    final static int TYPE_SENDA = 0;
    final static int STATUS_IDLE = 0;
    final static int STATUS_DOWNLOADING = 3;
    final static int STATUS_UPDATING = 4;
    final static int STATUS_REFRESHING = 5;
    final static int STATUS_FINISHED = 6;
    final static int STATUS_CANCELED = -1;
}
