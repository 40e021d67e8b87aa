/*
 * Builds the news list from local databases. refresh first merges a master database (6), if one
 * exists, through updateAll. It then opens database 5, or database 4 in offline mode, removes
 * expired rows, sets the language, loads news rows keyed by target id and reads the package
 * sections. updateItemState enables and orders news according to which general sections match
 * active purchases, and getDisplayedNews returns the enabled news sorted. applyPurchases must run
 * for any section to become active.
 */
package news;

import android.util.SparseArray;
import android.util.SparseIntArray;

import app.news.BackgroundNews;
import app.config.PlistSettings;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.diag.BitmapCache;
import app.diag.MemoryManager;
import app.params.ObjectMap;
import app.params.ParamMap;
import app.params.TextManager;
import app.config2.AppSettings;
import app.session.PurchaseList;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Loads news and their package sections and decides which news show and in what order. isLoaded
 * is true whenever state is non-zero, and installFile refuses while state is above 1.
 */
public class ContentFlags {
    public static final Integer NONE = -1;
    public static final Integer TYPE_GENERAL = 0;
    public static final Integer TYPE_URGENT = 1;
    /**
     * MAP is an alias for TYPE_GENERAL.
     */
    public static final Integer MAP = TYPE_GENERAL;
    private static final int GENERAL_KEY = TYPE_GENERAL;
    private static final int URGENT_KEY = TYPE_URGENT;

    /**
     * Maps package code strings to package ids; it stays null unless loadPackages finds both
     * package tables.
     */
    private ObjectMap packageIndex;
    /**
     * True when database 4 was used. In that case, expiry deletion and header reading are skipped,
     * and isPendingUpdate reports true.
     */
    private boolean offline;
    private SparseArray newsById = new SparseArray(); // Integer as key
    /**
     * Set to 1 by markPending, 2 by installFile, and 3 by updateAll and commitUpdate; set back to
     * 0 by updateAll, setNames and reset.
     */
    private int state = 0;
    /**
     * Maps type 0 and type 1 to SparseArrays of sections keyed by package id.
     */
    private SparseArray itemsByType; // Integer as key
    /**
     * Read once at construction and used by readHeader to decide whether the header timestamp is
     * kept.
     */
    private int savedVersion = PlistSettings.getInstance().getInt("newsVersion", 0);
    private int version = -1;
    private String languages = TextManager.escapeHtml(PlistSettings.getInstance().getString("newsFields", ""));
    private PurchaseList filter;
    /**
     * Resource names passed to merges: the image key, followed by the two button keys for each
     * language; it is rebuilt in place by buildUrlList.
     */
    private ArrayList urlList = new ArrayList(1);
    /**
     * Milliseconds taken from the database header.
     */
    private long timestamp = 0L;

    public ContentFlags() {
        urlList.add(BackgroundNews.IMAGE_KEY);
        filter = null;
        itemsByType = new SparseArray(2);
        itemsByType.put(GENERAL_KEY, new SparseArray());
        itemsByType.put(URGENT_KEY, new SparseArray());
        // refresh(null) loads every type. The static image cache is then replaced, so each new
        // instance discards the previous cache.
        refresh(null);
        BackgroundNews.memoryCache = new BitmapCache.BitmapLruCache((
                MemoryManager.getInstance().computeBudget(0.35F, 62914560)));
    }

    /**
     * Derives a schema version from the columns of table fondo: a language-suffixed bannerType
     * column gives 2, a style column gives 1, and anything else gives 0.
     */
    private int getBannerType(JGDatabase db) {
        if (db.hasColumn("fondo", "bannerType" + TextManager.getInstance().getLanguage())) return 2;
        if (db.hasColumn("fondo", "style")) return 1;
        return 0;
    }

    private ParamMap readHeader(JGDatabase db) {
        // With null metadata, version and timestamp keep their previous values.
        ParamMap metadata = db.getMetadata();
        if (metadata != null) {
            version = metadata.getIntOr("version", -1);
            if (version >= savedVersion)
                timestamp = (long) (metadata.getDoubleOr("timestamp", 0) * 1000);
            else
                timestamp = 0L;
        }
        return metadata;
    }

