/*
 * Holds a point of interest read from a guide database row: localized text and search keys, map
 * position, icons, audio and ficha resources, group and slide ordering data, and AR and display
 * flags. Icons come from a HashMap shared across rows, so pois that name the same icon key share
 * one PoiIcon. After construction, linkGroups resolves filterGroups into Category objects, which
 * matchesText then searches. The ficha image is reference counted through acquire and
 * releaseDrawable, while release drops every resource. The nested PoiFilter subclasses build
 * filtered lists, each joining its own test to the base hidden check.
 */
package app.data;

import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;

import app.cards.PoiCard;
import app.content.AudioResource;
import app.content.BaseResource;
import app.content.BitmapResource;
import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;
import app.geo.MercatorPoint;
import app.gl.matrix.AtlasLoader;
import app.params.ElementSet;
import app.params.TextManager;
import app.route.PathPoi;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Poi 
{
	public static class RefFilter extends PoiFilter
	{
		public RefFilter(boolean actructive)
		{
			super(actructive);
		}
		
		@Override
		public boolean accept(Poi poi)
		{
			return poi.isRefEnabled() && super.accept(poi);
		}
	}
	
	public static class ArFilter extends PoiFilter
	{
		public ArFilter(boolean actructive)
		{
			super(actructive);
		}
		
		@Override
		public boolean accept(Poi poi)
		{
			return poi.isMiniArEnabled() && super.accept(poi);
		}
	}
	
	public static class HiddenFilter extends PoiFilter
	{
		public HiddenFilter(boolean actructive)
		{
			super(actructive);
		}
		
		@Override
		public boolean accept(Poi poi)
		{
			return !poi.isOutsideAr() && super.accept(poi);
		}
	}
	
	public static class KeywordFilter extends PoiFilter
	{
		private HashSet keywords;	

		/**
		 * Splits names on ';', trims each part, drops empty parts and lowercases the rest; e.g.
		 * "Bar; museo ;" yields {bar, museo}.
		 */
		public KeywordFilter(boolean actructive, String names)
		{
			super(actructive);
			
			String filters[] = names.split(";");
			keywords = new HashSet(filters.length);
			
			for (String filter : filters)
			{
				filter = filter.trim();
				
				if (filter.length() > 0) keywords.add(filter.toLowerCase());
			}
		}
		
		@Override
		public boolean accept(Poi poi)
		{
			// iconName is lowercased in the constructor, so it compares directly against the
			// lowercased keywords.
			return keywords.contains(poi.iconName) && super.accept(poi);
		}
	}
	
	public static class GroupFilter extends PoiFilter
	{
		public GroupFilter(boolean actructive)
		{
			super(actructive);
		}
		
		@Override
		public boolean accept(Poi poi)
		{
			// flags is -1 or 255 after construction and changes only through setMaxZoom, so only
			// pois given 1 there pass.
			return poi.flags == 1 && super.accept(poi);
		}
	}

	public static class FichaFilter extends PoiFilter
	{
		public FichaFilter(boolean actructive)
		{
			super(actructive);
		}
		
		@Override
		public boolean accept(Poi poi)
		{
			return poi.showRef && super.accept(poi);
		}
	}	
	
	/**
	 * Subclasses AND their own test with this base accept, so with destructive set, hidden pois
	 * are rejected by every filter.
	 */
	public static abstract class PoiFilter
	{
		private boolean destructive;

		public PoiFilter(boolean actructive)
		{
			this.destructive = actructive;
		}
		
		final List filter(Collection source)
		{
			// Builds a new list in source order and leaves source untouched; every item must be a
			// Poi or the cast fails.
			ArrayList destination = new ArrayList(source.size());
		
			for (Object item : source)
			{
				Poi poi = (Poi) item;
				if (accept(poi))
				{
					destination.add(poi);
				}
			}
			
			return destination;
		}

		// con destructive activo se descartan los pois ocultos
		public boolean accept(Poi poi)
		{
			return !destructive || !poi.hidden;
		}	
	}
	
	private MercatorPoint position;
	private double origZ;
	private float zp;
	private MercatorPoint origPosition;
	private PoiIcon icons[];
	private String iconNames[];
	private String iconName;
	private String id;
	private String keysText;
	private String keysFilter;
	/**
	 * -1, or 255 when the ficha is a URL; setMaxZoom overwrites it and getRouteId returns it.
	 */
	private int flags;
	private String ficha;
	private String descrip;
	private boolean showFicha, hidden, showGps, showAr, showRef;
	private PathPoi mapItem;
	/**
	 * Both arrays are indexed by group number 0..2: slides is filled by setSlide, and groupValues
	 * is read from the row and compared by compareGroup.
	 */
	private Slide slides[] = new Slide[3];
	private int groupValues[] = new int[3];
	private HashSet filterGroups;
	private ArrayList groups;	
	private int routeId; // ruta
	/**
	 * Number of outstanding acquire calls; the ficha image stays held while this is above zero.
	 */
	private int openCount;
	private Spannable infoText;
	private AudioResource nameFile, autoguideFile;
	private BitmapResource fichaImage;
	private boolean insideAr, outsideAr;
	private float arMin, arMax;
	private int miniFlags;
	/**
	 * Summed by getFlagSum; zero after construction and set by setWidth, setHeight and setDepth.
	 */
	private int groupA, groupB, groupC;
	
	private long iconSize(PoiIcon icon)
	{
		return icon == null? 0 : icon.getSize();
	}
	
	private float orDefault(float v, float defaultValue)
	{
		// Any negative value counts as missing; e.g. a zoom_max of -1 becomes 28.
		return v < 0? defaultValue : v;
	}
	
	private float readFloat(Cursor2 rs, String column, float defaultValue)
	{
		return orDefault(rs.optFloat(column, defaultValue), defaultValue);
	}
	
	/**
	 * Shares references with the source poi (icon arrays, resources, groups, map item) rather than
	 * duplicating them, and starts openCount at 0 because the copy has acquired nothing.
	 */
	private void copyFrom(Poi poi)
	{
		id = poi.id;
		descrip = poi.descrip;
		icons = poi.icons;
		iconNames = poi.iconNames;
		openCount = 0;
		routeId = poi.routeId;
		ficha = poi.ficha;
		showFicha = poi.showFicha;
		hidden = poi.hidden;
		showGps = poi.showGps;
		showAr = poi.showAr;
		showRef = poi.showRef;
		insideAr = poi.insideAr;
		outsideAr = poi.outsideAr;
		arMin = poi.arMin;
		arMax = poi.arMax;
		zp = poi.zp;
		mapItem = poi.mapItem;
		nameFile = poi.nameFile;
		autoguideFile = poi.autoguideFile;
		fichaImage = poi.fichaImage;
		groups = poi.groups;
		keysFilter = poi.keysFilter;
		keysText = poi.keysText;
		filterGroups = poi.filterGroups;
	}
	
	public Poi(Poi poi, double dx, double dy)
	{
		copyFrom(poi);
		// Only position moves; e.g. (100, 200) with dx 5 and dy -3 gives (105, 197).
		position = new MercatorPoint(poi.position.x + dx, poi.position.y + dy);
	}	
	
	public static boolean isKnownPoi(String id, int guideId)
	{
		JGDatabase db = DatabaseManager.getInstance().getDatabase(7, guideId);
		boolean known = false;
		// When no database is registered for the guide, it is opened through WelsaTra, and that
		// guide is made active again afterwards.
		boolean active = db == null;
		
		if (active) db = WelsaTra.openGuideDb(guideId);
		
		if (db != null && db.open())
		{
			// Ids are matched lowercased; any returned row means the poi is known.
			Cursor2 rs = db.rawQueryArgs("SELECT id FROM pois WHERE id = ?", new String[] { id.toLowerCase() });
			known = rs.next();
			rs.close();
			db.close();
		}
		if (active && db != null) WelsaTra.setActiveGuide(guideId);
		
		return known;
	}
	
	public static List getNames(List pois)
	{
		// Null input gives null; otherwise one name per poi, in list order.
		if (pois == null) return null;
		
		ArrayList names = new ArrayList(pois.size());
		
		for (Object item : pois)
		{
			Poi poi = (Poi) item;
			
			names.add(poi.getName());
		}
		
		return names;
	}
	
	private BitmapDrawable loadDrawable(PoiIcon icon)
	{
		if (icon == null) return null;
		
		BitmapDrawable drawable;
		
		// Level 2 is retained only around the read, so the icon's level count ends where it
		// started.
		icon.retainLevelOnly(2);
		drawable = icon.getDrawable();
		icon.releaseLevel(2);
		
		return drawable;
	}
	
	/**
	 * Interns key through names: null or empty gives null, a known key returns the stored
	 * instance, and a new key is added and returned as is.
	 */
	private String resolveKey(String key, ElementSet names)
	{
		if (key == null || key.length() == 0) return null;
		
		String temp = (String) names.get(key);
		
		if (temp == null)
		{
			names.add(key);					
		}
		else
		{
			key = temp;
		}
		
		return key;
	}
	
	private PoiIcon findIcon(String key, HashMap icons, ElementSet names, int id)
	{
		// no permitir cadenas vacias durante la carga inicial
		
		key = resolveKey(key, names);
		if (key == null) return null;
		
		// One PoiIcon per key, created on first use with this poi's id, so later pois with the
		// same key share it.
		PoiIcon icono = (PoiIcon) icons.get(key);
		
		if (icono == null) 
		{
			icono = new PoiIcon(key, id);
			icons.put(key, icono);
		}
		return icono;
	}
	
	Poi(Cursor2 rs, int id, AtlasLoader atlas, HashMap icons, ElementSet names, PackageLoader loader)
	{
		TextManager textManager = TextManager.getInstance();
		descrip = rs.getString(textManager.withLanguageSuffix("descrip"));		
		keysText = TextManager.joinLines(descrip);
		// Prefers the keys column over keysText; the leading space lets a query that starts with a
		// space match the start of the first word.
		keysFilter = " "+TextManager.removeAccents(rs.optString("keys", keysText));
		this.id = rs.getString("id");
		openCount = 0;

		// Missing group columns default to Integer.MAX_VALUE, so in compareGroup such pois sort
		// after any poi that has a value.
		groupValues[0] = rs.optInt("grupo", Integer.MAX_VALUE);
		groupValues[1] = rs.optInt("grupoFilterList", Integer.MAX_VALUE);
		groupValues[2] = rs.optInt("grupoZendaNo", Integer.MAX_VALUE);
		slides[0] = slides[1] = slides[2] = null;
		routeId = rs.optInt("routeId", -1);
		ficha = null;
		
		showFicha = rs.getBoolean("showFicha");
		flags = -1;
		// showFicha stays true only when the ficha text is non-empty; a URL ficha sets flags to
		// 255, and otherwise flags stays -1.
		if (showFicha) 
		{
			ficha = rs.getString("ficha");
			showFicha = !ficha.isEmpty();	
			if (PoiCard.isUrl(ficha)) flags = 255;
		}
		hidden = rs.getBoolean("hidden");
		showGps = rs.getBoolean("showGPS");
		showAr = rs.getBoolean("showAR");
		showRef = rs.getBoolean("showRef");
		miniFlags = rs.getInt("miniFlags");
		
		groupA = groupB = groupC = 0;
		
		infoText = TextManager.fromHtml(rs.getString(textManager.withLanguageSuffix("info")));		

		iconNames = new String[2];
		iconNames[0] = resolveKey(rs.getString("icono_gl").toLowerCase(), names);
		iconNames[1] = resolveKey(rs.getString("icono_gl_selec").toLowerCase(), names);
		
		iconName = rs.getString("icono").toLowerCase();
		// Slots 0..5 are desp, ref, ar, ar selected, ficha and compass; an empty column leaves its
		// slot null.
		this.icons = new PoiIcon[6];
		this.icons[0] = findIcon(rs.getString("icono_desp").toLowerCase(), icons, names, id);
		this.icons[1] = findIcon(rs.getString("icono_ref").toLowerCase(), icons, names, id);
		this.icons[2] = findIcon(rs.getString("icono_ar").toLowerCase(), icons, names, id);
		this.icons[3] = findIcon(rs.getString("icono_ar_selec").toLowerCase(), icons, names, id);
		this.icons[4] = findIcon(rs.getString("icono_ficha").toLowerCase(), icons, names, id);
		this.icons[5] = findIcon(rs.getString("icono_brujula").toLowerCase(), icons, names, id);
		
		if (rs.hasColumn("outsideAR")) // outsideAR puede no existir en bd
		{
			insideAr = rs.getBoolean("insideAR");
			outsideAr = rs.getBoolean("outsideAR");
			arMin = rs.optFloat("ar_min", 0);
			arMax = rs.optFloat("ar_max", -1);
		}
		else
		{
			insideAr = outsideAr = false;
			arMin = 0;
			arMax = -1;
		}
		
		position =  new MercatorPoint(rs.getDouble("xp"), rs.getDouble("yp"));
		zp = rs.getFloat("zp");
		origZ = rs.optDouble("origZ", -1);
		// With origZ missing (negative), the original position is the row position itself;
		// otherwise origX and origY are read.
		origPosition = origZ < 0? position : new MercatorPoint(rs.getDouble("origX"), rs.getDouble("origY"));
		
		
		String guideRaw;
		
		guideRaw = rs.getString("intervalos");
		
		// A non-empty intervalos string builds the map item from it, otherwise from the point
		// position; zoom limits default to 0 and 28.
		if (guideRaw.length() > 0)
		{
			mapItem = new PathPoi(guideRaw, 
					readFloat(rs, "zoom_min", 0), readFloat(rs, "zoom_max", 28.0F));
		}
		else 
		{
			mapItem = new PathPoi(position, readFloat(rs, "zoom_min", 0), readFloat(rs, "zoom_max", 28.0F));
		}
		
		// The sprite is looked up with the raw icono value, not with the lowercased iconName.
		mapItem.setSprite(atlas.getEntry(rs.getString("icono")));
		mapItem.setUserData(this);
		mapItem.setHidden(hidden);		
		
		// Audio resources are created with type 1 through the loader; the ficha image is obtained
		// with type 0.
		nameFile = (AudioResource) PackageLoader.createItem(loader, rs.getLong(textManager.withLanguageSuffixRes("name")), id, 1, true);
		autoguideFile = (AudioResource) PackageLoader.createItem(loader, rs.getLong(textManager.withLanguageSuffixRes("autoguide")),  id, 1, true);
		fichaImage = (BitmapResource) BaseResource.obtainResource(rs.getLong("image_ficha_res"), id, 0, true);
		

		List filter = TextManager.splitToList(rs.getString("filterGroups"), ",");
		
		// When the split yields null, filterGroups stays null and linkGroups later sets groups to
		// null.
		if (filter != null) filterGroups = new HashSet(filter);
	}
	
    public String getName()
    {
    	return this.id;
    }
    
    public Spannable getInfo()
    {
    	return this.infoText;
    }
    
    public MercatorPoint getPosition()
    {
    	// Equals the row position unless origZ was stored; getPositionDb returns the row position.
    	return origPosition;
    }
    
    public PathPoi getMapItem()
    {
    	return mapItem;
    }

    public BitmapDrawable getFichaDrawable()
    {
    	return fichaImage != null? fichaImage.getBitmap() : null;
    }
    
    public boolean hasFilterGroup(String groupName)
    {
    	// Calls contains directly, so filterGroups must be non-null: set by the constructor and
    	// not yet cleared by release.
    	return filterGroups.contains(groupName);
    }
    
    public int getFlagSum()
    {
    	return groupA + groupB + groupC;
    }
    
    /**
     * Searches the keys of each linked Category; it is false before linkGroups and after release.
     */
    boolean matchesKeyword(String text)
    {
    	if (groups != null)
    	{
    		for (Category group : (ArrayList<Category>) groups)
    		{
    			if (group.getKeys().contains(text)) return true;
    		}
    	}
    	
    	return false;
    }
    
    public boolean matchesText(String text)
    {
    	return keysFilter.contains(text) || matchesKeyword(text);
    }
    
    /**
     * miniFlags bits: 16 mini AR, 32 outside AR, 128 ref, 1 AR inside (together with showGps), 2
     * ficha flag (together with showFicha).
     */
    public boolean isMiniArEnabled()
    {
    	return (miniFlags&16) != 0;
    }
    
    public boolean isOutsideAr()
    {
    	// Reads bit 32 of miniFlags, not the outsideAr field.
    	return (miniFlags&32) != 0;
    }
    
    public boolean isRefEnabled()
    {
    	return (miniFlags&128) != 0;
    }
    
    boolean isHidden()
    {
    	return hidden;
    }    

    public synchronized void acquire()
    {
    	if (fichaImage != null)
    	{
	    	// Only the first acquire (openCount going from 0 to 1) loads anything.
	    	if (++openCount == 1 && !fichaImage.tryLoadCached()) fichaImage.retainLevelOnly(2); // si no se puede retornar buffer, se recarga aqui
    	}
    }

	void setWidth(int groupA)
	{
		this.groupA = groupA;
	}

	void setMaxZoom(int flags)
	{
		this.flags = flags;
	}

	public void setSlide(Slide slide, int group) 
	{
		slides[group] = slide;
	}

	void setHeight(int groupB) 
	{
		this.groupB = groupB;
	}

	void setDepth(int groupC) 
	{
		this.groupC = groupC;
	}
	
	public boolean hasFicha()
	{
		return showFicha;
	}

	public boolean hasGps()
	{
		return showGps;
	}
	
	public boolean hasArInside()
	{
		return showGps && (miniFlags & 1) != 0;
	}
	
	public boolean hasFichaAndFlag()
	{
		return showFicha && (miniFlags & 2) != 0; // requiere que exista ficha & flag !!
	}
	
	public void linkGroups(HashMap cats)
	{
		if (filterGroups != null)
		{
			groups = new ArrayList(filterGroups.size());
			for (Object item : filterGroups)
			{
				String id = (String) item;
				
				// Ids are lowercased for the lookup, and ids with no Category are skipped, so
				// groups can be shorter than filterGroups.
				Category group = (Category) cats.get(id.toLowerCase());
				if (group != null) groups.add(group);
			}
		}
		else
		{
			groups = null;
		}
	}

	public int compareGroup(Poi poi, int group)
	{
		if (poi == null) return 1;
		
		int id, idOther;
		
		id = groupValues[group];
		idOther = poi.groupValues[group];
		
		// E.g. 3 against Integer.MAX_VALUE gives -1; a null other poi gives 1 above.
		return id > idOther? 1 : (id == idOther? 0 : -1);
	}
	
	public int compareSlide(Poi poi, int bitSlice)
	{
		// If either poi lacks a slide at this index, they compare equal; otherwise they are
		// ordered by Slide.getOrder.
		return slides[bitSlice] == null || poi.slides[bitSlice] == null?
			0 : slides[bitSlice].getOrder() < poi.slides[bitSlice].getOrder()? -1 : (slides[bitSlice].getOrder() > poi.slides[bitSlice].getOrder()? 1 : 0);
	}
	
	/**
	 * Each resource is released once and then nulled, so a second call does nothing; slide and
	 * group data are cleared too.
	 */
	public synchronized void release()
	{
		if (nameFile != null)
		{
			nameFile.releaseBase();
			nameFile = null;
		}
		if (autoguideFile != null)
		{
			autoguideFile.releaseBase();
			autoguideFile = null;
		}
		if (fichaImage != null)
		{
			fichaImage.releaseBase();
			fichaImage = null;
		}
		
		slides[0] = slides[1] = slides[2] = null;
		
		filterGroups = null;
		groups = null;
	}
	
    public synchronized void releaseDrawable()
    {
    	// Must pair with acquire; the call that brings the count back to 0 drops level 2.
    	if (fichaImage != null && --openCount == 0)
    	{
    		fichaImage.releaseLevel(2);
    	}
    }
    
    public String getFichaText()
    {
    	return ficha;
    }
    
    public int getRouteId()
    {
    	// Returns flags, not routeId: -1, 255 or the value given to setMaxZoom. PoiListItem uses
    	// it as its distance.
    	return flags;
    }
    
    public MercatorPoint getPositionDb()
    {
    	return position;
    }
    
    public String getFichaDescription()
    {
    	return descrip;
    }
    
    public float getZ()
    {
    	return zp;
    }
    
    public Slide getSlide(int bitSlice)
    {
    	return slides[bitSlice];
    }           
    
	public int getGroup(int groupId)
	{
		return groupValues[groupId];
	}
    
    public PoiIcon getIcon(int iconId)
    {
    	return iconId >= 0 && iconId < icons.length? icons[iconId] : null;
    }
    
	public BitmapDrawable getIconDrawable(int iconId)
	{
		return loadDrawable(getIcon(iconId));
	}
	
	public String getIconName(int iconId)
	{
		// Ids 0..5 name the PoiIcon targets, while 6 and 7 map to iconNames[0] and iconNames[1];
		// e.g. 7 gives the selected GL icon name, and any other id gives null.
		return iconId < 0 || iconId >= icons.length + iconNames.length? null :
			iconId < icons.length? (icons[iconId] == null? null : (String) icons[iconId].getTarget()) : iconNames[iconId - icons.length];
	}
	
	long getIconSize(int id)
	{
		// Gives the icon's image target id, or 0 when the slot or the image is empty; PoiListItem
		// passes it to obtainResource.
		return iconSize(getIcon(id));
	}
    
    public double getZoom()
    {
    	// With no origZ stored, uses the map item's max scale, and 28 when there is no map item.
    	return origZ < 0? (mapItem == null? 28.0 : mapItem.getMaxScale()): origZ;
    }
    
    public File getAutoguideFile()
    {
    	// Falls back to the name audio file, so it returns null only when both are missing.
    	return autoguideFile != null? AudioResource.fetchAudioFile(autoguideFile) : getNameFile();
    }
    
    public File getNameFile()
    {
    	return nameFile != null? AudioResource.fetchAudioFile(nameFile) : null;
    }
    
}
