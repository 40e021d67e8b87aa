/*
 * Describes one panorama: texts, type, view angle limits, map center and bounds, six cube-face
 * file resources and a map of AR items. parsePanos reads a <panoramicas> block and builds a card
 * for each <pano> whose id joins a pano row to its level-0 face resources. Numeric values prefer a
 * matching pano attribute and fall back to the row. The POI list stays null until setPois is
 * called.
 */
package app.cards;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.content.BaseResource;
import app.content.FileResource;
import app.db.Cursor2;
import app.db.JGDatabase;
import app.geo.BoundingBox;
import app.geo.MercatorPoint;
import app.params.AttributeReader;
import app.params.ElementSet;
import app.params.TextManager;
import com.meldetec.library.extensions.augmentedreality.ARItemConfig;

public class PanoCard
{
    private String id;
    private String title;
    private String description;
    private int type;
    /**
     * Holds lowercased ids from the pois attribute. It is never null, and an absent attribute
     * gives a single empty string.
     */
    private List poiIds;
    /**
     * Built lazily from poiIds by containsPoi.
     */
    private ElementSet poiSet;
    /**
     * Null until setPois supplies a list.
     */
    private List pois;
    private MercatorPoint center;
    private BoundingBox bounds;
    private float fov;
    private float fovMin;
    private float fovMax;
    private float hAngle;
    private float hAngleMin;
    private float hAngleMax;
    private float vAngle;
    private float vAngleMin;
    private float vAngleMax;
    private float offsetN;
    private float distance;
    /**
     * Indexed in the face order given in the constructor. Each entry is whatever obtainResource
     * returned for that column.
     */
    private FileResource faces[];

    // ARItems.
    private HashMap poiMap;