    /**
     * Runs only online, and only when general news is requested. It deletes expired rows twice,
     * both times with the time in seconds.
     */
    private void putUpdateTime(JGDatabase db, Set set) {
        if (!offline) {
            Date today = new Date();
            Calendar cal = new GregorianCalendar();
            TimeZone tz = cal.getTimeZone();
            cal.setTime(today);
            if (set == null || set.contains(TYPE_GENERAL)) {
                // milliseconds to seconds
                db.execSqlArgs(BackgroundNews.deleteExpiredQuery(true), new Object[]{today.getTime() * 0.001});
                // The second query shifts now by the local zone offset; for example, an offset of
                // one hour adds 3600 s.
                db.execSqlArgs(BackgroundNews.deleteExpiredQuery(false),
                        new Object[]{(today.getTime() + tz.getOffset(cal.getTimeInMillis())) * 0.001});
            }
        }
    }

    /**
     * Splits on semicolons; null or empty input passes an empty list to normalizeKeys.
     */
    private List splitLanguages(String string) {
        ArrayList langArray = new ArrayList();
        if (string != null && string.length() > 0)
            Collections.addAll(langArray, string.split(";"));
        return TextManager.getInstance().normalizeKeys(langArray);
    }

    /**
     * A non-null set collects the types changed by updateAll and limits which types are reloaded;
     * null reloads everything.
     */
    private void refresh(Set set) {
        JGDatabase installDb = null;
        offline = false;
        // The master database is merged first, so that the install database read below already
        // holds its content.
        if (DatabaseManager.getInstance().getDatabase(6).exists()) {
            if (set != null) set.addAll(updateAll());
            else updateAll();
        }
        installDb = DatabaseManager.getInstance().getDatabase(5);

        // If neither database exists, refresh returns early and keeps previously loaded news and
        // sections.
        if (installDb == null || !installDb.exists()) {
            offline = true;
            installDb = DatabaseManager.getInstance().getDatabase(4);
            if (!installDb.exists()) return;
        }

        // This default applies offline, or when the header has no languages entry.
        String languages = PlistSettings.getInstance().getString("newsLanguages", "es-ES");
        boolean opened = installDb.open();
        if (opened) {
            putUpdateTime(installDb, set);
            if (!offline) {
                ParamMap header = readHeader(installDb);
                String dbLangLabels = header != null ? (String) header.get("languages") : null;
                if (dbLangLabels != null && dbLangLabels.length() > 0) languages = dbLangLabels;
            }
            List lang = splitLanguages(languages);
            TextManager.getInstance().setLanguage(lang);
            this.buildUrlList(lang);
            // When no version has been read, the version is derived from the columns and written
            // back into the metadata.
            if (version == -1)
                installDb.putMetadataValue("version", Integer.toString(version = getBannerType(installDb)));
            if (set == null || set.contains(TYPE_GENERAL)) {
                JGDatabase.ResourceTable buttonKey = BackgroundNews.BUTTON_KEY.replaceIn("%@", TextManager.getInstance().getLanguage());
                JGDatabase.ResourceTable buttonKey2 = BackgroundNews.BUTTON_ON_KEY.replaceIn("%@", TextManager.getInstance().getLanguage());
                // newsById is cleared only here, so when the set excludes general news, the
                // earlier entries stay.
                newsById.clear();
                Cursor2 data = installDb.rawQuery(BackgroundNews.selectAllQuery(version));
                if (data.hasRows()) {
                    while (data.moveToNext()) {
                        BackgroundNews background = new BackgroundNews(data, 1, offline, version);
                        background.setKeys(buttonKey2, buttonKey);
                        // Rows with the same target id overwrite earlier ones.
                        newsById.put((Integer) background.getTarget(), background);
                    }
                }
                data.close();
            }
            // Sections are reloaded even when general news was skipped.
            loadPackages(installDb);
            installDb.close();
        }
    }

