/*
 * Represents one image entry: its texts, optional location and a bitmap resource that can load in
 * the background. parseImages turns an <imagenes> XML block into cards, resolving each <img>
 * against its pois_imagenes row. The block's own attributes become override values shared by every
 * card it builds. load, onTaskDone and cancel are synchronized and coordinate through loader and
 * loaded, so only the task currently stored in loader can mark the card loaded.
 */
package app.cards;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.content.BaseResource;
import app.content.BitmapResource;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.data.WelsaTra;
import app.gallery2.CachedImage;
import app.geo.GeoPoint;
import app.model.LevelListener;
import app.model.LoadTask;
import app.model.TaskListener;
import app.params.AttributeReader;
import app.params.TextManager;

public class ImageCard implements TaskListener
{
    private String id;
    private String title;
    private String description;
    private String author;
    private String masinfo;
    private String metadata;
    private String pois;
    private GeoPoint location;
    private BitmapResource imageRes;

    /**
     * The pending background load. It is null when none is running or after cancel.
     */
    private LoadTask loader = null;
    /**
     * True once the bitmap is available, from the cache or from a finished task. cancel checks it
     * to decide whether level 2 must be released.
     */
    private boolean loaded = false;

    /**
     * Each text goes through readValue. The image resource id comes from the image_res column of
     * the current row.
     */
    public ImageCard(String id, AttributeReader attributes, HashMap overrideValues,
                     Cursor2 cursor, int guideId)
    {
        TextManager fmt = TextManager.getInstance();

        masinfo = readValue("masinfo", fmt.withLanguageSuffix("masinfo"), attributes, cursor,
                overrideValues, true);
        metadata = readValue("metadata", fmt.withLanguageSuffix("metadata"), attributes, cursor,
                overrideValues, true);
        description = readValue("descrip", fmt.withLanguageSuffix("descrip"), attributes, cursor,
                overrideValues, false);
        title = readValue("titulo", fmt.withLanguageSuffix("titulo"), attributes, cursor,
                overrideValues, false);
        author = readValue("autor", fmt.withLanguageSuffix("autor"), attributes, cursor,
                overrideValues, false);
        pois = readMapValue("pois", attributes, overrideValues);
        String gpsData = readValue("gps", "gps", attributes, cursor, overrideValues, false);
        location = gpsData != null ? new GeoPoint(gpsData) : null;

        imageRes = (BitmapResource) BaseResource.obtainResource(cursor.getLong("image_res"), guideId,
                0, true);

        this.id = id;
    }

    private static void putIfNotNull(String key, String value, HashMap table)
    {
        if (value != null)
            table.put(key, value);
    }

    /**
     * Reuses the guide database already open in DatabaseManager if there is one. Otherwise it
     * opens the database through WelsaTra and sets the guide active again afterwards. Returns
     * false when no database opens; a null id throws.
     */
    public static boolean hasImage(String id, int guideId)
    {
        JGDatabase db = DatabaseManager.getInstance().getOpenDatabase(7, guideId);
        boolean switchedDb = db == null;
        if (switchedDb)
        {
            db = WelsaTra.openGuideDb(guideId);
        }
        boolean hasImg = false;
        if (db != null && db.open())
        {
            Cursor2 cursor = db.rawQueryArgs("SELECT id FROM pois_imagenes WHERE id = ?", new String[]{
                    id.toLowerCase()});
            // A matching row is enough; the id was lowercased for the query.
            hasImg = cursor.moveToFirst();
            cursor.close();
            db.close();

        }
        if (switchedDb && db != null)
        {
            // Restore the active guide.
            WelsaTra.setActiveGuide(guideId);
        }
        return hasImg;
    }

    /**
     * Overwrites the fresh result's url, preview and alt fields with title, author and
     * description, and clears its full url. A null result passes through.
     */
    private CachedImage applyFields(CachedImage cachedImage)
    {
        if (cachedImage != null)
        {
            cachedImage.setUrl(title);
            cachedImage.setPreviewUrl(author);
            cachedImage.setAltUrl(description);
            cachedImage.setFullUrl(null);
        }
        return cachedImage;
    }

    /**
     * Resolves one text field. The attribute id defaults to "@" when globalSupport is set, and to
     * null otherwise. A "@" takes overrideValues under the bare key, and a null or "@" result
     * reads the cursor column id. Example: with globalSupport false and no attribute, the column
     * is read directly and the override is never consulted.
     */
    private String readValue(String key, String id, AttributeReader attributes, Cursor2 cursor,
                             HashMap overrideValues, boolean globalSupport)
    {
        String str = attributes.getAttributeOr(id, globalSupport ? "@" : null);
        if (str != null && str.equals("@"))
            str = (String)overrideValues.get(key);
        if (str == null || str.equals("@"))
            str = cursor.getString(id);
        return str;
    }

