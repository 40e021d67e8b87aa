/*
 * Loads localized text and fonts for an Android app and formats distances, times, coordinates,
 * dialogs and toasts with them. The constructor reads each font in the fonts asset folder into a
 * map keyed by file name without extension. It then reflects over the given resource class to
 * build name-to-id and id-to-name tables for its int fields, reads the unit formats and numbered
 * texts, and takes the language from the language string. Text lookups go through
 * getTextOrDefault, which checks the map on top of a translation stack before falling back to
 * resources, so formatting, dialogs and toasts all see pushed translations. One shared instance is
 * made by init and read through getInstance, and the static fromHtml uses it to swap HTML font
 * spans for loaded typefaces.
 */
package app.params;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TextManager {

    private String latLonUnit;
    private String gpsUnit;
    private String hourUnit;
    private String minuteUnit;
    private String hourMinuteUnit;

    /**
     * Shared instance created by the first init call; getInstance returns null before that, which
     * fromHtml and getStyledString both check for.
     */
    private static TextManager instance;

    /**
     * Filled by loadStrings from guide_track_info_0 to guide_track_info_2; formatTrackInfo uses
     * its chosen index 0, 1 or 2 directly as the position here.
     */
    private String [] trackInfoTexts = new String[3];
    /**
     * Alternating token names and values for replaceArrayTokens: the names are wrapped into
     * $[recorridoKm] and $[recorridoMin], and formatTrackInfo writes the values into slots 1 and
     * 3. The array is reused across calls, which is why that method locks on the instance.
     */
    private String [] routeFormats = {"recorridoKm", null, "recorridoMin", null};
    /**
     * Filled by loadStrings from guide_difficulty_0 to guide_difficulty_9.
     */
    private String [] difficultyTexts = new String[10];

    public String getLanguage() {
        return language;
    }

    /**
     * Reads the whole stream line by line, ending every line, the last one included, with a
     * newline; a read failure is logged and yields null rather than partial text.
     */
    public static String readStream(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();

        try {
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (Exception e) {
            Log.e("JGTextManager", "Error reading from string, " + e.getMessage());
            return null;
        }

        try {
            reader.close();
        } catch (IOException e) {
            Log.e("JGTextManager", "Error closing reader, " + e.getMessage());
        }
        return sb.toString();
    }

    /**
     * Both the asset fonts and the string tables are loaded here, so a constructed instance is
     * ready for text lookups and font spans.
     */
    public TextManager(Context baseContext, Class baseRClass) {
        loadFonts(baseContext);
        initialize(baseContext, baseRClass);
    }

    /**
     * The name must already be lowercase, since loadStringIds stores names lowercased; a name not
     * in the resource class gives null.
     */
    private String lookupString(String name) {
        Integer res = stringIds.get(name);
        if (res != null)
            return resources.getString(res);
        else
            return null;
    }

    private String lookupStringOrDefault(String name, String sDefault) {
        Integer res = stringIds.get(name);
        if (res != null)
            return resources.getString(res);
        else
            return sDefault;
    }

    /**
     * Chooses among three localized formats: 45 gives minuteUnit with 45, 120 gives hourUnit with
     * 2, and 135 gives hourMinuteUnit with 2 and 15.
     */
    private String  formatMinutes(int minutes) {
        if (minutes < 60) {
            return String.format(minuteUnit, minutes);
        } else {
            int minutesRest = minutes % 60;
            if (minutesRest == 0) {
                return String.format(hourUnit, minutes/60);
            } else {
                return String.format(hourMinuteUnit, minutes/60, minutesRest);
            }
        }
    }

    /**
     * Maps a resource id back to its lowercased field name and looks that up through getText, so a
     * pushed translation for the same name wins over the resource string. An id of zero gives
     * null.
     */
    public String getStringById(int resId) {
        if (resId != 0)
            return getText(idToName.get(resId));
        else
            return null;
    }

    /**
     * Zero yields null rather than sDefault; a nonzero id with no known name reaches
     * getTextOrDefault with a null key, which returns sDefault.
     */
    public String getStringByIdOrDefault(int resId, String sDefault) {
        if (resId != 0)
            return getTextOrDefault(idToName.get(resId), sDefault);
        else
            return null;
    }

    /**
     * Only the first call builds the instance; later calls keep it and ignore their arguments.
     */
    public static void init(Context appBaseContext, Class appRBaseClass) {
        if (instance == null) {
            instance = new TextManager(appBaseContext, appRBaseClass);
        }
    }

    public static TextManager getInstance() {
        return instance;
    }

    public static Boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }


    /**
     * Keys are file names without their last extension, so title.ttf is stored as title; a name
     * whose only dot is its first character, such as .hidden, keeps the whole name because extPos
     * must be above zero. A missing or unlistable folder leaves fontMap null, which applyFonts and
     * getTypeface treat as having no custom fonts.
     */
    private void loadFonts(Context baseContext) {
        AssetManager assetManager = baseContext.getAssets();
        try {
            String [] fontNames = assetManager.list("fonts");
            if (fontNames != null) {
                // Capacity equals the font count with load factor 1, so the map does not resize
                // while it is filled.
                fontMap = new HashMap<String, Typeface>(fontNames.length, 1);
                for (String fontName : fontNames) {
                    Typeface typeface = Typeface.createFromAsset(assetManager, "fonts/" + fontName);
                    if (typeface != null) {
                        int extPos = fontName.lastIndexOf('.');
                        if (extPos > 0) {
                            fontMap.put(fontName.substring(0, extPos), typeface);
                        } else {
                            fontMap.put(fontName, typeface);
                        }
                    }
                }
            } else {
                fontMap = null;
            }
        } catch (IOException e) {
            Log.e("JGTextView", "Fonts folder doesn't exits");
            fontMap = null;
        }
    }

    /**
     * Only int fields are taken, and getInt is passed the field itself, which works for static
     * fields since the object argument is then ignored. Names are lowercased, so two names
     * differing only in case collide and the later one wins; two names with the same id leave the
     * later name in idToName.
     */
    private void loadStringIds(Class rLanguageBaseClass) {
        Field fields[] = rLanguageBaseClass.getFields();
        stringIds = new HashMap<String, Integer>(fields.length);
        idToName = new SparseArray<String>(fields.length);
        for(Field field: fields) {
            if (field.getType() == int.class) {
                try {
                    String fieldName = field.getName().toLowerCase();
                    int fieldValue = field.getInt(field);
                    stringIds.put(fieldName, fieldValue);
                    idToName.put(fieldValue, fieldName);
                }catch(IllegalAccessException e){
                    Log.d("JGTextManager", "field invalid value or null " + field.getName());
                }
            }
        }

    }

    /**
     * Must run after loadStringIds, since every getText here resolves through stringIds; a name
     * that is missing stores null in the matching field.
     */
    private void loadStrings() {

        // Format strings
        slopeUnit = getText("global_slope_unit");
        meterUnit = getText("global_distance_unit_m");
        kmUnit = getText("global_distance_unit_km");
        kmNumberUnit = getText("global_distance_unit_number_km");

        northUnit = getText("global_latitude_unit_n");
        southUnit = getText("global_latitude_unit_s");
        westUnit = getText("global_longitude_unit_w");
        eastUnit = getText("global_longitude_unit_e");
        latLonUnit = getText("global_lat_lon_unit");
        gpsUnit = getText("global_gps_unit");

        hourUnit = getText("global_time_unit_h");
        minuteUnit =  getText("global_time_unit_min");
        hourMinuteUnit = getText("global_time_unit_h_min");

        // Read the numbered track info and difficulty texts
        for (int i = 0; i < trackInfoTexts.length; i++)
            trackInfoTexts[i] = getText("guide_track_info_" + i);

        for (int i = 0; i < difficultyTexts.length; i++)
            difficultyTexts[i] = getText("guide_difficulty_" + i);
    }

    /**
     * Pairs each even-indexed entry as a key with the entry after it, so a, 1, b, 2 gives a to 1
     * and b to 2; null or odd-length input gives null.
     */
    public static ParamMap toStringPairMap(String args[]) {
        if (args == null || (args.length % 2) != 0) {
            return null;
        }

        ParamMap pairs = new ParamMap(args.length / 2) ;
        for (int i = 0; i < args.length; i += 2) {
            pairs.put(args[i], args[i + 1]);
        }
        return pairs;
    }

    /**
     * Order matters: resources and the id tables must exist before loadStrings calls getText. The
     * uppercased language string is copied into all four language fields, and defaultLanguage
     * later serves pickLanguage as the preferred choice.
     */
    private void initialize(Context baseContext, Class rLanguageBaseClass) {
        resources = baseContext.getResources();
        loadStringIds(rLanguageBaseClass);
        loadStrings();

        baseLanguage = language = getText("language").toUpperCase();
        defaultLanguage = language;
        dialogLanguage = language;
        uiLanguage = language;
        translationStack = new ArrayList<HashMap>();
    }

    /**
     * Accessor that FontSpan uses to reach the outer instance's font map.
     */
    static HashMap<String, Typeface> getFonts(TextManager tm) {
        return tm.fontMap;
    }

    /**
     * A TypefaceSpan that draws with a typeface loaded from assets when its family names one, and
     * otherwise behaves as the plain family span.
     */
    private class FontSpan extends TypefaceSpan {
        private Typeface typeface;

        FontSpan(String family) {
            super(family);
            // The family must match a font file name without extension, as keyed by loadFonts.
            this.typeface = TextManager.getFonts(TextManager.this) != null? TextManager.getFonts(TextManager.this).get(family) : null;
        }

        static boolean isCustomFont(FontSpan fontSpan) {
            return  fontSpan.hasTypeface();
        }

        /**
         * Only called when typeface is set. The bold and italic bits of the loaded typeface are
         * applied as fake bold and a -0.25 horizontal skew on the paint before the typeface itself
         * is set.
         */
        private void applyStyle(Paint paint) {
            int style = typeface.getStyle();

            paint.setFakeBoldText((style & Typeface.BOLD) != 0);

            if ((style & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }
            paint.setSubpixelText(true);

            paint.setTypeface(typeface);
        }

        private boolean hasTypeface() {
            return this.typeface != null;
        }

        /**
         * Drawing and measuring apply the same style, so the measured width matches what is drawn.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            if (typeface != null) {
                applyStyle(ds);
            } else {
                super.updateDrawState(ds);
            }
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            if (typeface != null) {
                applyStyle(paint);
            } else {
                super.updateMeasureState(paint);
            }
        }
    }

    // Replace the tokens in arbitrarily long strings

    public static String replaceTokens(String text, List args) {
        // A null text gives an empty string rather than null; a null list returns the text
        // unchanged.
        if (text == null) return "";
        if (args == null) return text;
        StringBuilder sb = new StringBuilder(text);
        // Arguments come as token, value pairs, and an odd trailing element is ignored. A token
        // not starting with $ is wrapped, so name becomes $[name]: with text Hi $[name] and args
        // name, Ann the result is Hi Ann.
        int size = args.size() / 2;
        for (int i = 0; i < size; i++) {
            int ai = i * 2;
            String token = (String) args.get(ai);
            if (!token.startsWith("$")) {
                token = "$[" + token + "]";
            }
            String param = (String) args.get(ai + 1);
            // Search resumes after each replacement, so a value that contains its own token is
            // not replaced again.
            int pos = -1;
            while (true) {
                // Starting at -1 is allowed, as indexOf treats a negative start as zero.
                pos = sb.indexOf(token, pos);
                if (pos == -1) {
                    break;
                }
                sb.replace(pos, pos + token.length(), param);
                pos += param.length();
            }
        }
        return sb.toString();
    }

    /**
     * Same replacement as replaceTokens over an array, without the null checks on text or args;
     * formatTrackInfo and the args dialogs and toasts all go through it.
     */
    public static String replaceArrayTokens(String text, String args[]) {
        StringBuilder sb = new StringBuilder(text);
        int size = args.length / 2;
        for (int i = 0; i < size; i++) {
            int ai = i * 2;
            String token = args[ai];
            if (!token.startsWith("$")) {
                token = "$[" + token + "]";
            }
            String param = args[ai + 1];
            int pos = -1;
            while (true) {
                pos = sb.indexOf(token, pos);
                if (pos == -1) {
                    break;
                }
                sb.replace(pos, pos + token.length(), param);
                pos += param.length();
            }
        }
        return sb.toString();
    }

    /**
     * Appends key, value pairs for replaceTokens: each line of a multi-line text gets key
     * prefix:0, prefix:1 and so on, then keys prefix:1 up to prefix:max_lines-1 are added again
     * with empty values. Because replaceTokens handles pairs in order, a key already filled by a
     * real line is replaced first and its later empty pair finds nothing. For example prefix p,
     * text a\nb and max 3 add p:0 a, p:1 b, p:1 empty, p:2 empty.
     */
    public static List addNumberedLines(String prefixConstant, String textToSplit, int max_lines, List keysAndValues) {
        String numberedPrefix = prefixConstant + ":%d";

        // Text with no newline adds no line pairs, only the padding below; carriage returns are
        // stripped first so CRLF text splits into the same lines.
        if (prefixConstant != null && textToSplit != null && textToSplit.contains("\n")) {
            String lines[] = textToSplit.replace("\r", "").split("\n");

            for(int i = 0; i < lines.length; i++) {
                keysAndValues.add(String.format(numberedPrefix, i));
                keysAndValues.add(lines[i]);
            }
        }

        // fills the maxRows if specified;

        for (int i = 1; i < max_lines; i++) {
            keysAndValues.add(String.format(numberedPrefix, i));
            keysAndValues.add("");
        }

        return keysAndValues;
    }

    // Splits a list into integers, returns null if no element remains
    public static ArrayList parseIntegerList(String commaSeparatedList, String separator) {
        if (isEmpty(commaSeparatedList)) {
            return null;
        }

        String [] listElements = commaSeparatedList.split(separator);
        ArrayList parsedElements = new ArrayList(listElements.length);
        for(String element: listElements) {
            String element_trimmed = element.trim();
            if (element_trimmed.length() > 0) {
                parsedElements.add(Integer.parseInt(element_trimmed));
            }
        }

        if (parsedElements.size() > 0) {
            return parsedElements;
        }

        return null;
    }

     /**
      * Only TypefaceSpans whose family names a loaded font are swapped, with the FontSpan taking
      * the same start and end; other spans stay as they are, and with no fonts loaded nothing
      * changes.
      */
     private void applyFonts(Spannable s) {
        if (fontMap == null) {
            return;
        }

        TypefaceSpan fontSpans[] = s.getSpans(0, s.length(), TypefaceSpan.class);
        for(TypefaceSpan fontSpan: fontSpans) {
            FontSpan customFontSpan = new TextManager.FontSpan(fontSpan.getFamily());
            if (FontSpan.isCustomFont(customFontSpan)) {
                int start = s.getSpanStart(fontSpan);
                int end = s.getSpanEnd(fontSpan);

                s.removeSpan(fontSpan);
                s.setSpan(customFontSpan, start, end, 0);
            }
        }
    }

    // Returns null if no element remains
    public static ArrayList splitToList(String commaSeparatedList, String separator) {
        if (isEmpty(commaSeparatedList)) {
            return null;
        }

        String [] listElements = commaSeparatedList.split(separator);
        ArrayList parsedElements = new ArrayList(listElements.length);
        for(String element: listElements) {
            String element_trimmed = element.trim();
            if (element_trimmed.length() > 0) {
                parsedElements.add(element_trimmed);
            }
        }

        if (parsedElements.size() > 0) {
            return parsedElements;
        }

        return null;
    }

    /**
     * Lowercases first, then maps each character found in accented to the character at the same
     * position in normals, so the two strings must stay equal in length and aligned; Ñandú becomes
     * nandu. A null text throws.
     */
    public static String removeAccents(String text) {
        StringBuilder sb = new StringBuilder(text.toLowerCase());
        int length = sb.length();

        String accented = new String("áàäéèëíìïóòöúùuñç");
        String normals  = new String("aaaeeeiiiooouuunc");

        for(int i = 0; i < length; i++) {
            char currentChar = sb.charAt(i);
            int index = accented.indexOf(currentChar);
            if (index >= 0) {
                sb.setCharAt(i, normals.charAt(index));
            }
        }

        return sb.toString();
    }

    /**
     * Ampersands are escaped first so the ampersand in entities added by the later replacements is
     * not escaped again.
     */
    public static String escapeHtml(String unsafe) {
        return unsafe.replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("\'", "&#x27;") // &apos; not in html4
                .replace(">", "&gt;")
                .replace("<", "&lt;");
    }

    /**
     * Fixed-unit formatting without resources: 500 gives 500 m, 2500 gives 2.5 Km, 12345 gives
     * 12.3 Km and 60000 gives 60 Km. The whole-number cases use the English locale, while the
     * decimal cases use DecimalFormat with the device's default locale for their separator.
     */
    public static String formatDistance(float meters) {
        if (meters < 1000) {
            return String.format(Locale.ENGLISH, "%d m", Math.round(meters));
        } else if (meters > 50000) {
            return String.format(Locale.ENGLISH, "%d Km", Math.round(meters * 0.001f));
        } else if (meters > 10000) {
            return String.format("%s Km", oneDecimalFormat.format(meters * 0.001f));
        } else {
            return String.format("%s Km", twoDecimalFormat.format(meters * 0.001f));
        }
    }

    /**
     * Null or empty input gives null. The flag-taking Html.fromHtml is used on API 24 and above,
     * and the result is passed through the shared instance's applyFonts, once init has run, to
     * swap font spans for asset typefaces.
     */
    public static Spannable fromHtml(String formattedText) {
        if (formattedText == null || formattedText.length() <= 0) {
            return null;
        }

        Spannable s = (Spannable) (Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(formattedText, 0) : Html.fromHtml(formattedText));

        if (TextManager.getInstance() != null) {
            TextManager.getInstance().applyFonts(s);
        }
        return s;
    }

    /**
     * Prefers the entry equal to defaultLanguage, ignoring case, and otherwise the first entry,
     * uppercased either way: with default ES, the list es, en gives ES while fr, it gives FR. A
     * null or empty list gives defaultLanguage.
     */
    private String pickLanguage(List supportedLanguages) {
        if (supportedLanguages == null || supportedLanguages.size() <= 0) {
            return defaultLanguage;
        }

        for (Object li : supportedLanguages) {
            if (((String)li).equalsIgnoreCase(defaultLanguage)) {
                return ((String)li).toUpperCase();
            }
        }

        return ((String)supportedLanguages.get(0)).toUpperCase();
    }

    /**
     * Text of one line comes back unchanged; otherwise each line is trimmed and joined with single
     * spaces, so a, newline, two spaces and b gives a b. Trailing newlines are dropped by split,
     * and an empty line still adds a separating space.
     */
    public static String joinLines(String text) {

        if (text == null) return null;

        String [] lines = text.split("\n");

        if (lines.length > 1) {
            StringBuilder sb = new StringBuilder(text.length());
            for (String line : lines) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(line.trim());
            }
            text = sb.toString();
        }

        return text;
    }

    /**
     * getIndex turns the position i into the attribute index within the TypedArray. With an
     * instance, the value is resolved through its resource id so pushed translations apply, and an
     * attribute without a resource id gives null; without an instance the raw string is read.
     */
    public static String getStyledString(TypedArray a, int i) {
        TextManager tm = getInstance();
        i = a.getIndex(i);
        if (tm != null) {
            return tm.getStringById(a.getResourceId(i, 0));
        }
        else {
            return a.getString(i);
        }
    }

    /**
     * Static finals are set when the class loads, so they are ready for the static formatDistance
     * declared above them.
     */
    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("#.#");
    private static final DecimalFormat twoDecimalFormat = new DecimalFormat("#.##");

    /**
     * Chooses a template by which values are present: distance above 0.001 with a positive time
     * picks entry 0, distance alone entry 1, time alone entry 2, and neither returns null. For
     * 2500 and 90, entry 0 gets kmUnit formatted with 2500 and hourMinuteUnit formatted with 1 and
     * 30.
     */
    public String formatTrackInfo(float distance, int baselineTime) {
        int index = -1;

        if (baselineTime > 0)
            index =  (distance > .001f)? 0: 2;
        else
            index =  (distance > .001f)? 1: -1;

        // The lock keeps two callers from overwriting each other's values in the shared
        // routeFormats array between filling it and replacing the tokens.
        synchronized(this) {
            switch(index) {
                case 0:
                    this.routeFormats[1] = formatDistanceNumber(distance);
                    this.routeFormats[3] = formatMinutes(baselineTime);
                    break;
                case 1:
                    this.routeFormats[1] = formatDistanceNumber(distance);
                    break;
                case 2:
                    this.routeFormats[3] = formatMinutes(baselineTime);
                    break;
                default:
                    return null;
            }
            return replaceArrayTokens(trackInfoTexts[index], this.routeFormats);
        }
    }

    /**
     * Preferred language for pickLanguage, set once from the language string.
     */
    private String defaultLanguage;
    private String language;
    /**
     * Appended to keys by withLanguageSuffix and withLanguageSuffixRes; setBaseLanguage replaces
     * it.
     */
    private String baseLanguage;

    /**
     * Stack of pushed translation maps; the top one is also held in translations.
     */
    private ArrayList translationStack;
    /**
     * Current overrides checked by getTextOrDefault before resources; null when the stack is
     * empty.
     */
    private HashMap translations;

    // Dialog language
    private String dialogLanguage;
    // UI language
    private String uiLanguage;
    private static StringBuffer buffer = new StringBuffer();
    // Fonts loaded from assets, by file name without extension
    private HashMap<String, Typeface> fontMap;
    private  String meterUnit;
    private String kmNumberUnit;
    private String kmUnit;
    private String northUnit;
    private String southUnit;
    private String westUnit;
    private String eastUnit;
    private String slopeUnit;

    private Resources resources;
    /**
     * Lowercased field name to resource id, filled by loadStringIds.
     */
    private HashMap<String, Integer> stringIds;
    /**
     * Reverse of stringIds, used by getStringById.
     */
    private SparseArray<String> idToName;
    /**
     * Values above 100 fill kmUnit with the rounded value, so 2500 gives kmUnit with 2500; 100 or
     * less fill kmNumberUnit with one decimal, so 42.37 gives 42.4.
     */
    public String formatDistanceNumber(float meters) {
        if (meters > 100) {
            return String.format(kmUnit, Math.round(meters));
        } else {
            return String.format(kmNumberUnit, oneDecimalFormat.format(meters));
        }
    }

    public String getUiLanguage() {
        return uiLanguage;
    }

    /**
     * Localized counterpart of formatDistance with the same thresholds: meterUnit and kmUnit
     * receive whole numbers, while kmNumberUnit receives a number already formatted as text, so
     * 2500 fills it with 2.5.
     */
    public String formatDistanceKm(float meters) {
        if (meters < 1000) {
            return String.format(meterUnit, Math.round(meters));
        } else if (meters > 50000) {
            return String.format(kmUnit, Math.round(meters * 0.001f));
        } else if (meters > 10000) {
            return String.format(kmNumberUnit, oneDecimalFormat.format(meters * 0.001f));
        } else {
            return String.format(kmNumberUnit, twoDecimalFormat.format(meters * 0.001f));
        }
    }


    /**
     * The name is a font file name without extension; the result is null when that font isn't
     * loaded or no fonts exist.
     */
    public Typeface getTypeface(String fontName) {
        if (fontName == null) {
            return null;
        }

        return fontMap != null? fontMap.get(fontName): null;
    }

    /**
     * Reads an integer stored as a string resource; the name must be lowercase to match, and a
     * missing or non-numeric string gives defaultSize.
     */
    public int getFontSize(String sizeName, int defaultSize) {
        String fontSizeString = (lookupString(sizeName));
        if (fontSizeString != null) {
            try {
                int actualSize = Integer.parseInt(fontSizeString);
                return actualSize;
            }catch(Exception e) {
                Log.e("JGTextManager", "font size in strings " + sizeName + " doesn't exists");
                return defaultSize;
            }
        } else {
            return defaultSize;
        }
    }

    /**
     * Takes longitude first but passes the formatted latitude as the first argument to gpsUnit.
     */
    public String formatCoordinates(double longitude, double latitude) {
        return String.format(gpsUnit, formatLatitude(latitude), formatLongitude(longitude));
    }

    /**
     * Drops everything up to and including the first hyphen and lowercases the rest, so
     * a-Hike-Long gives hike-long and Walk gives walk.
     */
    public List normalizeKeys(List selectedKeys) {
        if (selectedKeys == null) {
            return null;
        }
        ArrayList normalizedKeys = new ArrayList(selectedKeys.size());
        for(Object keyObj: selectedKeys) {
            String key = (String) keyObj;
            int splitPos = key.indexOf("-");
            if (splitPos != -1) {
                key = key.substring(splitPos + 1);
            }
            normalizedKeys.add(key.toLowerCase());
        }
        return normalizedKeys;
    }

    /**
     * Splits the absolute value into whole degrees, whole minutes and rounded seconds for
     * latLonUnit, with the hemisphere text last: -40.5 gives 40, 30, 0 and southUnit.
     */
    public String formatLatitude(double deg) {
        String direction;
        if (deg < 0) {
            deg = -deg;
            direction = southUnit;
        } else {
            direction = northUnit;
        }

        int gradi = (int)deg;
        double minutesDouble = (deg - gradi) * 60;
        int min = (int)minutesDouble;
        long sec = Math.round((minutesDouble - min) * 60);

        String formatted = String.format(latLonUnit, gradi, min, sec, direction);

        return formatted;
    }

    /**
     * Same conversion as formatLatitude, with negative values taken as west.
     */
    public String formatLongitude(double deg) {
        String direction;
        if (deg < 0) {
            deg = -deg;
            direction = westUnit;
        } else {
            direction = eastUnit;
        }


        int gradi = (int)deg;
        double minutesDouble = (deg - gradi) * 60;
        int min = (int)minutesDouble;
        long sec = Math.round((minutesDouble - min) * 60);

        String formatted = String.format(latLonUnit, gradi, min, sec, direction);

        return formatted;
    }

    public String getText(String key) {
        return getTextOrDefault(key, null);
    }

    /**
     * The key is lowercased before both lookups, so translation maps must use lowercase keys to be
     * found. A value in the current translations wins, otherwise the resource string is used, and
     * a name absent from both gives defaultString.
     */
    public String getTextOrDefault(String key, String defaultString) {
        if (key == null) {
            return defaultString;
        }

        // keys are looked up in lowercase
        key = key.toLowerCase();

        if (translations != null) {
            Object value = translations.get(key);
            if (value != null) {
                return (String) value;
            }
        }

        return lookupStringOrDefault(key, defaultString);
    }

    /**
     * Popping the last entry clears the current translations so getText falls back to resources;
     * other pops restore the map below.
     */
    public void popTranslations() {
        // Popping an empty stack only logs an error and leaves translations as they are.
        if (translationStack.size() > 0) {
            // Get rid of the current
            translationStack.remove(translationStack.size() - 1);
            // And set current to top
            if (translationStack.size() > 0) {
                translations = ((HashMap) translationStack.get(translationStack.size() - 1));
            } else {
                translations = null;
            }
        } else {
            Log.e("JGTextManager", "Try to pop loadedCodes on an empty loadedTranslationsCodes");
        }
    }

    /**
     * The map itself becomes current, so later changes to it are seen by getTextOrDefault;
     * popTranslations undoes one push.
     */
    public void pushTranslations(HashMap bTranslations) {
        translationStack.add(bTranslations);
        translations = bTranslations;
    }

    /**
     * Returns the picked language, which then drives withLanguageSuffix and withLanguageSuffixRes.
     */
    public String setBaseLanguage(List supportedLanguages) {
        baseLanguage = pickLanguage(supportedLanguages);

        return baseLanguage;
    }

    /**
     * Only getLanguage reads the result; the suffix methods use baseLanguage and dialogLanguage.
     */
    public void setLanguage(List languageCandidates) {
        language = pickLanguage(languageCandidates);
    }

    // Dialog language
    public void setDialogLanguage(List dialogLanguageCandidates) {
        dialogLanguage = pickLanguage(dialogLanguageCandidates);
    }

    /**
     * Texts come from baseKey_message, baseKey_title and baseKey_ok; a missing message shows empty
     * while a missing title or button text is null. The dialog can't be cancelled, so it closes
     * only through its button.
     */
    public void showMessageDialog(String baseKey, DialogInterface.OnClickListener callback, Context context) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getTextOrDefault(baseKey + "_" + "message", ""));
        builder.setTitle(getText(baseKey + "_" + "title"));
        builder.setPositiveButton(getText(baseKey + "_" + "ok"), callback);
        builder.setCancelable(false);
        builder.create().show();
    }

    // Message and title have their $[token] arguments replaced
    public void showFormattedDialog(String baseKey, DialogInterface.OnClickListener callback, Context context, String ...args) {
        // args are token, value pairs for replaceArrayTokens, so with name and Ann every $[name]
        // in both message and title becomes Ann.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String trimmedMessage = "";
        String trimmedTitle =  "";
        trimmedMessage = replaceArrayTokens(getTextOrDefault(baseKey + "_" + "message", ""), args);
        trimmedTitle = replaceArrayTokens(getTextOrDefault(baseKey + "_" + "title", ""), args);
        builder.setMessage(trimmedMessage);
        builder.setTitle(trimmedTitle);
        builder.setPositiveButton(getText(baseKey + "_" + "ok"), callback);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Uses baseKey_yes and baseKey_no for the two buttons; here a missing message is null and a
     * missing title is empty.
     */
    public void showYesNoDialog(String baseKey, DialogInterface.OnClickListener yesCallback, final DialogInterface.OnClickListener noCallback, Context context) {
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getText(baseKey + "_" + "message"));
        builder.setTitle(getTextOrDefault(baseKey + "_" + "title", ""));
        builder.setPositiveButton(getText(baseKey + "_" + "yes"),  yesCallback);
        builder.setNegativeButton(getText(baseKey + "_" + "no"), noCallback);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * The message is a printf-style format filled positionally by args, whereas
     * showYesNoArgsDialog replaces $[token] pairs; a format not matching its args throws from
     * String.format.
     */
    public void showYesNoFormattedDialog(String baseKey, DialogInterface.OnClickListener yesCallback, final DialogInterface.OnClickListener noCallback, Context context, Object ...args) {
        if (context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String format = getTextOrDefault(baseKey + "_" + "message", "");
        builder.setMessage(String.format(format, args));
        builder.setTitle(getText(baseKey + "_" + "title"));
        builder.setPositiveButton(getText(baseKey + "_" + "yes"),  yesCallback);
        builder.setNegativeButton(getText(baseKey + "_" + "no"),  noCallback);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Message and title both go through replaceArrayTokens with the same token, value pairs.
     */
    public void showYesNoArgsDialog(String baseKey, DialogInterface.OnClickListener yesCallback, final DialogInterface.OnClickListener noCallback, Context context, String ...args) {
        if (context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String trimmedMessage = "";
        String trimmedTitle =  "";
        trimmedMessage = replaceArrayTokens(getTextOrDefault(baseKey + "_" + "message", ""), args);
        trimmedTitle = replaceArrayTokens(getTextOrDefault(baseKey + "_" + "title", ""), args);
        builder.setMessage(trimmedMessage);
        builder.setTitle(trimmedTitle);
        builder.setPositiveButton(getText(baseKey + "_" + "yes"),  yesCallback);
        builder.setNegativeButton(getText(baseKey + "_" + "no"),  noCallback);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Shows the baseKey_message text, or empty text when it is missing; a null context does
     * nothing.
     */
    public void showToast(String baseKey, Context context, int duration) {
        if (context != null) {
            String trimmedMessage = getTextOrDefault(baseKey + "_" + "message", "");
            Toast.makeText(context, trimmedMessage, duration).show();
        }
    }

    // The message is used as a format for the arguments

    public void showFormattedToast(String baseKey, Context context, int duration, Object ... args) {
        if (context != null) {
            String message = getTextOrDefault(baseKey + "_" + "message", "");
            // A format not matching its args throws from String.format.
            String trimmedMessage = String.format(message, args);
            Toast.makeText(context, trimmedMessage, duration).show();
        }
    }

    /**
     * args are token, value pairs, replaced as in replaceArrayTokens.
     */
    public void showArgsToast(String baseKey, Context context, int duration, String ... args) {
        if (context != null) {
            String trimmedMessage = "";
            trimmedMessage = replaceArrayTokens(getTextOrDefault(baseKey + "_" + "message", ""), args);
            Toast.makeText(context, trimmedMessage, duration).show();
        }
    }

    /**
     * Appends the base language directly, so help_ with EN gives help_EN, and
     * withLanguageSuffixRes gives help_EN_res.
     */
    public String withLanguageSuffix(String baseKey) {
        return baseKey + baseLanguage;
    }
    public String withLanguageSuffixRes(String baseKey) {
        return baseKey + baseLanguage + "_res";
    }

    /**
     * Same suffixing with the dialog language chosen by setDialogLanguage.
     */
    public String withDialogSuffix(String baseKey) {
        return baseKey + dialogLanguage;
    }
    public String withDialogSuffixRes(String baseKey) {
        return baseKey + dialogLanguage + "_res";
    }
}