    /**
     * Clears both section maps. When both tables exist, it reads the code-to-id index, an optional
     * priority for each package, and each package row into a section of that row's type.
     */
    private void loadPackages(JGDatabase db) {
        final String ID_PACKAGE = "id_paquete";
        final String PRIORITY = "prioridad";
        final String CODE = "cod_paquete";
        int priority = 0;
        packageIndex = null;
        ((SparseArray) itemsByType.get(GENERAL_KEY)).clear();
        ((SparseArray) itemsByType.get(URGENT_KEY)).clear();
        if (db.tableExists("paquetes_idx") && db.tableExists("paquetes")) {
            SparseIntArray packageWeight = null;

            // Without the priority column, sections get priority 0 from the local variable.
            if (db.hasColumn("paquetes_idx", PRIORITY))
                packageWeight = new SparseIntArray();

            // The query returns two or three columns, and column 2 is read only when the priority
            // column was selected.
            Cursor2 data = db.rawQuery(String.format("SELECT %s, %s%s FROM paquetes_idx", ID_PACKAGE, CODE, packageWeight != null ? ", " + PRIORITY : ""));

            packageIndex = new ObjectMap(data.getCount());
            while (data.moveToNext()) {
                packageIndex.put(data.getStringAt(1), data.getIntAt(0));
                if (packageWeight != null) packageWeight.put(data.getIntAt(0), data.getIntAt(2));
            }

            data.close();
            data = db.rawQuery("SELECT type, id_paquete, id_item, activo FROM paquetes");
            while (data.moveToNext()) {
                // Rows of any type other than 0 or 1 find no map and are skipped.
                SparseArray itemArray = ((SparseArray) itemsByType.get(data.getIntAt(0)));
                if (itemArray != null) {
                    Integer packageId = data.getIntAt(1);
                    NewsSection section = (NewsSection) itemArray.get(packageId);
                    if (section == null) {
                        section = new NewsSection();
                        NewsSection.setPriority(section, packageWeight != null ? packageWeight.get(packageId) : priority);
                        itemArray.put(packageId, section);
                    }
                    // Items are keyed by item id within a section, so a duplicate id replaces the
                    // earlier item.
                    section.addItem(new NewsItem(data.getIntAt(2), data.getIntAt(3)));
                }
            }
            data.close();
            updateItemState();
        }
    }

    private ArrayList buildLanguageUrls(String languages) {
        return buildUrlList(splitLanguages(languages));
    }

    /**
     * Clears and refills the shared urlList, then returns that same list.
     */
    private ArrayList buildUrlList(List dbLangs) {
        urlList.clear();
        urlList.add(BackgroundNews.IMAGE_KEY);
        for (Object dbLang : dbLangs) {
            urlList.add(BackgroundNews.BUTTON_KEY.replaceIn("%@", (String) dbLang));
            urlList.add(BackgroundNews.BUTTON_ON_KEY.replaceIn("%@", (String) dbLang));
        }
        return this.urlList;
    }

