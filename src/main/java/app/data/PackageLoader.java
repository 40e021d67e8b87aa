/*
 * Decides which database items are locked behind purchasable packages. The constructor reads every
 * row of packages with its packageItems, gives every item listed in packageItems level -1 in
 * itemLevels, marks the given package codes and their nested sub-packages active, and then builds
 * unlocked. unlocked starts with every package item and loses those covered by an active package,
 * so the items still left there are locked. isUnlocked and createItem query that result; keys are
 * Long for type 15 and String for the other types, and HashMap lookups need the same key type.
 */
package app.data;

import app.content.BaseResource;
import app.db.Cursor2;
import app.db.JGDatabase;
import app.params.ObjectMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PackageLoader {

    /**
     * One package row: its items, priority, sub-package codes and two activation flags, selected
     * for a package named directly and forced for one reached as a sub-package.
     */
    private class PackageEntry {
        private String code;
        private int id;
        private int priority;
        private String[] subPackages;
        private ItemLevels items;
        private boolean selected = false;
        private boolean forced = false;

        PackageEntry(Cursor2 c) {
            readRow(c);
        }

        static String getCode(PackageEntry entry) {
            return entry.code;
        }

        static ItemLevels getItems(PackageEntry entry) {
            return entry.items;
        }

        static int getPriority(PackageEntry entry) {
            return entry.priority;
        }

        static void setForced(PackageEntry entry, boolean value) {
            entry.forced = value;
        }

        static String[] getSubPackages(PackageEntry entry) {
            return entry.subPackages;
        }

        static void setSelected(PackageEntry entry, boolean value) {
            entry.selected = value;
        }

        boolean hasSubPackages() {
            return subPackages != null;
        }

        boolean isActive() {
            return selected || forced;
        }

        void loadItems(JGDatabase db) {
            items = new ItemLevels();
            // Reads item ids as strings for every type, and each item gets this package's own
            // priority as its level.
            Cursor2 c = db.rawQuery(String.format(Locale.ENGLISH, "SELECT * FROM packageItems WHERE packageId = %d", id));
            while(c.moveToNext()) {
                items.putLevel(c.getString("itemId"), c.getInt("type"), priority);
            }
            c.close();
        }

        void readRow(Cursor2 c) {
            priority = c.getIntOrDefault("priority", 0);
            id = c.getInt("id");
            code = c.getString("code");
            final String subPackages = c.getString("subPackages");
            // A comma-separated list such as "a,b" becomes two codes; an empty column leaves null,
            // which hasSubPackages reports as none.
            this.subPackages = subPackages.length() > 0 ? subPackages.split(",") : null;
            final JGDatabase db = c.getDatabase();
            loadItems(db);
        }
    }

    // Per item type, maps an item id to its priority level; -2 means the item is absent.
    private class ItemLevels {
        /**
         * Sixteen maps, one per item type; types outside 0..15 are ignored by putLevel and read as
         * absent by levelOf.
         */
        private HashMap levels[] = new HashMap[16];

        ItemLevels() {
            for (int i = 0; i < levels.length; ++i) {
                levels[i] = new HashMap();
            }
        }

        boolean isAllowed(Object id, int type) {
            return levelOf(id, type) != -2;
        }

        boolean isValidLevel(int level) {
            return level >= 0 && level < 16;
        }

        int levelOf(Object id, int type) {
            Integer level = null;
            if (isValidLevel(type)) {
                level = (Integer) levels[type].get(id);
            }
            return (level != null) ? level : -2;
        }

        /**
         * Copies other's keys with the given priority, keeping any higher level already stored;
         * with priority -1, an absent item (-2) is stored as -1.
         */
        void mergeFrom(ItemLevels other, int priority) {
            for (int i = 0; i < 16; ++i) {
                if (other.levels[i] != null) {
                    if (levels[i] == null) {
                        levels[i] = new HashMap(other.levels[i]);
                    } else {
                        for (Map.Entry<Object, Integer> entry : ((Set<Map.Entry<Object, Integer>>)other.levels[i].entrySet())) {
                            if (levelOf(entry.getKey(), i) < priority) {
                                levels[i].put(entry.getKey(), priority);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Keeps the maximum: putting priority 0 over a stored -1 replaces it, while putting -1
         * over 0 leaves 0.
         */
        void putLevel(Object id, int type, int priority) {
            if (isValidLevel(type)) {
                if (levels[type] == null) {
                    levels[type] = new HashMap();
                }
                if (levelOf(id, type) < priority) {
                    levels[type].put(id, priority);
                }
            }
        }

        /**
         * Removes other's items whose level here is below priority; an item at -1 is removed by a
         * package of priority 0, but not by one of priority -1.
         */
        void removeFrom(ItemLevels other, int priority) {
            for (int i = 0; i < 16; ++i) {
                if (levels[i] != null && other.levels[i] != null) {
                    for (Map.Entry<Object, Integer> entry : ((Set<Map.Entry<Object, Integer>>)other.levels[i].entrySet())) {
                        if (levelOf(entry.getKey(), i) < priority) {
                            levels[i].remove(entry.getKey());
                        }
                    }
                }
            }
        }
    }

    private ObjectMap packages;
    private ItemLevels itemLevels;
    private ItemLevels unlocked;

    PackageLoader(JGDatabase db, Set<String> activePackages) {
        packages = new ObjectMap();
        itemLevels = new ItemLevels();
        if (db.tableExists("packages")) {
            Cursor2 c = db.rawQuery("SELECT * FROM packages");
            while (c.moveToNext()) {
                PackageEntry entry = new PackageEntry(c);
                packages.put(PackageEntry.getCode(entry), entry);
            }
            c.close();
            if (db.tableExists("packageItems")) {
                final Cursor2 c2 = db.rawQuery("SELECT DISTINCT itemId, type FROM packageItems");
                while (c2.moveToNext()) {
                    int type = c2.getIntAt(1);
                    Object itemId = (type == 15) ? c2.getLongAt(0) : c2.getStringAt(0);
                    // Level -1 marks the item as belonging to some package, so any package with
                    // priority 0 or higher can remove it in computeUnlocked.
                    itemLevels.putLevel(itemId, type, -1);
                }
                c2.close();
                // Audio files referenced by type 1 package items are also stored, under type 15 by
                // their data_res id.
                final Cursor2 c3 = db.rawQuery(String.format(Locale.ENGLISH, "SELECT DISTINCT audio.data_res FROM packageItems INNER JOIN audio ON audio.id = packageItems.itemId where type = %d", 1));
                addAudioItems(c3);
            }
        }
        if (activePackages != null) {
            for (String code : activePackages) {
                setPackageActive(code, true);
            }
        }
        // Runs after activation, because removeFrom only considers packages that are already
        // active.
        computeUnlocked();
    }


    private void addAudioItems(Cursor2 c) {
        while (c.moveToNext()) {
            itemLevels.putLevel(c.getLongAt(0), 15, -1);
        }
        c.close();
    }

    // Starts from every package item and drops the ones covered by an active package.
    private void computeUnlocked() {
        unlocked = new ItemLevels();
        unlocked.mergeFrom(itemLevels, -1);
        for (Map.Entry<Object, PackageEntry> entry : ((Set<Map.Entry<Object, PackageEntry>>) packages.entrySet())) {
            PackageEntry pe = entry.getValue();
            if (pe.isActive()) {
                unlocked.removeFrom(PackageEntry.getItems(pe), PackageEntry.getPriority(pe));
            }
        }
    }

    static BaseResource createItem(PackageLoader pkg, long id, int type, int bitmask, boolean processed) {
        // A null loader locks nothing, and the id is checked as type 15, so an audio file of a
        // locked audio item yields null.
        return (pkg == null || pkg.isUnlocked(id, 15)) ? BaseResource.obtainResource(id, type, bitmask, processed) : null;
    }

    private boolean setPackageActive(String code, boolean selected) {
        PackageEntry entry = (PackageEntry) packages.get(code);
        if (entry != null) {
            PackageEntry.setSelected(entry, selected);
            // Deselecting also clears forced on every sub-package below it, even when another
            // selected package lists the same sub-package.
            setSubPackagesActive(entry, selected);
        }
        return entry != null;
    }

    private void setSubPackagesActive(PackageEntry entry, boolean forced) {
        if (entry.hasSubPackages()) {
            for (String subCode : PackageEntry.getSubPackages(entry)) {
                PackageEntry sub = (PackageEntry) packages.get(subCode);
                if (sub != null) {
                    PackageEntry.setForced(sub, forced);
                    setSubPackagesActive(sub, forced);
                }
            }
        }
    }

    public boolean isUnlocked(Object id, int type) {
        // An item absent from unlocked counts as unlocked: either no package lists it, or an
        // active package removed it, giving levelOf -2 and isAllowed false.
        return !unlocked.isAllowed(id, type);
    }
}
