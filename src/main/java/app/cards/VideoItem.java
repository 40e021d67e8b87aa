package app.cards;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.db.Cursor2;
import app.db.JGDatabase;
import app.params.AttributeReader;
import app.params.TextManager;

/**
 * One video of a POI. Its url comes from the video element, the values shared by the videos
 * element or the pois_videos row; without a url, the path of the local video resource is used.
 */
public class VideoItem extends BaseCard
{
    /**
     * Takes every field from the given values, as the single default video of a card does.
     */
    public VideoItem(String id, HashMap overrideValues)
    {
        super(id, overrideValues);
    }

    /**
     * Expects the cursor on the row for id.
     */
    public VideoItem(String id, AttributeReader attributes, HashMap overrideValues,
                     Cursor2 cursor, int guideId)
    {
        super(id, attributes, overrideValues, cursor, guideId);
    }

    private static void putIfNotNull(String key, String value, HashMap table)
    {
        if (value != null)
            table.put(key, value);
    }

    /**
     * Loads the video list for a certain POI or metadata id, as ImageCard.parseImages does for
     * images.
     *
     * @param xml XML string with all the videos configured
     * @param guideId the guide identifier to open the database
     * @param metadata metadata id stored in the override values, or null.
     * @param db database associated with the guide <code>guideId</code>
     * @return ArrayList of video items, null for a null or empty xml
     */
    public static ArrayList parseVideos(String xml, int guideId, String metadata, JGDatabase db)
    {
        ArrayList videos = null;
        // A null or empty xml gives null. A parse error gives the videos read up to that point,
        // possibly none.
        if (xml != null && xml.length() != 0)
        {
            XmlPullParser xmlParser = Xml.newPullParser();
            videos = new ArrayList();
            try
            {
                xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xmlParser.setInput(new StringReader(xml));
                AttributeReader attributes = new AttributeReader(xmlParser);
                if (attributes.findTag("videos", false))
                {
                    TextManager fmt = TextManager.getInstance();
                    // One reused array holds the single query argument.
                    String[] key = new String[1];
                    // All videos of the element share this one map of values.
                    HashMap overrideValues = new HashMap();
                    // The attributes are read in the current language but stored under the plain
                    // key.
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

                    // Each video element is skipped after reading, so the loop moves on to the
                    // next one.
                    while (attributes.findTag("video", false))
                    {
                        key[0] = attributes.getAttribute("id_video");
                        // video elements without id_video, or whose id has no row, are skipped.
                        if (key[0] != null)
                        {
                            Cursor2 cursor = db.rawQueryArgs("SELECT * FROM pois_videos WHERE id = ?", key);
                            if (cursor.moveToFirst())
                                videos.add(new VideoItem(key[0], attributes, overrideValues, cursor,
                                        guideId));
                            // The cursor is closed whether or not a row was found.
                            cursor.close();
                        }
                        attributes.skipElement();
                    }
                    // Moves past the end of the videos element.
                    attributes.skipElement();
                }
            }
            catch (XmlPullParserException | IOException e)
            {
                Log.e("BDGuideCard", "error parsing videos " + e.getMessage());
            }
        }
        return videos;
    }

    @Override
    public String getResourceKey()
    {
        return "video_res";
    }

    @Override
    public String getUrlKey()
    {
        return "url";
    }
}
