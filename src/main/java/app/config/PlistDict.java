/*
 * Parses one plist dict element into a map from lowercased keys to typed values, recursing for
 * nested dicts and skipping element types it does not know. The constructor walks key/value pairs,
 * using readKey to move from each key to its value's start tag. Each value type then consumes its
 * element and leaves the parser on that element's own end tag. The getters lowercase the requested
 * tag too, so lookups ignore case, and they fall back to the caller's default when the dict was
 * empty or the key is absent.
 */
package app.config;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistDict implements PlistValue {
    /**
     * Stays null when no entry was recognised; every getter checks for that first.
     */
    private HashMap entries;

    public PlistDict(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Pairs are collected first so the map can be sized to the exact entry count.
        Vector<String> keys = new Vector<String>(1);
        Vector<PlistValue> values = new Vector<PlistValue>(1);
        parser.require(XmlPullParser.START_TAG, null, "dict");
        // Every branch leaves the parser on the value's own end tag, so this next() steps past it
        // and the loop only stops on this dict's closing tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String key = readKey(parser);
            final String type = parser.getName();
            PlistValue value = null;
            switch (type) {
                case "string":
                    value = new StringValue(parser);
                    break;
                case "real":
                    value = new DoubleValue(parser);
                    break;
                case "integer":
                    value = new LongValue(parser);
                    break;
                case "true":
                    value = new BooleanValue(true);
                    parser.nextTag();
                    break;
                case "false":
                    value = new BooleanValue(false);
                    parser.nextTag();
                    break;
                case "dict":
                    value = new PlistDict(parser);
                    break;
                case "boolean":
                    // The text is compared ignoring case, so TRUE gives true and any other text
                    // gives false.
                    value = new BooleanValue((new StringValue(parser)).asString().equalsIgnoreCase("true"));
                    break;
                default:
                    Log.w(PlistSettings.logTag, "skip plist Item " + type);
                    // Unknown types, array included, are consumed whole and not stored.
                    skipElement(parser);
            }
            if (value != null) {
                keys.add(key);
                values.add(value);
            }
        }
        if (keys.size() > 0) {
            int len = values.size();
            // Capacity equals the entry count with load factor 1; a key repeated after lowercasing
            // keeps its later value.
            entries = new HashMap<String, PlistValue>(len, 1);
            for (int i = 0; i < len; i++)
                entries.put(keys.get(i), values.get(i));
        }
    }

    /**
     * After the key text, nextTag lands on the key's end tag and the second nextTag moves to the
     * value's start tag, which the caller reads by name; an empty key element jumps straight to
     * that second step.
     */
    private String readKey(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "key");
        String key = "";
        if (parser.next() == XmlPullParser.TEXT) {
            key = parser.getText();
            parser.nextTag();
        }
        if (parser.getEventType() == XmlPullParser.END_TAG) {
            parser.nextTag();
        }
        // Lowercased to match the lowercasing done in every getter.
        return key.toLowerCase();
    }

    // Skips the current element including all of its nested children
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts from 1 for the current start tag: for a, b, /b, /a it goes 1, 2, 1, 0 and stops
        // on the closing tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    @Override
    public int asInt() {
        // A dict has no scalar form, so getInt on a key holding a dict gives 0, not the caller's
        // default.
        return 0;
    }

    @Override
    public boolean asBoolean() {
        return false;
    }

    @Override
    public String asString() {
        // getString on a key holding a dict therefore returns null.
        return null;
    }

    public boolean getBoolean(String tag, boolean def) {
        PlistValue obj;
        if (entries == null) {
            return def;
        }
        obj = (PlistValue) entries.get(tag.toLowerCase());
        return obj != null ? obj.asBoolean() : def;
    }

    public PlistDict getDict(String tag) {
        PlistValue obj;
        if (entries == null) {
            return null;
        }
        obj = (PlistValue) entries.get(tag.toLowerCase());
        // Returns null both for a missing key and for a key whose value is not a dict.
        return obj instanceof PlistDict ? (PlistDict) obj : null;
    }

    public int getInt(String tag, int def) {
        PlistValue obj;
        if (entries == null) {
            return def;
        }
        obj = (PlistValue) entries.get(tag.toLowerCase());
        return obj != null ? obj.asInt() : def;
    }

    public String getString(String tag, String def) {
        PlistValue obj;
        if (entries == null) {
            return def;
        }
        obj = (PlistValue) entries.get(tag.toLowerCase());
        return obj != null ? obj.asString() : def;
    }
}
