package app.diag;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.Date;
import java.util.Locale;

import app.config2.AppSettings;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.params.SerialExecutor;

public class LogManager {

    private static LogManager instance = null;

    private final JGDatabase database;

    private Date timer;
    /**
     * Restores the total saved by accumulateRunningTime so the counter keeps growing across
     * process restarts.
     */
    private long runningTime = AppSettings.getPreferences().getLong("runningTime", 0);
    private int timerCount = 0;

    private SerialExecutor worker = new SerialExecutor("logManager");

    /**
     * Singleton, init() must be called before the static log methods have any effect
     */
    public LogManager() {
        JGDatabase db = DatabaseManager.getInstance().getDatabase(3);
        boolean ok = db.open();
        if (ok) {
            if (!db.tableExists("log")) {
                ok = db.execSql("CREATE TABLE log (id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL , " +
                        "type INTEGER NOT NULL , data TEXT, date REAL, error TEXT)");
            }
            db.close();
        }
        // A null database turns every insert and deleteUpTo into a no-op; exportLogs then
        // returns no data.
        database = ok ? db : null;

        // The timer starts at construction, so time before the first beginSession is counted once
        // a session ends.
        markStart();
    }

    private void insertEvent(int code) {
        if (database != null) {
            ContentValues row = new ContentValues(2);
            row.put("type", code);
            // Stored as seconds with a fractional part, e.g. 1500 ms since the epoch becomes 1.5.
            row.put("date", (double) (0.001 * (new Date().getTime())));
            insertRow(row);
        }
    }

    private void insertData(int code, String data) {
        if (database != null) {
            ContentValues row = new ContentValues(3);
            row.put("type", code);
            row.put("date", (double) (0.001 * (new Date().getTime())));
            // Null data is stored as an empty string, so exported rows always carry a d attribute
            // for these calls.
            row.put("data", (data == null) ? "" : data);
            insertRow(row);
        }
    }

    private void insertError(int code, String data, String error) {
        if (database != null) {
            ContentValues row = new ContentValues(4);
            row.put("type", code);
            row.put("date", (double) (0.001 * (new Date().getTime())));
            row.put("data", (data == null) ? "" : data);
            row.put("error", (error == null) ? "" : error);
            insertRow(row);
        }
    }

    public static LogManager getInstance() {
        return instance;
    }

    public static void init() {
        if (instance == null) {
            instance = new LogManager();
        }
    }

    /**
     * Inserts run one at a time on the serial worker, so callers never block on the database and
     * rows keep call order.
     */
    private void insertRow(final ContentValues values) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Serializes open/insert/close with deleteUpTo and exportLogs, which share the
                // same database object.
                synchronized (database) {
                    if (database.open()) {
                        database.insertRow("log", values);
                        database.close();
                    }
                }
            }
        });
    }

    /**
     * Main logging method, static
     *
     * @param code data type identifier code
     */
    public static void log(int code) {
        if (instance != null) {
            instance.insertEvent(code);
        }
    }

    /**
     * Main logging method, static
     *
     * @param code data type identifier code
     * @param data string to save
     */
    public static void logData(int code, String data) {
        if (instance != null) {
            instance.insertData(code, data);
        }
    }

    /**
     * Main logging method, static
     *
     * @param code  data type identifier code
     * @param data  string to save
     * @param error error description string
     */
    public static void logError(int code, String data, String error) {
        if (instance != null) {
            instance.insertError(code, data, error);
        }
    }

    /* ------------------------------------------- Timers -------------------------------------- */

    private void markStart() {
        timer = new Date();
    }

    /**
     * Adds the elapsed time since the last mark and persists the total. With begin true the mark
     * moves to now; otherwise it is cleared and nothing more accumulates until markStart.
     */
    private void accumulateRunningTime(boolean begin) {
        if (timer != null) {
            Date end = new Date();
            runningTime += end.getTime() - timer.getTime();
            timer = begin ? end : null;

            if (AppSettings.getPreferences() != null) {
                SharedPreferences.Editor edit = AppSettings.getPreferences().edit();
                edit.putLong("runningTime", (long) runningTime);
                edit.apply();
            }
        }
    }

    public synchronized void beginSession() {
        // Only the first of nested sessions restarts the timer; later ones just raise the count.
        if (timerCount == 0) {
            markStart();
        }
        timerCount++;
    }

    public synchronized void endSession() {
        timerCount--;
        // Time is accumulated only when the last open session ends; an unmatched call drives the
        // count below zero and stops accumulation.
        if (timerCount == 0) {
            accumulateRunningTime(false);
        }
    }

    /**
     * Deletes logs up to a given ID
     *
     * @param maxId logs with id equal or lesser to this number will be deleted
     */
    public void deleteUpTo(long maxId) {
        if (database != null) {
            synchronized (database) {
                boolean ok = database.open();
                if (ok) {
                    // Meant to take the id returned by exportLogs, so rows inserted after an
                    // export survive the delete.
                    database.execSqlArgs("DELETE FROM log WHERE id <= ?", new Long[]{maxId});
                    database.close();
                }
            }
        }
    }


    /**
     * Exports logs as escaped XML elements
     *
     * @return a pair containing: (1) the last id of the exported logs;
     * (2) an string with the formatted logs, null if it could not be created
     */
    public Pair exportLogs() {
        String output = null;
        // Stays -1 when the table is empty or unreadable, which makes deleteUpTo(-1) remove
        // nothing.
        long lastId = -1;
        StringBuilder xmlData;

        if (database == null) {
            return new Pair<>(lastId, output);
        }

        synchronized (database) {
            boolean ok = database.open();
            if (ok) {
                Cursor2 cursor = database.rawQuery("SELECT id, type, data, date, error FROM log ORDER BY id");
                if (cursor.isValid()) {
                    xmlData = new StringBuilder("&lt;data&gt;");
                    while (cursor.moveToNext()) {
                        lastId = cursor.getLong(0);
                        // Locale.ENGLISH keeps the decimal point a dot in tm regardless of device
                        // locale.
                        xmlData.append(String.format(Locale.ENGLISH, "&lt;log id=&quot;%d&quot; t=&quot;%d&quot; tm=&quot;%f&quot; ", lastId, cursor.getInt(1), cursor.getDouble(3)));
                        if (!cursor.isNull(2)) {
                            // Data and error text are inserted as is, without further escaping.
                            xmlData.append(String.format("d=&quot;%s&quot; ", cursor.getString(2)));
                        }
                        if (!cursor.isNull(4)) {
                            xmlData.append(String.format("e=&quot;%s&quot; ", cursor.getString(4)));
                        }
                        xmlData.append("/&gt;");
                    }

                    xmlData.append("&lt;/data&gt;");
                } else {
                    xmlData = null;
                }

                cursor.close();
                database.close();
            } else {
                xmlData = null;
            }
        }

        if (xmlData != null) {
            output = xmlData.toString();
        }
        return new Pair<>(lastId, output);
    }

    /**
     * Get the total program execution time, measured in milliseconds
     *
     * @return total program execution time in milliseconds
     */
    public long getRunningTime() {
        return runningTime;
    }

}
