/*
 * Wraps an Android Cursor so that columns can be read by case-insensitive name or by index, giving
 * a fallback (0, false, "", null or a caller's default) for a missing column, an out-of-range
 * index or an SQL NULL instead of reading the cursor there. The first lookup by name builds a map
 * from lower-cased column names to indexes, and every later name lookup reuses it. Date getters
 * read the column as seconds and turn them into milliseconds. The navigation and count methods
 * return false or 0 when no cursor is held. Many short aliases at the end forward to the main
 * getters.
 */
package app.db;

import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;

public class Cursor2 {
    public static final Date MIN_DATE = new Date(0);
    public static final Date MAX_DATE = new Date(253370764800000L);
    /**
     * The default start and end dates are the same objects as MIN_DATE and MAX_DATE, so callers
     * can use either name for an open range bound.
     */
    public static final Date DEFAULT_START_DATE = MIN_DATE;
    public static final Date DEFAULT_END_DATE = MAX_DATE;
    private JGDatabase database;
    private Cursor cursor;
    /**
     * Fixed at construction and used by every index getter as the upper bound, so index reads are
     * range-checked without calling the cursor.
     */
    private int columnCount;
    /**
     * Maps each lower-cased column name to its index; it stays null until the first getColumnIndex
     * call.
     */
    private HashMap columnIndexes;

    public Cursor2(Cursor cursor, JGDatabase database) {
        this.database = database;
        this.cursor = cursor;
        // A null cursor gives a count of 0, so index checks fail before the cursor is touched and
        // the name map is built empty, and every getter then returns its fallback.
        this.columnCount = cursor != null ? cursor.getColumnCount() : 0;
        this.columnIndexes = null;
    }

    private void buildColumnIndex() {
        // With load factor 1.0 and a capacity of columnCount, the map's resize threshold is at
        // least the number of names, so filling it never rehashes.
        this.columnIndexes = new HashMap(this.columnCount, 1.0f);
        for (int i = 0; i < this.columnCount; i++) {
            // Names are lower-cased so lookups ignore case; if two columns share a name, as in
            // some joins, the later index overwrites the earlier one, and that later column is
            // what name lookups return.
            this.columnIndexes.put(this.cursor.getColumnName(i).toLowerCase(), Integer.valueOf(i));
        }
    }

    public boolean isEmptyColumn(int index) {
        // The range checks come first so that the cursor is never asked about an invalid index; a
        // column holding zero-length text counts as empty just like NULL.
        return index >= this.columnCount || index <= -1 || this.cursor.isNull(index) || this.cursor.getString(index).length() == 0;
    }

    public boolean moveToNext() {
        Cursor cursor = this.cursor;
        return cursor != null && cursor.moveToNext();
    }

    public void close() {
        Cursor cursor = this.cursor;
        // Closing only an open cursor avoids a second close, and clearing the field makes later
        // moveToNext, moveToFirst, getCount and hasRows report no rows.
        if (cursor != null && !cursor.isClosed()) {
            this.cursor.close();
            this.cursor = null;
        }
    }

    public boolean hasColumn(String columnName) {
        return getColumnIndex(columnName) != -1;
    }

    public byte[] getBlobAt(int index) {
        if (index < this.columnCount && index > -1 && !this.cursor.isNull(index)) {
            return this.cursor.getBlob(index);
        }
        return null;
    }

    public boolean getBoolean(String columnName) {
        int column = getColumnIndex(columnName);
        // Any non-zero integer is true; a missing column or NULL is false, with no way to ask for
        // another default here.
        return column >= 0 && !this.cursor.isNull(column) && this.cursor.getInt(column) != 0;
    }

    public boolean getBooleanOrDefault(String columnName, boolean defaultValue) {
        int column = getColumnIndex(columnName);
        if (column < 0) {
            return defaultValue;
        }
        return !this.cursor.isNull(column) ? this.cursor.getInt(column) != 0 : defaultValue;
    }