    /**
     * Attribute first, then the override. No column is read, so the result may be null.
     */
    private String readMapValue(String key, AttributeReader attributes, HashMap overrideValues)
    {
        String str = attributes.getAttributeOr(key, "@");
        if (str.equals("@"))
            str = (String)overrideValues.get(key);
        return str;
    }

    /**
     * Loads the image list for a certain POI or metadata id
     *
     * @param xml XML string with all the images configured
     * @param guideId the guide identifier to open the database
     * @param metadata metadata id stored in the override values, or null.
     * @param db database associated with the guide <code>guideId</code>
     * @return ArrayList of image cards, null for a null or empty xml
     */
    public static ArrayList parseImages(String xml, int guideId, String metadata, JGDatabase db)
    {
        // Stays null for null or empty xml. Without <imagenes> the result is an empty list, and a
        // parse error returns the cards built so far.
        ArrayList images = null;
        if (xml != null && xml.length() != 0)
        {
            XmlPullParser xmlParser = Xml.newPullParser();
            images = new ArrayList();
            try
            {
                xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xmlParser.setInput(new StringReader(xml));
                AttributeReader attributes = new AttributeReader(xmlParser);
                if (attributes.findTag("imagenes", false))
                {
                    TextManager fmt = TextManager.getInstance();
                    // One-element array reused as the query argument for each <img>.
                    String[] key = new String[1];
                    HashMap overrideValues = new HashMap();
                    putIfNotNull("masinfo", attributes.getAttribute(fmt.withLanguageSuffix(
                            "masinfo")), overrideValues);
                    putIfNotNull("descrip", attributes.getAttribute(fmt.withLanguageSuffix(
                            "descrip")), overrideValues);
                    putIfNotNull("titulo", attributes.getAttribute(fmt.withLanguageSuffix("titulo")),
                            overrideValues);
                    putIfNotNull("pois", attributes.getAttribute("pois"), overrideValues);
                    putIfNotNull("gps", attributes.getAttribute("gps"), overrideValues);
                    if (metadata != null)
                        putIfNotNull("metadata", metadata, overrideValues);

                    while (attributes.findTag("img", false))
                    {
                        // Unlike hasImage, the id is queried as written, without lowercasing.
                        key[0] = attributes.getAttribute("id_imagen");
                        if (key[0] != null)
                        {
                            Cursor2 cursor = db.rawQueryArgs("SELECT * FROM pois_imagenes WHERE id = ?", key);
                            // An <img> whose id has no row is skipped.
                            if (cursor.moveToFirst())
                                images.add(new ImageCard(key[0], attributes, overrideValues, cursor,
                                        guideId));
                            cursor.close();
                        }
                        // Moves past the rest of this <img> before searching for the next one.
                        attributes.skipElement();
                    }
                    attributes.skipElement();
                }
            }
            catch (XmlPullParserException | IOException e)
            {
                Log.e("BDGuideCard", "error parsing images " + e.getMessage());
            }
        }
        return images;
    }

    @Override
    public synchronized void onTaskDone(LoadTask task)
    {
        // Results from a task that was cancelled or replaced are ignored, because loader no longer
        // points to it.
        if (task == loader)
        {
            // The task's results are the listeners to notify; each is called with level 0.
            ArrayDeque listeners = task.getResults();
            for (Object listener: listeners)
            {
                LevelListener l = (LevelListener)listener;
                l.onRelease(this, 0);
            }
            loader = null;
            loaded = true;
        }
    }

    /**
     * The comparison ignores case, and a null id never matches.
     */
    public boolean matchesId(String poiId)
    {
        if (poiId != null && id.equalsIgnoreCase(poiId))
            return true;
        return false;
    }

    /**
     * Stops a pending task and, if the bitmap had loaded, releases its level 2 hold. Does nothing
     * without an image resource.
     */
    public synchronized void cancel()
    {
        if (imageRes != null)
        {
            if (loader != null)
            {
                loader.cancelIfNotDone();
                loader = null;
            }
            if (loaded)
                imageRes.releaseLevel(2);
        }
    }

    public String getAuthor()
    {
        return author;
    }

    public String getPoiId()
    {
        return id;
    }

    public CachedImage getInfo()
    {
        return applyFields(imageRes != null ? imageRes.createResult() : null);
    }

    public BitmapDrawable getBitmap()
    {
        return imageRes != null ? imageRes.getBitmap() : null;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * tryLoadCached sets loaded directly, and only a cache miss starts a LoadTask holding this
     * card and the listener. The listener is also notified at once in every case, including when
     * there is no image resource.
     */
    public synchronized void load(LevelListener listener)
    {
        if (imageRes != null && !(loaded = imageRes.tryLoadCached()))
        {
            loader = new LoadTask(7, this, listener);
            loader.execute(new BaseResource[]{imageRes});
        }
        if (listener != null)
            listener.onRelease(this, 0);
    }

    /**
     * Sets the size on the image resource; has no effect without one.
     */
    public void configure(int width, int height)
    {
        if (imageRes != null)
        {
            imageRes.setSize(width, height);
        }
    }
}
