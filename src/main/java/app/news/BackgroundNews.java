/*
 * Represents one background news row of the Fondo table with two reference-counted levels: level 0
 * is the row data (dates, text, category, priority, banner) and level 1 is its bitmaps (the main
 * image plus, for a valid banner, two button images). In the retain, release and attach methods,
 * mask bit 1 selects level 0 and bit 2 selects level 1. Bitmaps are first claimed from the shared
 * static memoryCache with setCached(false) and handed back with setCached(true) on release. Misses
 * are decoded from the database, either on the calling thread or through LoadTask, whose result is
 * applied under the object lock in onLoadFinished.
 */
package app.news;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

import app.banner.BannerInfo;

import app.params.TextManager;
import app.params.ViewUtils;
import app.core.ProjectManager;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.db.JGDatabase.ResourceTable;
import app.diag.BitmapCache;
import app.diag.BitmapCache.BitmapSize;
import app.diag.BitmapCache.RecyclingBitmapDrawable;
import app.model.LevelListener;
import app.model.LevelRefCounter;

public class BackgroundNews extends LevelRefCounter implements Comparable {

    /**
     * Shared by all instances and used without a null check when decoding, so it must be set
     * before any bitmap is decoded; tryLoadFromCache only skips its lookups while it is null.
     */
    public static BitmapCache.BitmapLruCache memoryCache;
    private int imageType;
    private Date startDate;
    private Date endDate;
    private Spannable text;
    private String category;

    public static final ResourceTable IMAGE_KEY = new ResourceTable("Fondo", "image", "id_fondo", "f_%s");
    public static final ResourceTable BUTTON_KEY = new ResourceTable("Fondo", "imageBtn%@", "id_fondo", "b_%s_%@_on");
    public static final ResourceTable BUTTON_ON_KEY = new ResourceTable("Fondo", "imageBtnOn%@", "id_fondo", "b_%s_%@_off");
    private ResourceTable buttonKey;
    private ResourceTable buttonOnKey;

    private static Random random = new Random();
    /**
     * True only when readRow read a banner that reports itself valid; it gates every button bitmap
     * lookup and load, and since it is unboxed there, readRow must run before bitmaps are loaded.
     */
    private Boolean hasBanner;
    private int order;
    private int sortKey;
    private BannerInfo banner;

    private GalleryItemListener listener;
    private LoadTask loadTask;

    private RecyclingBitmapDrawable imageEntry;
    private String imageName;
    private RecyclingBitmapDrawable buttonEntry;
    private RecyclingBitmapDrawable buttonOnEntry;

    private int priority;

    private int level;

    private BitmapSize imageSource;
    private BitmapSize buttonSource;
    private BitmapSize buttonOnSource;

    private int dbType;

    private Boolean enabled;

    /**
     * The row id comes from cursor column 0, and offset is used as the level mask for the first
     * attachCollection: 1 reads the row, 2 loads bitmaps, 3 does both.
     */
    public BackgroundNews(Cursor2 cursor, int offset, boolean placedelements, int level) {
        super(cursor.getInt(0));
        this.level = level;
        dbType = placedelements ? 4 : 5;
        attachCollection(cursor, offset);
    }