    public boolean getBooleanAt(int index) {
        return index < this.columnCount && index > -1 && !this.cursor.isNull(index) && this.cursor.getInt(index) != 0;
    }

    public int getCount() {
        Cursor cursor = this.cursor;
        if (cursor != null) {
            return cursor.getCount();
        }
        return 0;
    }

    public Date getDate(String columnName) {
        int column = getColumnIndex(columnName);
        if (column < 0) {
            return null;
        }
        // The stored value is seconds as a floating number, so 1.5 becomes 1500 ms; the cast to
        // long drops any fraction of a millisecond.
        return !this.cursor.isNull(column) ? new Date((long) (this.cursor.getDouble(column) * 1000.0d)) : null;
    }

    public Date getDateAt(int index, Date defaultValue) {
        // This uses the same seconds-to-milliseconds conversion as getDate, but it returns the
        // caller's default rather than null for NULL or a bad index.
        return (index >= this.columnCount || index <= -1 || this.cursor.isNull(index)) ? defaultValue : new Date((long) (this.cursor.getDouble(index) * 1000.0d));
    }

    public double getDouble(String columnName) {
        int column = getColumnIndex(columnName);
        if (column < 0) {
            return 0.0d;
        }
        return !this.cursor.isNull(column) ? this.cursor.getDouble(column) : 0.0d;
    }

    public double getDoubleOrDefault(String columnName, double defaultValue) {
        int column = getColumnIndex(columnName);
        if (column < 0) {
            return defaultValue;
        }
        return !this.cursor.isNull(column) ? this.cursor.getDouble(column) : defaultValue;
    }

    public double getDoubleAt(int index) {
        if (index < this.columnCount && index > -1 && !this.cursor.isNull(index)) {
            return this.cursor.getDouble(index);
        }
        return 0.0d;
    }

    public int getColumnIndex(String columnName) {
        if (this.columnIndexes == null) {
            buildColumnIndex();
        }
        // The argument is lower-cased to match the map's keys, so "Name" and "NAME" find the same
        // column; a null name throws here.
        Integer result = (Integer) this.columnIndexes.get(columnName.toLowerCase());
        return result != null ? result.intValue() : -1;
    }

    public float getFloat(String columnName) {
        int column = getColumnIndex(columnName);
        if (column < 0) {
            return 0.0f;
        }
        return !this.cursor.isNull(column) ? this.cursor.getFloat(column) : 0.0f;
    }

    public float getFloatOrDefault(String columnName, float defaultValue) {
        int column = getColumnIndex(columnName);
        if (column < 0) {
            return defaultValue;
        }
        return !this.cursor.isNull(column) ? this.cursor.getFloat(column) : defaultValue;
    }

    public float getFloatAt(int index) {
        if (index < this.columnCount && index > -1 && !this.cursor.isNull(index)) {
            return this.cursor.getFloat(index);
        }
        return 0.0f;
    }

    public int getInt(String columnName) {
        int column = getColumnIndex(columnName);
        if (column < 0) {
            return 0;
        }
        return !this.cursor.isNull(column) ? this.cursor.getInt(column) : 0;
    }

    public int getIntOrDefault(String columnName, int defaultValue) {
        int column = getColumnIndex(columnName);
        if (column < 0) {
            return defaultValue;
        }
        return !this.cursor.isNull(column) ? this.cursor.getInt(column) : defaultValue;
    }

    public int getIntAt(int index) {
        if (index < this.columnCount && index > -1 && !this.cursor.isNull(index)) {
            return this.cursor.getInt(index);
        }
        return 0;
    }

    public long getLong(String columnName) {
        int column = getColumnIndex(columnName);
        if (column < 0) {
            return 0L;
        }
        return !this.cursor.isNull(column) ? this.cursor.getLong(column) : 0L;
    }

    public long getLongAt(int index) {
        if (index < this.columnCount && index > -1 && !this.cursor.isNull(index)) {
            return this.cursor.getLong(index);
        }
        return 0L;
    }