    /**
     * Enables every news item with order 0, then handles only general sections. It activates
     * sections whose package code matches an active purchase, sorts the sections, and gives the
     * news of active sections ascending order numbers.
     */
    private void updateItemState() {
        int priority;

        for (int i = 0; i < newsById.size(); i++) {
            BackgroundNews news = (BackgroundNews) newsById.valueAt(i);
            news.setEnabled(true);
            news.setOrder(0);
        }

        // The loop body runs once and then returns; it serves only to bind items to the general
        // section map.
        for (SparseArray items = ((SparseArray) itemsByType.get(GENERAL_KEY)); ; ) {
            for (int i = 0; i < items.size(); i++) {
                NewsSection.setActive((NewsSection) items.valueAt(i), false);
                // Priorities read by loadPackages are reset to 0 here, so general sections sort by
                // purchase timestamp. When purchase timestamps are positive, inactive sections
                // (timestamp 0) come first.
                NewsSection.setPriority((NewsSection) items.valueAt(i), 0);
                NewsSection.setTimestamp((NewsSection) items.valueAt(i), 0L);
            }
            if (this.filter != null && !this.filter.isEmpty() && this.packageIndex != null) {
                Iterator it = this.filter.getActivePurchases().iterator();
                while (it.hasNext()) {
                    PurchaseList.Purchase p = (PurchaseList.Purchase) it.next();
                    NewsSection section = null;
                    Integer n = (Integer) this.packageIndex.get(p.getId());
                    if (n != null) {
                        section = (NewsSection) items.get(n.intValue());
                    }
                    if (section != null) {
                        NewsSection.setActive(section, true);
                        NewsSection.setTimestamp(section, p.getTimestamp());
                    }
                }
            }
            // The rank starts at 1 and increases for every section, active or not; for example,
            // three sorted sections get ranks 1, 2 and 3.
            priority = 1;
            ArrayList sortedSections = new ArrayList(items.size());
            for (int i = 0; i < items.size(); i++) {
                sortedSections.add((NewsSection) items.valueAt(i));
            }

            Collections.sort(sortedSections);
            Iterator it = sortedSections.iterator();
            while (it.hasNext()) {
                NewsSection section = (NewsSection) it.next();
                Iterator it2 = section.getItems().iterator();
                while (it2.hasNext()) {
                    NewsItem item = (NewsItem) it2.next();
                    BackgroundNews news = (BackgroundNews) this.newsById.get(NewsItem.getId(item));
                    if (news != null) {
                        // In an active section, a news item gets the section rank and is enabled
                        // unless the item type is 0. In an inactive section, it gets order 0, and
                        // type 1 items are disabled. A news item in several sections ends with the
                        // values from the last section processed.
                        if (NewsSection.isActive(section)) {
                            news.setOrder(priority);
                            news.setEnabled(Boolean.valueOf(NewsItem.getType(item) != 0));
                        } else {
                            news.setOrder(0);
                            if (NewsItem.getType(item) == 1) {
                                news.setEnabled(Boolean.FALSE);
                            }
                        }
                    }
                }
                priority += 1;
            }
            return;
        }
    }

    public Set getNames() {
        return updateAll();
    }

    /**
     * When the updateFullVersionNews preference is true (the default), the master is imported
     * using its own languages and both types are reported changed. Otherwise mergeFrom fills the
     * set and the master is deleted. The preference is removed afterwards, so the next call
     * defaults to true again.
     */
    public Set updateAll() {
        state = 3;
        JGDatabase masterDb = DatabaseManager.getInstance().getDatabase(6);
        JGDatabase installDb = DatabaseManager.getInstance().getDatabase(5);
        Set set = new HashSet(2);
        if (AppSettings.getPreferences().getBoolean("updateFullVersionNews", true)) {
            if (installDb != null) {
                masterDb.dropTempTables();
                JGDatabase.importFromDatabase(masterDb, installDb, true,
                        buildLanguageUrls(masterDb.getMetadata().getStringOr("languages", "")));
            }
            set.add(ContentFlags.TYPE_GENERAL);
            set.add(ContentFlags.TYPE_URGENT);
        } else if (installDb != null) {
            installDb.mergeFrom(masterDb, true, this.urlList, set, true, true);
            masterDb.deleteDatabase();
        }
        AppSettings.getPreferences().edit().remove("updateFullVersionNews").apply();
        state = 0;
        return set;
    }

    public boolean applyPurchases(PurchaseList purchaseList) {
        // Recomputes only when no filter is set or the active purchases differ; returns whether it
        // recomputed.
        if (filter == null || !filter.matchesList(purchaseList.getActivePurchases())) {
            filter = purchaseList;
            updateItemState();
            return true;
        }
        return false;
    }

    public ArrayList getDisplayedNews() {
        BackgroundNews background;
        ArrayList result = new ArrayList(newsById.size());

        for (int i = 0; i < newsById.size(); i++) {
            background = (BackgroundNews) newsById.valueAt(i);
            if (background.getEnabled()) result.add(background);
        }
        // Orders by the BackgroundNews ordering of the enabled news.
        Collections.sort(result);
        return result;
    }

    public String getFields() {
        return languages;
    }

    public int getVersion() {
        return version;
    }

    public int getSavedVersion() {
        return savedVersion;
    }

    public synchronized long getTimestamp() {
        return (timestamp);
    }

    public boolean isPendingUpdate() {
        return offline;
    }