    /**
     * Only parsePanos creates cards, with the cursor on a row holding the pano columns and the six
     * face resource ids.
     */
    private PanoCard(String id, AttributeReader attributes, HashMap overrideValues, Cursor2 cursor,
                     int guideId)
    {
        TextManager fmt = TextManager.getInstance();
        pois = null;
        this.id = id;
        // Override values from the enclosing block take precedence over the element and the row.
        description = (String)overrideValues.get("descrip");
        if (description == null)
        {
            String item = fmt.withLanguageSuffix("titulo");
            description = attributes.hasAttribute(item) ? attributes.getAttribute(item) :
                    cursor.getString(fmt.withLanguageSuffix("descrip"));
        }
        title = (String)overrideValues.get("titulo");
        if (title == null)
        {
            title = cursor.getString(fmt.withLanguageSuffix("titulo"));
        }
        // From here on, each numeric field uses its attribute whenever the attribute exists, even
        // when it is zero, and reads the row column only when the attribute is absent.
        type = attributes.hasAttribute("tipopoi") ? attributes.getIntAttribute("tipopoi", 0) :
                cursor.getInt("tipo");
        poiSet = null;
        String poiId = attributes.getAttributeOr("pois", "");
        // Example: pois="A,b" gives ["a", "b"], and no attribute gives [""].
        poiIds = Arrays.asList(poiId.toLowerCase().split(","));
        distance = attributes.hasAttribute("distance") ? attributes.getFloatAttribute("distance",
                0) : cursor.getFloat("distance");
        // Angles given as attributes are in degrees and converted to radians.
        fov = attributes.hasAttribute("fov") ? (attributes.getFloatAttribute("fov", 0) *
                0.017453292F) : cursor.getFloat("fov");
        fovMin = attributes.hasAttribute("fovmin") ? attributes.getFloatAttribute("fovmin", 0) :
                cursor.getFloat("fovMin");
        // Only negative values are replaced; zero is kept.
        if (fovMin < 0) fovMin = 0.5235988F;
        fovMax = attributes.hasAttribute("fovmax") ? attributes.getFloatAttribute("fovmax", 0) :
                cursor.getFloat("fovMax");
        if (fovMax < 0) fovMax = 2.0943952F;
        hAngle = attributes.hasAttribute("hangle") ? (attributes.getFloatAttribute("hangle", 0) *
                0.017453292F) : cursor.getFloat("hAngle");
        hAngleMin = attributes.hasAttribute("hanglemin") ? (attributes.getFloatAttribute(
                "hanglemin", 0) * 0.017453292F) : cursor.getFloat("hAngleMin");
        hAngleMax = attributes.hasAttribute("hanglemax") ? (attributes.getFloatAttribute(
                "hanglemax", 0) * 0.017453292F) : cursor.getFloat("hAngleMax");
        vAngle = attributes.hasAttribute("vangle") ? (attributes.getFloatAttribute("vangle", 0) *
                0.017453292F) : cursor.getFloat("vAngle");
        vAngleMin = attributes.hasAttribute("vanglemin") ? (attributes.getFloatAttribute(
                "vanglemin", 0) * 0.017453292F) : cursor.getFloat("vAngleMin");
        vAngleMax = attributes.hasAttribute("vanglemax") ? (attributes.getFloatAttribute(
                "vanglemax", 0) * 0.017453292F) : cursor.getFloat("vAngleMax");
        offsetN = attributes.hasAttribute("offsetn") ? attributes.getFloatAttribute("offsetn", 0) :
                cursor.getFloat("offsetN");
        // Center and bounds always come from the row, never from attributes.
        center = new MercatorPoint(cursor.getDouble("x"), cursor.getDouble("y"));
        bounds = new BoundingBox(cursor.getDouble("xMinRef"), cursor.getDouble("yMinRef"),
                cursor.getDouble("xMaxRef"), cursor.getDouble("yMaxRef"));
        // Cube faces: 0 front, 1 right, 2 back, 3 left, 4 top, 5 bottom.
        faces = new FileResource[6];
        faces[0] = (FileResource) BaseResource.obtainResource(cursor.getLong("front_res"),
                guideId, 11, true);
        faces[1] = (FileResource) BaseResource.obtainResource(cursor.getLong("right_res"),
                guideId, 11, true);
        faces[3] = (FileResource) BaseResource.obtainResource(cursor.getLong("left_res"),
                guideId, 11, true);
        faces[2] = (FileResource) BaseResource.obtainResource(cursor.getLong("back_res"),
                guideId, 11, true);
        faces[4] = (FileResource) BaseResource.obtainResource(cursor.getLong("top_res"),
                guideId, 11, true);
        faces[5] = (FileResource) BaseResource.obtainResource(cursor.getLong("bottom_res"),
                guideId, 11, true);

        // ARItem.
        poiMap = new HashMap();
        // Reads the following <poi> elements one after another, each parsed by ARItemConfig at the
        // current position. A parse error is logged and keeps the items read so far.
        try
        {
            while (attributes.findTag("poi", false))
            {
                poiMap.put(attributes.getAttributeOr("id", "").toLowerCase(),
                        new ARItemConfig(attributes));
                attributes.skipElement();
            }
        }
        catch (XmlPullParserException | IOException e)
        {
            Log.e("BDGuideCardPano", "Error parsing pano data: " + this.id + " message:" +
                    e.getMessage());

        }
    }

    /**
     * Drops empty strings as well as nulls.
     */
    private static void putIfNotEmpty(String key, String value, HashMap table)
    {
        if (value != null && value.length() > 0)
            table.put(key, value);
    }

