package app.cards;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.config.PlistDict;
import app.config.PlistSettings;
import app.config2.AppSettings;
import app.content.AudioResource;
import app.content.BaseResource;
import app.data.WelsaTra;
import app.data.PackageLoader;
import app.data.PoiIcon;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.geo.GeoPoint;
import app.params.TextManager;

/**
 * Detail card for one POI, read from the pois_fichas row of its guide's database in the language
 * chosen by TextManager.
 */
public class PoiCard
{
    /**
     * Loaded once per process; when the plist has no cardViewControllers dictionary this is null
     * and parseScreenType returns 0 for every name.
     */
    private static final PlistDict cardViewControllersPrefs =
            PlistSettings.getInstance().getDict("cardViewControllers");

    private int projectId;
    private String poiId;
    private String title;
    private String type;
    private boolean hasPano;
    private long audioRes;
    private String category;
    private String icon;
    private float altitude;
    private boolean useLocation;
    private GeoPoint location;

    private ArrayList images;
    private ArrayList videos;
    private CardMetadata metadata;

    /**
     * Fields stay at their defaults when the row is missing or the database cannot be opened, so
     * title, type and lists may be null after construction.
     */
    public PoiCard(Context context, int projectId, String poiId, PackageLoader packageLoader)
    {
        JGDatabase db;

        this.projectId = projectId;
        this.poiId = poiId;
        db = getDb();
        // A null here means the guide database is not registered, so it is opened directly and the
        // active guide must be set again afterwards.
        boolean switchedGuide = db == null;
        if (switchedGuide)
        {
            // No database registered for this guide: open it directly.
            db = WelsaTra.openGuideDb(projectId);
        }
        if (db != null && db.open())
        {
            TextManager fmt = TextManager.getInstance();
            // Ids are stored lower case; the lookup lowercases poiId so mixed-case ids still
            // match, and a null poiId throws here.
            Cursor2 cursor = db.rawQueryArgs(
                    "SELECT * FROM pois_fichas WHERE id = ?", new String[]{poiId.toLowerCase()});
            String s;
            if (cursor.moveToFirst())
            {
                altitude = cursor.getFloat("altura");
                useLocation = cursor.getBoolean("useLocation");
                // Must come after altitude and useLocation are read, since hasLocation depends on
                // both. GeoPoint takes longitude first.
                location = hasLocation() ? new GeoPoint(
                        cursor.getDouble("longitud"), cursor.getDouble("latitud")) : null;
                icon = cursor.getString("icono");
                // The audio column uses withLanguageSuffixRes while the text columns use
                // withLanguageSuffix, so the two may name columns differently.
                audioRes = cursor.getLong(fmt.withLanguageSuffixRes("audio"));
                title = cursor.getString(fmt.withLanguageSuffix("titulo"));
                type = cursor.getString(fmt.withLanguageSuffix("tipo"));
                category = cursor.getString(fmt.withLanguageSuffix("categoria"));
                // Metadata is resolved before images and videos because its id is passed on to
                // both parsers.
                metadata = createMetadata(context, cursor.getString(fmt.withLanguageSuffix(
                        "metadata")), db);
                // Throws if the pano column comes back null; only a non-empty string counts as
                // having a panorama.
                hasPano = cursor.getString("pano").length() > 0;
                s = cursor.getString("imagenes");
                images = ImageCard.parseImages(s, projectId, metadata != null ?
                        metadata.getId() : null, db);
                s = cursor.getString("videos");
                videos = VideoItem.parseVideos(s, projectId, metadata != null ?
                        metadata.getId() : null, db);
                // With no video XML, a type holding an http link becomes a single default video.
                if (videos == null)
                    videos = createDefaultVideoList();

                // Drop the audio when the package loader does not unlock it.
                if (packageLoader != null && !packageLoader.isUnlocked(audioRes, 15))
                    audioRes = 0;
            }
            cursor.close();
            db.close();
        }
        // Runs only after the directly opened database was used, whether or not it could be
        // opened.
        if (switchedGuide && db != null)
        {
            // Restore the active guide.
            WelsaTra.setActiveGuide(projectId);
        }
    }

