/*
 * Holds string parameters by string key, built from alternating key/value arrays or from a URI
 * query, and read back through typed getters that parse the stored string or return a default when
 * the key is absent. toArray flattens the map into the same alternating layout that fromArray
 * accepts.
 */
package app.params;

import android.net.Uri;

import java.util.Map;
import java.util.Set;

public class ParamMap extends ObjectMap {

    public ParamMap(int initialCapacity) {
        super(initialCapacity);
    }

    public static ParamMap fromArray(String[] params) {
        ParamMap map = new ParamMap();
        int i, length;

        // Pairs are read two at a time, so {"a","1","b","2"} maps a to 1 and b to 2; an odd-length
        // array throws ArrayIndexOutOfBoundsException on the last key.
        for (i = 0, length = params.length; i < length; i += 2) {
            map.put(params[i], params[i + 1]);
        }

        return map;
    }

    public static ParamMap fromUri(Uri uri) {
        ParamMap map = new ParamMap();
        Set<String> params = uri.getQueryParameterNames();

        for (String param : params) {
            // getQueryParameter returns only the first value of a repeated parameter, so ?a=1&a=2
            // stores a as 1.
            map.put(param, uri.getQueryParameter(param));
        }

        return map;
    }

    public boolean getBoolean(String key) {
        return getBooleanOr(key, false);
    }

    public boolean getBooleanOr(String key, boolean defaultValue) {
        // Values are cast to String, so a non-string value throws ClassCastException; the text is
        // parsed as an integer, so "0" gives false and any other integer gives true.
        String result = (String) get(key);

        return result != null ? (Integer.parseInt(result) != 0) : defaultValue;
    }

    public double getDoubleOr(String key, double defaultValue) {
        String result = (String) get(key);

        return result != null ? Double.parseDouble(result) : defaultValue;
    }

    public float getFloatOr(String key, float defaultValue) {
        String result = (String) get(key);

        return result != null ? Float.parseFloat(result) : defaultValue;
    }

    public int getInt(String key) {
        return getIntOr(key, 0);
    }

    public int getIntOr(String key, int defaultValue) {
        String result = (String) get(key);

        return result != null ? Integer.parseInt(result) : defaultValue;
    }

    public long getLongOr(String key, long defaultValue) {
        String result = (String) get(key);

        return result != null ? Long.parseLong(result) : defaultValue;
    }

    public String getString(String key) {
        return (String) get(key);
    }

    public String getStringOr(String key, String defaultValue) {
        String result = (String) get(key);

        return result != null ? result : defaultValue;
    }

    public String[] toArray() {
        // Two slots per entry, each key at an even index with its value right after, so a 3-entry
        // map gives a 6-element array.
        String[] dest = new String[size() << 1];
        int i = 0;

        for (Object item : entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            dest[i++] = (String) entry.getKey();
            dest[i++] = (String) entry.getValue();
        }

        return dest;
    }

    public ParamMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public ParamMap() {
    }

    public static ParamMap fromStringArray(String[] params) { return fromArray(params); }

    public String[] toStringArray() { return toArray(); }
}