    /**
     * For each bitmap not yet held, reads the resource twice: the first stream is only measured
     * into the BitmapSize field and is closed by decodeBitmap, and the second is decoded through
     * memoryCache under that bitmap's cache id. Sizes are kept, so a later load reads each
     * resource once; button keys must already be set through setKeys.
     */
    private void loadBitmaps() {
        JGDatabase backgroundDb = getDatabase();
        if (backgroundDb != null) {
            if (imageEntry == null) {
                if (imageSource == null) {
                    InputStream stream = backgroundDb.openResourceStream(String.valueOf(target), IMAGE_KEY);
                    imageSource = decodeBitmap(stream);
                    BitmapCache.getInstance().calculateSampleSizeFor(imageSource, 1.0f, 1.0f, true);
                }

                if (imageSource != null) {
                    InputStream stream = backgroundDb.openResourceStream(String.valueOf(target), IMAGE_KEY);
                    imageEntry = memoryCache.decodeStream((long) ((Integer) target).intValue(), stream, imageSource);
                    closeStream(stream);
                }
            }

            if (hasBanner && buttonEntry == null) {
                if (buttonSource == null) {
                    InputStream stream = backgroundDb.openResourceStream(String.valueOf(target), buttonKey);
                    buttonSource = decodeBitmap(stream);
                }

                if (buttonSource != null) {
                    InputStream stream = backgroundDb.openResourceStream(String.valueOf(target), buttonKey);
                    buttonEntry = memoryCache.decodeStream(buttonCacheId((Integer) target), stream, buttonSource);
                    closeStream(stream);
                }
            }

            if (hasBanner && buttonOnEntry == null) {
                if (buttonOnSource == null) {
                    InputStream stream = backgroundDb.openResourceStream(String.valueOf(target), buttonOnKey);
                    buttonOnSource = decodeBitmap(stream);
                }

                if (buttonOnSource != null) {
                    InputStream stream = backgroundDb.openResourceStream(String.valueOf(target), buttonOnKey);
                    buttonOnEntry = memoryCache.decodeStream(buttonOnCacheId((Integer) target), stream, buttonOnSource);
                    closeStream(stream);
                }
            }
        }
    }

    /**
     * Claims cached bitmaps and reports whether all needed ones were found. The counter starts at
     * the number of button bitmaps and drops on each hit, so it goes negative only when every
     * needed hit happens: without a banner 0 becomes -1 once the image is found, and with a banner
     * 2 becomes -1 only if the image and both buttons are found. Hits are marked not cached
     * because this instance now holds them.
     */
    private boolean tryLoadFromCache() {
        int bitmapsNeeded = hasBanner ? 2 : 0; // non-banner doesn't need button bitmaps
        if (memoryCache != null) {
            imageEntry = (RecyclingBitmapDrawable) memoryCache.get((long) ((Integer) target).intValue());
            if (imageEntry != null) {
                imageEntry.setCached(false);
                bitmapsNeeded--;
            }
            if (hasBanner) {
                buttonEntry = (RecyclingBitmapDrawable) memoryCache.get(buttonCacheId((Integer) target));
                if (buttonEntry != null) {
                    buttonEntry.setCached(false);
                    bitmapsNeeded--;
                }

                buttonOnEntry = (RecyclingBitmapDrawable) memoryCache.get(buttonOnCacheId((Integer) target));
                if (buttonOnEntry != null) {
                    buttonOnEntry.setCached(false);
                    bitmapsNeeded--;
                }
            }
        }

        return bitmapsNeeded < 0;
    }

    /**
     * Unlike loadRowFromDb, opens and closes the database itself; if it is missing or fails to
     * open, the fields keep their previous values.
     */
    private void refreshFromDb() {
        JGDatabase database = getDatabase();
        if (database != null && database.open()) {
            loadRowFromDb(database);
            database.close();
        }
    }

    private void loadRowFromDb(JGDatabase database) {
        int dbVersion = ProjectManager.getInstance().getNewsData().getVersion();
        Cursor2 cursor = database.rawQueryArgs(selectByIdQuery(dbVersion), new String[]{String.valueOf(target)});
        if (cursor.moveToFirst()) {
            readRow(cursor);
        }
        cursor.close();
    }