    /**
     * Loads the panorama list for a POI of an specific guide
     *
     * @param xml XML string with all the panoramas configured
     * @param guideId the guide identifier to open the database
     * @param metadata metadata id stored in the override values, or null
     * @param db database associated with the guide <code>guideId</code>
     * @return ArrayList of panorama cards, null for a null or empty xml
     */
    static ArrayList parsePanos(String xml, int guideId, String metadata, JGDatabase db)
    {
        // Null for null or empty xml. Without a <panoramicas> element the result is an empty list,
        // and a parse error returns the cards built so far.
        ArrayList panos = null;
        if (xml != null && xml.length() != 0)
        {
            XmlPullParser xmlParser = Xml.newPullParser();
            panos = new ArrayList();
            try
            {
                xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xmlParser.setInput(new StringReader(xml));
                AttributeReader attributes = new AttributeReader(xmlParser);
                if (attributes.findTag("panoramicas", false))
                {
                    TextManager fmt = TextManager.getInstance();
                    HashMap overrideValues = new HashMap();
                    // Reused as the single query argument for each <pano>.
                    String[] id = new String[1];

                    putIfNotEmpty("descrip", attributes.getAttribute(fmt.withLanguageSuffix(
                            "descrip")), overrideValues);
                    putIfNotEmpty("titulo", attributes.getAttribute(fmt.withLanguageSuffix("title")),
                            overrideValues);
                    if (metadata != null)
                        putIfNotEmpty("metadata", metadata, overrideValues);

                    while (attributes.findTag("pano", false))
                    {
                        id[0] = attributes.getAttribute("id");
                        if (id[0] != null)
                        {
                            // Lowercased before the query and stored on the card in that form.
                            id[0] = id[0].toLowerCase();
                            // The inner join keeps only panos with a level-0 row in pano_levels;
                            // others are skipped.
                            Cursor2 cursor = db.rawQueryArgs("SELECT pano.*, " +
                                    "pano_levels.front_res, pano_levels.right_res, " +
                                    "pano_levels.left_res, pano_levels.back_res, " +
                                    "pano_levels.top_res, pano_levels.bottom_res " +
                                    "FROM pano INNER JOIN pano_levels ON pano.id_pano = pano_levels.id_pano AND " +
                                    "pano_levels.level = 0 where pano.id_pano = ?", id);
                            if (cursor.moveToFirst())
                                panos.add(new PanoCard(id[0], attributes, overrideValues, cursor,
                                        guideId));
                            cursor.close();
                        }
                        // Moves past the rest of this <pano> before searching for the next one.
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
        return panos;
    }

    /**
     * Builds poiSet on first use, then checks the lowercased id, so "B" matches a pois list "a,b".
     * A null poiId throws.
     */
    public boolean containsPoi(String poiId)
    {
        if (poiSet == null && poiIds != null)
        {
            poiSet = new ElementSet(poiIds.size());
            for (Object id: poiIds)
            {
                poiSet.add((String)id);
            }
        }

        return poiSet.containsKey(poiId.toLowerCase());
    }

    public List getPois()
    {
        return pois;
    }

    public MercatorPoint getCenter()
    {
        return center;
    }

    /**
     * Returns null for an id not in the map.
     */
    public ARItemConfig getPoi(String id)
    {
        return (ARItemConfig)poiMap.get(id);
    }

    public String getDescription()
    {
        return description;
    }

    public float getDistance()
    {
        return distance;
    }

    public float getFov()
    {
        return fov;
    }

    public float getFovMax()
    {
        return fovMax;
    }

    public float getFovMin()
    {
        return fovMin;
    }

    /**
     * index runs from 0 to 5 in the constructor's face order; other values throw
     * ArrayIndexOutOfBoundsException.
     */
    public File getFaceFile(int index)
    {
        return FileResource.fetchFile(faces[index]);
    }

    /**
     * Returns six files in face order and fetches each one again on every call.
     */
    public File[] getFaceFiles()
    {
        File[] files = new File[faces.length];
        for (int i = 0; i < faces.length; ++i)
        {
            files[i] = getFaceFile(i);
        }
        return files;
    }

    public float getHAngle()
    {
        return hAngle;
    }

    public float getHAngleMax()
    {
        return hAngleMax;
    }

    public float getHAngleMin()
    {
        return hAngleMin;
    }

    public float getOffsetN()
    {
        return offsetN;
    }

    public List getPoiIds()
    {
        return poiIds;
    }

    public int getType()
    {
        return type;
    }

    public float getVAngle()
    {
        return vAngle;
    }

    public float getVAngleMax()
    {
        return vAngleMax;
    }

    public float getVAngleMin()
    {
        return vAngleMin;
    }

    /**
     * True only after setPois with a non-null list.
     */
    public boolean hasPois()
    {
        return pois != null;
    }

    public void setPois(List pois)
    {
        // Stores the list as given; passing null makes hasPois false again.
        this.pois = pois;
    }
}
