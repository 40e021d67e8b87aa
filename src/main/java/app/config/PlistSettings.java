/*
 * Loads a plist XML stream into one top-level dict and serves typed lookups from it through a
 * static instance. load or loadAsset builds a new object, whose constructor runs parse and logs
 * any failure instead of throwing. parse requires a plist root and hands each dict child to
 * PlistDict. Every getter falls back to the caller's default while no dict was parsed, so callers
 * can read settings even after a failed load.
 */
package app.config;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistSettings {
    public final static String logTag = "JGSettingsManager";
    private static final String namespace = null;
    /**
     * Null until load or loadAsset runs; each call replaces it.
     */
    private static PlistSettings instance;
    private PlistDict dict = null;

    public PlistSettings(InputStream inputStream) {
        // A null stream leaves dict null, so every getter returns its default.
        if (inputStream == null) return;

        String errMsg = "Input PList incorrect";
        try {
            parse(inputStream);
            return;
        } catch (IOException ex) {
            errMsg = "Input IO PList exception";
        } catch (XmlPullParserException e) {
            // by default print this error
        }
        // Reached only when parsing threw; an XmlPullParserException keeps the first message.
        Log.e(logTag, errMsg);
    }

    public static PlistSettings getInstance() {
        return instance;
    }

    public static void loadAsset(Context context, String assetPlistFile) {
        InputStream res = null;
        try {
            res = context.getAssets().open(assetPlistFile);
        } catch (IOException e) {
            Log.e(logTag, "Input PList Asset " + assetPlistFile + " not exist");
        }
        // Runs even when the asset could not be opened, so a missing file still replaces instance
        // with an empty settings object.
        load(res);
        if (res != null) {
            try {
                res.close();
            } catch (IOException ignore) {
                Log.e(logTag, "Error in close plist Data ");
            }
        }
    }

    public static void load(InputStream inputStream) {
        instance = new PlistSettings(inputStream);
    }

    public boolean getBoolean(String tag, boolean def) {
        return (dict != null) ? dict.getBoolean(tag, def) : def;
    }

    public PlistDict getDict(String tag) {
        return (dict != null) ? dict.getDict(tag) : null;
    }

    public int getInt(String tag, int def) {
        return (dict != null) ? dict.getInt(tag, def) : def;
    }

    public String getString(String tag, String def) {
        return (dict != null) ? dict.getString(tag, def) : def;
    }

    public void parse(InputStream inputStream) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, getName returns the literal tag names the dict parser switches on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(inputStream, null);
        parser.nextTag();
        // Any other root element makes require throw, which the constructor logs.
        parser.require(XmlPullParser.START_TAG, namespace, "plist");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Only a dict child is parsed; if several appear, the last one replaces dict.
            if (name.equals("dict")) {
                dict = new PlistDict(parser);
            }
        }
    }
}