    /**
     * Column layout follows the select queries: 1 start, 2 end, 3 isGMT, 4 text, 5 category, 6
     * priority, 7 url, 8 info, 9 btn, 10 style, 11 bannerType.
     */
    private void readRow(Cursor2 cursor) {
        boolean isGMT = cursor.getBoolean(3);
        startDate = cursor.getDate(1, Cursor2.DEFAULT_START_DATE);
        endDate = cursor.getDate(2, Cursor2.DEFAULT_END_DATE);

        if (!isGMT) // start date not stored in GMT: shift it by the local time zone offset
        {
            Calendar calendar = new GregorianCalendar();
            TimeZone tz = calendar.getTimeZone();
            calendar.setTime(startDate);
            // Only the start date is shifted; the end date is used as read.
            startDate = new Date(calendar.getTimeInMillis() + tz.getOffset(calendar.getTimeInMillis()));
        }

        text = TextManager.fromHtml(cursor.getString(4));

        category = cursor.getString(5);
        priority = cursor.getInt(6);
        // Each read resets enabled to true and order to 0, replacing earlier setEnabled and
        // setOrder values.
        enabled = true;
        order = 0;

        //extract image type
        int pos = category.indexOf("%$");
        if (pos == -1) {
            imageType = 0;
        } else {
            if (category.substring(pos + 2).equals("100")) {
                imageType = 1;
            } else {
                imageType = 2;
            }
        }


        // Banner columns 7 to 10 are read only when level is 1 or more; an empty url leaves banner
        // unchanged.
        if (level >= 1) {
            String bannerUrl = cursor.getString(7);
            if (!TextManager.isEmpty(bannerUrl)) {
                banner = new BannerInfo(bannerUrl, cursor.getString(8), cursor.getString(9), cursor.getInt(10));
            }
        }

        hasBanner = banner != null && banner.isValid();

        // With level below 2 the name stays empty, so getImageResourceId returns 0.
        imageName = (level >= 2) ? cursor.getString(11) : "";

        // A new random key is drawn on every read, so ties among equal priorities may reorder
        // between reads.
        computeSortKey();
    }

