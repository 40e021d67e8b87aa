/*
 * Parses route points from XML. Attributes on the root element give a version and a minimum and
 * maximum version, and each child "pt" becomes a RoutePoint. A cache entry carries the points and
 * all three floats, so restoring it gives back the full state.
 */
package app.content;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.params.AttributeReader;
import polyline.RoutePoint;
import app.content.ResourceCache.CacheEntry;

public class ScaleResource extends XmlResource
{
	public ScaleResource(LoadTarget target, boolean d)
	{
		super(target, d);
	}

	@Override
	protected void onUnload(boolean downloaded)
	{
		// Only the points are cleared; the version fields keep their last values.
		points = null;
	}

	@Override
	protected CacheEntry createCacheEntry()
	{
		return (points != null ? new ScaleCacheEntry(points, version, minVersion, maxVersion) :
			null);
	}

	@Override
	protected void restoreFromEntry(CacheEntry entry)
	{
		ScaleCacheEntry sce = (ScaleCacheEntry)entry;

		points = ScaleCacheEntry.pointsOf(sce);
		version = ScaleCacheEntry.versionOf(sce);
		minVersion = ScaleCacheEntry.minVersionOf(sce);
		maxVersion = ScaleCacheEntry.maxVersionOf(sce);
	}

	@Override
	public boolean parse(XmlPullParser xpp)
	{
		try
		{
			if (xpp.nextTag() != XmlPullParser.START_TAG)
				return false;

			AttributeReader ar = new AttributeReader(xpp);

			points = new ArrayList();

			// Read from the root start tag reached by nextTag, before any child is visited. The
			// defaults are 1.0, 0.5 and 5.0.
			version = ar.getFloatAttribute("v", 1.0f);
			minVersion = ar.getFloatAttribute("minV", 0.5f);
			maxVersion = ar.getFloatAttribute("maxV", 5.0f);

			while (ar.findTag("pt", false))
			{
				points.add(new RoutePoint(ar));
				ar.skipElement();
			}

			return true;
		} catch (XmlPullParserException | IOException e) {
			return false;
		}
	}

	public float getVersion()
	{
		return version;
	}

	public float getMaxVersion()
	{
		return maxVersion;
	}

	public float getMinVersion()
	{
		return minVersion;
	}

	public ArrayList getPoints()
	{
		return points;
	}

	private static class ScaleCacheEntry extends CacheEntry
	{
		private ArrayList points;
		private float version;
		private float minVersion;
		private float maxVersion;
		private boolean dirty;

		ScaleCacheEntry(ArrayList p, float v, float mn, float mx)
		{
			points = p;
			version = v;
			maxVersion = mx;
			minVersion = mn;
			dirty = false;
		}

		static float versionOf(ScaleCacheEntry entry)
		{
			return entry.version;
		}

		static float maxVersionOf(ScaleCacheEntry entry)
		{
			return entry.maxVersion;
		}

		static float minVersionOf(ScaleCacheEntry entry)
		{
			return entry.minVersion;
		}

		static ArrayList pointsOf(ScaleCacheEntry entry)
		{
			return entry.points;
		}

		@Override
		protected void release()
		{
			points = null;
		}

		@Override
		protected int getSize()
		{
			// Estimates 56 bytes per point plus 32; for example, 10 points give 592. It returns 0
			// after release.
			return (points != null ? points.size() * 56 + 32 : 0);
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

	private ArrayList points;
	private float version;
	private float minVersion;
	private float maxVersion;
}
