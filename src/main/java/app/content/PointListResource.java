/*
 * Parses a flat XML list of "pt" elements into Waypoint objects and is never downloadable.
 * createCacheEntry returns null, so nothing is cached and restoreFromEntry has nothing to do.
 */
package app.content;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.data.Waypoint;
import app.params.AttributeReader;
import app.content.ResourceCache.CacheEntry;

public class PointListResource extends XmlResource
{
	public PointListResource(LoadTarget target)
	{
		super(target, false);
	}

	@Override
	protected void onUnload(boolean downloaded)
	{
		pointList = null;
	}

	@Override
	protected CacheEntry createCacheEntry()
	{
		return null;
	}

	@Override
	protected void restoreFromEntry(CacheEntry entry)
	{

	}

	@Override
	public boolean parse(XmlPullParser xpp)
	{
		try
		{
			if (xpp.nextTag() != XmlPullParser.START_TAG)
				return false;

			AttributeReader ar = new AttributeReader(xpp);
			// The list is created only after the root start tag is found; a later error leaves a
			// partly filled list and parse returns false.
			pointList = new ArrayList();

			while (ar.findTag("pt", false))
			{
				pointList.add(new Waypoint(ar));
				// Skips the rest of the element, so the next findTag starts after it.
				ar.skipElement();
			}

			return true;
		} catch (XmlPullParserException | IOException e) {
			return false;
		}
	}

	public ArrayList getPointList()
	{
		return pointList;
	}

	private ArrayList pointList;
}