    /**
     * Returns null for a null or empty id or an unknown metadata row. Expects db to be open
     * already.
     */
    private CardMetadata createMetadata(Context context, String metadataId, JGDatabase db)
    {
        CardMetadata metadata = null;

        if (metadataId != null && metadataId.length() > 0)
        {
            Cursor2 cursor = db.rawQueryArgs("SELECT * FROM pois_metadata WHERE id = ?",
                    new String[] { metadataId });

            if (cursor.moveToFirst())
            {
                metadata = new CardMetadata(context, cursor, projectId);
            }
            cursor.close();
        }
        return metadata;
    }

    /**
     * Check whether the given poi is known for the given guide.
     *
     * @param poiId poi id.
     * @param guideId guide id.
     * @return true if poi is a url or exists in database and false otherwise.
     */
    public static boolean isKnownPoi(String poiId, int guideId)
    {
        // -1 covers a null id, a missing row and a database that cannot be opened; urls give 255
        // without a lookup.
        return getCardTypeById(poiId, guideId) != -1;
    }

    /**
     * Loads the panorama list for a POI of an specific guide
     *
     * @param poiId POI identifier, null values return null
     * @param guideId the guide identifier to open the database
     * @return ArrayList of panorama cards
     */
    public static ArrayList loadPanoList(String poiId, int guideId)
    {
        ArrayList panoList = null;
        if (poiId != null)
        {
            JGDatabase db = DatabaseManager.getInstance().getOpenDatabase(7, guideId);
            boolean switchedDb = db == null;
            if (switchedDb)
            {
                db = WelsaTra.openGuideDb(guideId);
            }
            if (db != null && db.open())
            {
                Cursor2 cursor = db.rawQueryArgs(
                        "SELECT pano FROM pois_fichas WHERE id = ?", new String[]{poiId.toLowerCase()});
                if (cursor.moveToFirst())
                {
                    // The metadata id is passed as null, so panoramas loaded here never get a
                    // metadata override.
                    panoList = PanoCard.parsePanos(cursor.getStringAt(0), guideId,
                            null, db);
                }
                cursor.close();
                db.close();
            }
            if (switchedDb && db != null)
            {
                WelsaTra.setActiveGuide(guideId);
            }
        }
        return panoList;
    }

    /**
     * Get an interpreted value for a key of the <code>cardViewControllers</code> dictionary in
     * the plist file.
     *
     * @param name the key as it is specified in the plist file
     * @return an integer describing the status. 0 if not recognized, 1 for PanoScreen, 2 for
     * CardScreen2
     */
    public static int parseScreenType(String name)
    {
        int result = 0;
        String s = cardViewControllersPrefs != null ? cardViewControllersPrefs.
                getString(name, null) : null;
        if (s != null)
        {
            if (s.equals("PanoScreen"))
                result = 1;
            else if (s.equals("CardScreen2")) result = 2;
        }
        return result;
    }

    /**
     * Return the card type code for a certain POI id in a certain guide.
     *
     * @param poiId POI identifier. Urls return 255. Null values return -1.
     * @param guideId guide identifier
     * @return an integer describing the type code as follow: 0 if not recognized, 1 for
     * PanoScreen, 2 for CardScreen2, 255 for links and -1 if the POI is not found.
     */
    public static int getCardTypeById(String poiId, int guideId)
    {
        if (poiId != null)
        {
            if (isUrl(poiId))
            {
                return 255;
            }
            JGDatabase db = DatabaseManager.getInstance().getOpenDatabase(7, guideId);
            boolean switchedDb = db == null;
            if (switchedDb)
            {
                db = WelsaTra.openGuideDb(guideId);
            }
            // Unlike loadPanoList, the guide is restored only when a database was actually
            // obtained.
            if (db != null)
            {
                int type = queryCardType(poiId, db);
                if (switchedDb)
                {
                    // Restore the active guide.
                    WelsaTra.setActiveGuide(guideId);
                }
                return type;
            }
        }
        return -1;
    }