    public JGDatabase getDatabase() {
        return this.database;
    }

    public String getString(String columnName) {
        int column = getColumnIndex(columnName);
        if (column >= 0 && !this.cursor.isNull(column)) {
            String result = this.cursor.getString(column);
            // A missing column and NULL both give "", so callers cannot tell them apart from
            // stored empty text; use getStringOrDefault to separate them.
            return result.length() != 0 ? result : "";
        }
        return "";
    }

    public String getStringOrDefault(String columnName, String defaultValue) {
        int column = getColumnIndex(columnName);
        // Only a missing column or NULL yields defaultValue; stored empty text still returns "",
        // not the default.
        if (column < 0 || this.cursor.isNull(column)) {
            return defaultValue;
        }
        String result = this.cursor.getString(column);
        return result.length() != 0 ? result : "";
    }

    public String getStringAt(int index) {
        // Unlike the name-based getter, no length check is made, and the cursor's own string for
        // the column is returned as is.
        return (index >= this.columnCount || index <= -1 || this.cursor.isNull(index)) ? "" : this.cursor.getString(index);
    }

    public boolean hasRows() {
        Cursor cursor = this.cursor;
        // A cursor with zero rows counts the same as no cursor.
        return cursor != null && cursor.getCount() > 0;
    }

    public boolean moveToFirst() {
        Cursor cursor = this.cursor;
        return cursor != null && cursor.moveToFirst();
    }

    /**
     * A NULL value or an out-of-range index counts as null.
     */
    public boolean isNull(int index) {
        return index >= this.columnCount || index <= -1 || this.cursor.isNull(index);
    }

    // Shorter names callers use for the getters above.
    public boolean next() { return moveToNext(); }
    /**
     * "Valid" here means the cursor has at least one row, not merely that it is open.
     */
    public boolean isValid() { return hasRows(); }
    public JGDatabase getDb() { return getDatabase(); }
    /**
     * Reads the named column as a long, with 0 for a missing column or NULL.
     */
    public long getResource(String columnName) { return getLong(columnName); }
    public String getString(int index) { return getStringAt(index); }
    public int getInt(int index) { return getIntAt(index); }
    public long getLong(int index) { return getLongAt(index); }
    public float getFloat(int index) { return getFloatAt(index); }
    public double getDouble(int index) { return getDoubleAt(index); }
    public boolean getBoolean(int index) { return getBooleanAt(index); }
    public byte[] getBlob(int index) { return getBlobAt(index); }
    public Date getDate(int index, Date defaultValue) { return getDateAt(index, defaultValue); }
    public int getIntOr(String columnName, int defaultValue) { return getIntOrDefault(columnName, defaultValue); }
    public int optInt(String columnName, int defaultValue) { return getIntOrDefault(columnName, defaultValue); }
    public int getIntDefault(String columnName, int defaultValue) { return getIntOrDefault(columnName, defaultValue); }
    public String getStringOr(String columnName, String defaultValue) { return getStringOrDefault(columnName, defaultValue); }
    public String optString(String columnName, String defaultValue) { return getStringOrDefault(columnName, defaultValue); }
    public float optFloat(String columnName, float defaultValue) { return getFloatOrDefault(columnName, defaultValue); }
    public float getFloatDefault(String columnName, float defaultValue) { return getFloatOrDefault(columnName, defaultValue); }
    public double optDouble(String columnName, double defaultValue) { return getDoubleOrDefault(columnName, defaultValue); }
    /**
     * With a default, a missing or NULL column returns defaultValue, whereas the one-argument
     * getBoolean returns false.
     */
    public boolean getBoolean(String columnName, boolean defaultValue) { return getBooleanOrDefault(columnName, defaultValue); }
    public boolean getBooleanOr(String columnName, boolean defaultValue) { return getBooleanOrDefault(columnName, defaultValue); }
}