    public boolean isLoaded() {
        return state != 0;
    }

    public void commitUpdate() {
        state = 3;
    }

    /**
     * Returns the number of evicted entries, computed as the cache size before eviction minus the
     * size after it.
     */
    public int evictImageCache() {
        int n = BackgroundNews.memoryCache.size();
        BackgroundNews.memoryCache.evictAll();
        return n - BackgroundNews.memoryCache.size();
    }

    /**
     * Reloads only the types in the set, plus the sections, then sets state back to 0.
     */
    public void setNames(Set set) {
        refresh(set);
        state = 0;
    }

    /**
     * Overwrites the install database from the file, using the file's own languages for the
     * resource names, which also rebuilds urlList. Returns false when there is no install
     * database.
     */
    public synchronized boolean importFile(File file) {
        JGDatabase replaceDb = new JGDatabase(file);
        boolean replaced;
        JGDatabase installDb = DatabaseManager.getInstance().getDatabase(5);

        if (installDb != null) {
            Object languages = replaceDb.getMetadata().getStringOr("languages", "");
            ArrayList langUrl = buildLanguageUrls((String) languages);
            replaced = JGDatabase.importFileOverwriting(file, installDb, true, langUrl);
        } else replaced = false;
        return replaced;
    }

    public boolean validateFile(File file) {
        // Delegates to installFile, so on success it also replaces the master database and sets
        // state 2.
        return installFile(file);
    }

    public synchronized boolean installFile(File file) {
        boolean done;
        if (state > 1) return false;
        JGDatabase masterDb = DatabaseManager.getInstance().getDatabase(6);

        if (masterDb == null || !masterDb.replaceWithFile(file)) {
            done = false;
        } else {
            // state 2 blocks further installs until reset, setNames or markPending lowers it.
            state = 2;
            done = true;
        }
        return done;
    }

    public void markPending() {
        state = 1;
    }

    public void reset() {
        state = 0;
    }

    /**
     * id is matched against news target ids. In active sections, type 0 items are disabled; in
     * inactive sections, type 1 items are disabled.
     */
    private class NewsItem {
        private int id;
        private int type;

        NewsItem(int id, int type) {
            this.id = id;
            this.type = type;
        }

        static int getId(NewsItem newsItem) {
            return newsItem.id;
        }

        static int getType(NewsItem newsItem) {
            return newsItem.type;
        }
    }

    /**
     * Sorts ascending by priority, then by timestamp.
     */
    private class NewsSection implements Comparable {
        private boolean active = false;
        private int priority = 0;
        SparseArray items = new SparseArray(); // Integer as key
        private long timestamp = 0L;

        NewsSection() {
        }

        static boolean isActive(NewsSection newsSection) {
            return newsSection.active;
        }

        static void setPriority(NewsSection newsSection, int priority) {
            newsSection.priority = priority;
        }

        static void setActive(NewsSection newsSection, boolean active) {
            newsSection.active = active;
        }

        static void setTimestamp(NewsSection newsSection, long timestamp) {
            newsSection.timestamp = timestamp;
        }

        @Override
        public int compareTo(Object object) {
            return this.compareByPriority((ContentFlags.NewsSection) object);
        }

        void addItem(NewsItem newsItem) {
            this.items.put(NewsItem.getId(newsItem), newsItem);
        }

        /**
         * Compares priorities by subtraction (for example, 3 against 5 gives -2). Equal priorities
         * fall back to timestamps, smaller first, and equal timestamps give 0.
         */
        public int compareByPriority(ContentFlags.NewsSection other) {
            int result = 0;
            if (this.priority == other.priority) {
                if (other.timestamp != this.timestamp)
                    result = this.timestamp > other.timestamp ? 1 : -1;
            } else result = this.priority - other.priority;
            return result;
        }

        /**
         * Returns the items in ascending item-id order, which is the order of the SparseArray.
         */
        List getItems() {
            ArrayList result = new ArrayList(items.size());
            for (int i = 0; i < items.size(); i++)
                result.add((NewsItem) items.valueAt(i));
            return result;
        }
    }
}