    private void closeStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                Log.e("BDBackgroundNews", "error closing file");
            }
        }
    }

    /**
     * Version 0 selects up to prioridad, version 1 adds url, info, btn and style, and any other
     * version also adds bannerType. Every %@ becomes the current language code, so each
     * language-specific column gets the same suffix.
     */
    public static String selectAllQuery(int newsDbVersion) {
        String query;
        String lang = TextManager.getInstance().getLanguage();
        switch (newsDbVersion) {
            default:
                query = "SELECT id_fondo, inicio, fin,isGMT,text%@, cat%@, prioridad, url%@, info%@, btn%@, style, bannerType%@ FROM Fondo";
                break;
            case 1:
                query = "SELECT id_fondo, inicio, fin,isGMT,text%@, cat%@, prioridad, url%@, info%@, btn%@, style FROM Fondo";
                break;
            case 0:
                query = "SELECT id_fondo, inicio, fin,isGMT,text%@, cat%@, prioridad FROM Fondo";
                break;
        }

        query = query.replace("%@", lang);

        return query;
    }

    /**
     * Same column sets as selectAllQuery, for the one row whose id is bound to the ? placeholder.
     */
    public static String selectByIdQuery(int newsDbVersion) {
        String query;
        String lang = TextManager.getInstance().getLanguage();

        switch (newsDbVersion) {
            default:
                query = "SELECT id_fondo,inicio,fin,isGMT,text%@, cat%@, prioridad, url%@, info%@, btn%@, style, bannerType%@ FROM Fondo WHERE id_fondo = ?";
                break;
            case 1:
                query = "SELECT id_fondo,inicio,fin,isGMT,text%@, cat%@, prioridad, url%@, info%@, btn%@, style FROM Fondo WHERE id_fondo = ?";
                break;
            case 0:
                query = "SELECT id_fondo,inicio,fin,isGMT,text%@, cat%@, prioridad FROM Fondo WHERE id_fondo = ?";
                break;
        }

        query = query.replace("%@", lang);

        return query;
    }

    // button bitmaps are cached under ids offset beyond the range of image ids
    private static Long buttonCacheId(int id) {
        return id + 4294967296L;
    }

    /**
     * Offset by 2^33: with int ids, image keys stay in [-2^31, 2^31), button keys in [2^31,
     * 3*2^31) and these above, so none collide; id 5 maps to 5, 4294967301 and 8589934597.
     */
    private static Long buttonOnCacheId(int id) {
        return id + 8589934592L;
    }

    /**
     * The start bound is exclusive and the end inclusive: a date equal to endDate is active, one
     * equal to startDate is not. Needs level 0 data, since clearData nulls both dates.
     */
    public boolean isActiveAt(Date date) {
        return !date.after(endDate) && date.after(startDate);
    }

    /**
     * Deletes rows ending at or before the bound argument, only GMT rows when placeDb is true and
     * only non-GMT rows otherwise.
     */
    public static String deleteExpiredQuery(boolean placeDb) {
        return "DELETE FROM Fondo WHERE fin <= ? AND isGMT = " + (placeDb ? "1" : "0");
    }

    /**
     * Priority sits above the low 10 bits and the random part is below 1024, so a higher priority
     * always outranks a lower one: priority 3 gives 3072 to 4095, priority 2 gives 2048 to 3071.
     */
    public void computeSortKey(){
        sortKey = (priority << 10) + random.nextInt(1024);
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setKeys(ResourceTable buttonOnKey, ResourceTable buttonKey) {
        this.buttonKey = buttonKey;
        this.buttonOnKey = buttonOnKey;
    }

    public void setOrder(int orden) {
        this.order = orden;
    }

    /**
     * Notifies the listener at once when there is nothing left to wait for: no valid banner, or
     * level 1 already retained. Otherwise it is notified from onLoadFinished when a background
     * load completes.
     */
    public synchronized void setListener(GalleryItemListener listener) {
        this.listener = listener;

        if (listener != null) {
            if (banner == null || !banner.isValid() || isLevelRetained(1)) {
                listener.onItemLoaded(this);
            }
        }
    }

    @Override
    public synchronized void releaseLevels(int mask, LevelListener listener) {
        mask = maskUnretained(mask);

        if ((mask & 2) != 0) {
            if (releaseLevelCount(1)) {
                if (loadTask != null) {
                    // Clearing loadTask makes onLoadFinished ignore whatever the cancelled task
                    // later delivers.
                    loadTask.cancel(false);
                    loadTask = null;
                }
                releaseBitmaps();
            } else if (loadTask != null && listener != null) {
                loadTask.listeners.remove(listener);
            }

            notifyRetain(listener, 1);
        }

        if ((mask & 1) != 0) {
            if (releaseLevelCount(0)) {
                clearData();
            }

            notifyRetain(listener, 0);
        }
    }

    @Override
    public int compareTo(Object o) {
        return compareOrder((BackgroundNews) o);
    }

    @Override
    public synchronized void attachTo(JGDatabase database, int mask) {
        if ((mask & 1) != 0 && retainLevel(0)) {
            loadRowFromDb(database);
        }

        if ((mask & 2) != 0 && retainLevel(1) && !tryLoadFromCache()) {
            loadBitmaps();
        }
    }

    @Override
    public synchronized void attachCollection(Cursor2 cursor, int mask) {
        if ((mask & 1) != 0 && retainLevel(0)) {
            readRow(cursor);
        }

        if ((mask & 2) != 0 && retainLevel(1) && !tryLoadFromCache()) {
            loadBitmaps();
        }
    }

    @Override
    public synchronized void retainLevels(int mask, LevelListener listener) {
        if ((mask & 1) != 0) {
            if (retainLevel(0)) {
                refreshFromDb();
            }
            notifyRelease(listener, 0);
        }

        if ((mask & 2) != 0) {
            if (retainLevel(1)) {
                if (!tryLoadFromCache()) {
                    if (listener != null) {
                        loadTask = new LoadTask();
                        loadTask.listeners.add(listener);
                        // Each argument is 1 when that bitmap still has to be loaded: a banner
                        // item whose image was cached but whose buttons were not passes (0, 1, 1).
                        loadTask.execute(
                                imageEntry != null ? 0 : 1
                                , (hasBanner && buttonEntry == null) ? 1 : 0
                                , (hasBanner && buttonOnEntry == null) ? 1 : 0
                        );
                        return;
                    }
                    loadBitmaps();
                }
            } else if (loadTask != null) {
                if (listener != null) {
                    loadTask.listeners.add(listener);
                    return;
                }
                Log.e("NovaStudio", this.getClass().getSimpleName() +" - " + target +" - "+ "Try to load level while background load pending");
            }

            notifyRelease(listener, 1);
        }
    }

    @Override
    public int getLevelCount() {
        return 2;
    }

    @Override
    public int getRetainedMask() {
        return 3;
    }

    /**
     * Sorts descending: higher order first, then higher sortKey. With this.order 1 and the other 0
     * it returns 0 - 1 = -1, so this comes first.
     */
    public int compareOrder(BackgroundNews background) {
        if (background.order == order) {
            return (background.sortKey - sortKey);
        }
        return (background.order - order);
    }

    /**
     * Bitmap entries are not touched here; releaseBitmaps handles them.
     */
    protected void clearData() {
        text = null;
        category = null;
        startDate = null;
        endDate = null;
        imageSource = null;
        buttonSource = null;
        buttonOnSource = null;
        banner = null;
    }

    /**
     * The reverse of the claim in tryLoadFromCache: each held bitmap is marked cached again and
     * forgotten, so the next retain looks it up afresh.
     */
    private void releaseBitmaps() {
        if (imageEntry != null) {
            imageEntry.setCached(true);
            imageEntry = null;
        }

        if (buttonEntry != null) {
            buttonEntry.setCached(true);
            buttonEntry = null;
        }

        if (buttonOnEntry != null) {
            buttonOnEntry.setCached(true);
            buttonOnEntry = null;
        }
    }

    /**
     * Returns 0 when no name was read or when getIdentifier finds no drawable of that name in the
     * app package.
     */
    private int getImageResourceId(Context context) {
        int resource = 0;
        if (imageName.length() > 0) {
            resource = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        }
        return resource;
    }

    private JGDatabase getDatabase() {
        return DatabaseManager.getInstance().getDatabase(dbType);
    }

    /**
     * Always closes the stream; a null stream gives null.
     */
    private BitmapSize decodeBitmap(InputStream stream) {
        try {
            return stream != null ? BitmapCache.getInstance().getBitmapSizeFromStream(stream) : null;
        } finally {
            closeStream(stream);
        }
    }

    /**
     * Called on the main thread from the task callbacks. A result counts only if the task is still
     * current, so output from a cancelled or replaced task is dropped; null output stores and
     * notifies nothing but still clears loadTask. Otherwise non-null slots replace held entries,
     * each waiting LevelListener gets onRelease for level 1, and the gallery listener is told only
     * for a valid banner, the case setListener defers.
     */
    private synchronized void onLoadFinished(RecyclingBitmapDrawable[] output, LoadTask task) {
        LoadTask loadTask = this.loadTask;

        if (task == loadTask) {
            if (output != null) {
                if (output[0] != null) {
                    imageEntry = output[0];
                }

                if (output[1] != null) {
                    buttonEntry = output[1];
                }

                if (output[2] != null) {
                    buttonOnEntry = output[2];
                }

                for (LevelListener listener : loadTask.listeners) {
                    listener.onRelease(this, 1);
                }

                if (listener != null && banner != null && banner.isValid()) {
                    listener.onItemLoaded(BackgroundNews.this);
                }
            }
            this.loadTask = null;
        }
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Drawable getDrawable(Context context) {
        return ViewUtils.getDrawableCompat(context, getImageResourceId(context));
    }

    public BitmapDrawable getButtonBitmap() {
        return buttonEntry;
    }

    public BitmapDrawable getButtonOnBitmap() {
        return buttonOnEntry;
    }


    public BitmapDrawable getImageBitmap() {
        return imageEntry;
    }

    public String getCategory() {
        return category;
    }

    public Spannable getText() {
        return text;
    }

    public BannerInfo getBanner() {
        return banner;
    }

    public boolean hasBanner() {
        return banner != null;
    }

    /**
     * Each integer argument flags whether the image, button or button-on bitmap is to be loaded;
     * listeners holds the LevelListeners waiting for the result and is changed under the outer
     * object lock.
     */
    private class LoadTask extends AsyncTask<Integer,Void,RecyclingBitmapDrawable[]> {
        private final ArrayDeque<LevelListener> listeners = new ArrayDeque<LevelListener>(1);

        @Override
        protected RecyclingBitmapDrawable[] doInBackground(Integer... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onCancelled(RecyclingBitmapDrawable[] output) {
            finishCancelled(output);
        }

        @Override
        protected void onPostExecute(RecyclingBitmapDrawable[] output) {
            finishLoaded(output);
        }

        /**
         * Mirrors loadBitmaps off the main thread, checking isCancelled between steps. Measured
         * sizes are stored back under the outer lock for later loads, but decoded bitmaps go only
         * into the returned array (0 image, 1 button, 2 button-on, null when skipped or not found)
         * for onLoadFinished to apply.
         */
        protected RecyclingBitmapDrawable[] loadInBackground(Integer... levels) {
            JGDatabase database = getDatabase();
            BitmapSize nextChunk;
            InputStream inputStream;
            RecyclingBitmapDrawable[] output = new RecyclingBitmapDrawable[3];

            if (database != null && !this.isCancelled()) {
                if (levels[0] != 0) {
                    nextChunk = imageSource;
                    if (nextChunk == null) {
                        inputStream = database.openResourceStream(String.valueOf(target), IMAGE_KEY);
                        nextChunk = decodeBitmap(inputStream);
                        if (nextChunk != null) {
                            BitmapCache.getInstance().calculateSampleSizeFor(nextChunk, 1.0f, 1.0f, true);
                            synchronized (BackgroundNews.this) {
                                imageSource = nextChunk;
                            }
                        }
                    }

                    if (nextChunk != null && !this.isCancelled()) {
                        inputStream = database.openResourceStream(String.valueOf(target), IMAGE_KEY);
                        output[0] = memoryCache.decodeStream((long) ((Integer) target).intValue(), inputStream, nextChunk);
                        closeStream(inputStream);
                    }
                }

                if (levels[1] != 0 && !this.isCancelled()) {
                    nextChunk = buttonSource;
                    if (nextChunk == null) {
                        inputStream = database.openResourceStream(String.valueOf(target), buttonKey);
                        nextChunk = decodeBitmap(inputStream);
                        // Unlike the image branch, a failed measurement is stored as null, which
                        // the next load treats as not yet measured.
                        synchronized (BackgroundNews.this) {
                            buttonSource = nextChunk;
                        }
                    }

                    if (!this.isCancelled() && nextChunk != null) {
                        inputStream = database.openResourceStream(String.valueOf(target), buttonKey);
                        output[1] = memoryCache.decodeStream(buttonCacheId((Integer) target), inputStream, nextChunk);
                        closeStream(inputStream);
                    }
                }

                if (levels[2] != 0 && !this.isCancelled()) {
                    nextChunk = buttonOnSource;
                    if (nextChunk == null) {
                        inputStream = database.openResourceStream(String.valueOf(target), buttonOnKey);
                        nextChunk = decodeBitmap(inputStream);
                        synchronized (BackgroundNews.this) {
                            buttonOnSource = nextChunk;
                        }
                    }

                    if (!this.isCancelled() && nextChunk != null) {
                        inputStream = database.openResourceStream(String.valueOf(target), buttonOnKey);
                        output[2] = memoryCache.decodeStream(buttonOnCacheId((Integer) target), inputStream, nextChunk);
                        closeStream(inputStream);
                    }
                }
            }

            return output;
        }

        protected void finishCancelled(RecyclingBitmapDrawable[] output) {
            BackgroundNews.this.onLoadFinished(null, LoadTask.this);
        }

        protected void finishLoaded(RecyclingBitmapDrawable[] output) {
            BackgroundNews.this.onLoadFinished(output, LoadTask.this);
        }
    }
}
