/*
 * Parses "item" elements into a HashMap from a normalized id to the element's text. parse always
 * reports success, so a failure shows up only as getItems returning null. A cache entry keeps the
 * map along with a size estimate computed once when the entry is built.
 */
package app.content;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.params.AttributeReader;
import app.content.ResourceCache.CacheEntry;

public class StringMapResource extends XmlResource
{
	/**
	 * Package-private, so only code in app.content can create it.
	 */
	StringMapResource(LoadTarget lt, boolean d)
	{
		super(lt, d);
	}

	private HashMap parseItems(XmlPullParser parser)
	{
		try
		{
			// Returns null when no start tag follows; parse then stores that null.
			if (parser.nextTag() != XmlPullParser.START_TAG)
				return null;

			HashMap map = new HashMap(16);
			AttributeReader ar = new AttributeReader(parser);

			while (ar.findTag("item", false))
			{
				String key;
				String value;

				key = ar.getAttribute("id");
				// Items without an "id" are skipped, but skipElement still runs for them.
				if (key != null)
				{
					// An item with no text maps to "".
					value = ar.nextTextOr("");
					// Keys are lowercased with the default locale and dots become underscores; for
					// example, "Menu.Title" becomes "menu_title". Ids that normalize to the same
					// key keep the later value.
					map.put(key.toLowerCase().replace(".", "_"), value);
				}

				ar.skipElement();
			}

			return map;
		} catch (XmlPullParserException | IOException e) {
			return null;
		}
	}

	@Override
	protected void onUnload(boolean downloaded)
	{
		items = null;
	}

	@Override
	protected CacheEntry createCacheEntry()
	{
		return (items != null ? new MapCacheEntry(items) : null);
	}

	@Override
	protected void restoreFromEntry(CacheEntry entry)
	{
		items = MapCacheEntry.mapOf((MapCacheEntry)entry);
	}

	@Override
	public boolean parse(XmlPullParser xpp)
	{
		items = parseItems(xpp);
		return true;
	}

    public HashMap getItems()
    {
    	return items;
    }

	private static class MapCacheEntry extends CacheEntry
	{
		private HashMap map;
		private int size;
		private boolean dirty;

		MapCacheEntry(HashMap m)
		{
			map = m;
			dirty = false;

			computeSize();
		}

		static HashMap mapOf(MapCacheEntry entry)
		{
			return entry.map;
		}

		private void computeSize()
		{
			size = 0;

			if (map != null)
			{
				Set<HashMap.Entry<String,String>> set = map.entrySet();

				for (HashMap.Entry<String,String> en: set)
					size += (en.getKey().length() + en.getValue().length()) * 2 + 16;
			}
		}

		@Override
		protected void release()
		{
			map = null;
		}

		@Override
		protected int getSize()
		{
			// Returns 0 once release has dropped the map.
			return (map != null ? size : 0);
		}

		@Override
		protected boolean isPinned()
		{
			return dirty;
		}

		@Override
		protected void setPinned(boolean pinned)
		{
			dirty = pinned;
		}
	}

	private HashMap items;
}
