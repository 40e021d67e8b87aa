/*
 * Holds a card's url, texts and optional location. The first constructor fills them straight from
 * an override map. The second resolves each field from XML attributes, shared override values or a
 * database row. Subclasses name two columns through abstract keys: the url column and a file
 * resource id column. When no url is found, the second constructor turns that resource into a
 * local file path.
 */
package app.cards;

import java.io.File;
import java.util.HashMap;

import app.content.BaseResource;
import app.content.FileResource;
import app.db.Cursor2;
import app.geo.GeoPoint;
import app.params.AttributeReader;
import app.params.TextManager;

/**
 * Base card with url, texts and location read from attributes, override values or database.
 */
public abstract class BaseCard
{
    private String id;
    private String url;
    private String title;
    private String description;
    private String author;
    private String metadata;
    private String masinfo;
    private String pois;
    private GeoPoint location;

    /**
     * Takes every text from the override map by its bare key. Missing keys leave null, and the
     * location is never set here.
     */
    public BaseCard(String id, HashMap overrideValues)
    {
        url = (String)overrideValues.get("url");
        description = (String)overrideValues.get("descrip");
        title = (String)overrideValues.get("titulo");
        author = (String)overrideValues.get("autor");
        metadata = (String)overrideValues.get("metadata");
        masinfo = (String)overrideValues.get("masinfo");
        pois = (String)overrideValues.get("pois");
        this.id = id;
    }

    /**
     * Resolves one field in three steps. The attribute id is read with a default of "@" when
     * globalSupport is set, and null otherwise. An explicit "@" switches to overrideValues under
     * the bare key. A null or "@" result then falls back to the cursor column id. Example: with
     * globalSupport and no attribute, an override "x" gives "x", and a missing override reads the
     * column.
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
     * Works like readValue but has no database step. An absent or "@" attribute yields the
     * override value, which may be null.
     */
    private String readMapValue(String key, AttributeReader attributes, HashMap overrideValues)
    {
        String str = attributes.getAttributeOr(key, "@");
        if (str.equals("@"))
            str = (String)overrideValues.get(key);
        return str;
    }

    /**
     * getUrlKey and getResourceKey are called from this constructor, before a subclass's own field
     * initializers run. Their implementations must not rely on subclass instance fields.
     */
    public BaseCard(String id, AttributeReader attributes, HashMap overrideValues, Cursor2
            cursor, int guideId)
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

        // Fall back to the local file resource when no url is given.
        url = readValue("url", getUrlKey(), attributes, cursor, overrideValues, true);
        // An empty url counts as missing, so both null and "" try the file resource.
        if (url == null || url.isEmpty())
        {
            FileResource resource = (FileResource) BaseResource.obtainResource(cursor.getLong(
                    getResourceKey()),
                    guideId, 11, true);
            if (resource != null)
            {
                File file = FileResource.fetchFile(resource);
                if (file != null)
                    url = file.getAbsolutePath();
                // The resource is released whether or not a file was obtained.
                resource.releaseBase();
            }
        }

        this.id = id;
    }

    public abstract String getResourceKey();

    public abstract String getUrlKey();

    public String getUrl()
    {
        return url;
    }
}