    /**
     * Look up a POI's card type in the given database.
     *
     * @param poiId POI identifier. Urls return 255
     * @param db Database instance of the guide from which the POI will be queried
     * @return an integer describing the type code as follow: 0 if not recognized, 1 for
     * PanoScreen, 2 for CardScreen2, 255 for links and -1 if the POI is not found.
     */
    public static int queryCardType(String poiId, JGDatabase db)
    {
        if (isUrl(poiId))
            return 255;
        else
        {
            if (db.open())
            {
                Cursor2 cursor = db.rawQueryArgs("SELECT ficha FROM pois_fichas WHERE id = ?",
                        new String[]{poiId.toLowerCase()});
                int result = -1;
                if (cursor.moveToFirst())
                {
                    result = parseScreenType(cursor.getStringAt(0));
                }
                cursor.close();
                db.close();
                return result;
            }
        }
        return -1;
    }

    /**
     * Check if text corresponds to a URL or not.
     *
     * @param text text
     * @return true if the text contains a scheme separator.
     */
    public static boolean isUrl(String text)
    {
        return text.contains("://");
    }

    /**
     * Returns null when type does not start with "http" (checked case-insensitively), leaving
     * videos null. Throws if type is null.
     */
    private ArrayList createDefaultVideoList()
    {
        ArrayList videos = null;
        if (!type.isEmpty() && type.toLowerCase().startsWith("http"))
        {
            videos = new ArrayList();
            HashMap m = TextManager.toStringPairMap(new String[] {"url", type});
            videos.add(new VideoItem("default", m));
        }
        return videos;
    }

    /**
     * The resource is released after the file is fetched, so the returned File is the only thing
     * kept.
     */
    public File getAudioFile()
    {
        if (audioRes == 0)
            return null;
        AudioResource res = (AudioResource) BaseResource.obtainResource(audioRes, projectId,
                1, true);
        File f = null;
        if (res != null)
        {
            f = AudioResource.fetchAudioFile(res);
            res.releaseBase();
        }
        return f;
    }

    /**
     * May return null when the guide database is not registered.
     */
    public JGDatabase getDb()
    {
        return DatabaseManager.getInstance().getOpenDatabase(7, projectId);
    }

    public CardMetadata getMetadata()
    {
        return metadata;
    }

    public GeoPoint getLocation()
    {
        return location;
    }

    public String getLocationText()
    {
        return location != null ? TextManager.getInstance().formatCoordinates(location.longitude,
                location.latitude) : "";
    }

    /**
     * The icon is loaded only long enough to take its drawable, then unloaded at the same level 3.
     */
    public BitmapDrawable getIcon()
    {
        BitmapDrawable bmp = null;
        if (icon != null && icon.length() != 0)
        {
            PoiIcon res = new PoiIcon(icon, projectId);
            res.retainLevelOnly(3);
            bmp = res.getDrawable();
            res.releaseLevel(3);
        }
        return bmp;
    }

    public String getPoiId()
    {
        return poiId;
    }

    public int getImageCount()
    {
        return images != null ? images.size() : 0;
    }

    public ArrayList getImages()
    {
        return images;
    }

    public String getTitle()
    {
        return title;
    }

    public String getType()
    {
        return type;
    }

    public String getCategory()
    {
        return category;
    }

    public int getVideoCount()
    {
        return videos != null ? videos.size() : 0;
    }

    public ArrayList getVideos()
    {
        return videos;
    }

    /**
     * An altitude above -9990 counts as a location even when useLocation is false, e.g. -9999 with
     * useLocation false gives false.
     */
    public boolean hasLocation()
    {
        return altitude > -9990f || useLocation;
    }

    /**
     * Panoramas are reported only when AppSettings.logEnabled is also set.
     */
    public boolean isPanoEnabled()
    {
        return AppSettings.logEnabled && hasPano;
    }

    public boolean isUseLocation()
    {
        return useLocation;
    }
}
