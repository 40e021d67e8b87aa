/*
 * Parses polylines for several zoom levels from XML. Each "niv" element gives a zoom and a vertex
 * count, and its nested "pt" elements refer by index "i" to points supplied earlier through
 * setPoints. The levels are then sorted with PolylineLevel's natural ordering. setPoints must be
 * called before parse. A cache entry keeps only the layers; the point list is not part of it.
 */
package app.content;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.params.AttributeReader;
import polyline.PolylineLevel;
import polyline.RoutePoint;
import app.content.ResourceCache.CacheEntry;

public class LayerResource extends XmlResource
{
	public LayerResource(LoadTarget lt, boolean d)
	{
		super(lt, d);
	}

	@Override
	protected void onUnload(boolean downloaded)
	{
		layers = null;
		points = null;
	}

	@Override
	protected CacheEntry createCacheEntry()
	{
		return (layers != null ? new LayerCacheEntry(layers) : null);
	}

	@Override
	protected void restoreFromEntry(CacheEntry entry)
	{
		// Only the layers are restored, so points keeps whatever setPoints last gave it.
		layers = LayerCacheEntry.layersOf((LayerCacheEntry)entry);
	}

	@Override
	public boolean parse(XmlPullParser xpp)
	{
		// A precondition: without a point list, indices cannot be resolved.
		if (points == null)
			throw new NullPointerException("points == null");

		try
		{
			if (xpp.nextTag() != XmlPullParser.START_TAG)
				return false;

			layers = new ArrayList();

			AttributeReader ar = new AttributeReader(xpp);

			while (ar.findTag("niv", false))
			{
				int zoom = ar.getIntAttribute("zoom", 0);
				// When "nver" is absent, 128 is passed as the vertex count.
				int vertexCount = ar.getIntAttribute("nver", 128);
				PolylineLevel pl = new PolylineLevel(zoom, vertexCount);
				int idx;

				while (ar.findTag("pt", false))
				{
					// A missing "i" resolves to point 0. An index past the end of the list throws
					// IndexOutOfBoundsException, which the catch below does not handle.
					idx = ar.getIntAttribute("i", 0);
					pl.addPoint((RoutePoint)points.get(idx));
					ar.skipElement();
				}

				// Drops spare capacity once the level is complete.
				pl.getPoints().trimToSize();
				layers.add(pl);
				ar.skipElement();
			}

			Collections.sort(layers);

			return true;
		} catch (XmlPullParserException | IOException e) {
			return false;
		}
	}

	public ArrayList getLayers()
	{
		return layers;
	}

	public void setPoints(ArrayList p)
	{
		points = p;
	}

	private static class LayerCacheEntry extends CacheEntry
	{
		private ArrayList layers;
		private int size;
		private boolean dirty;

		LayerCacheEntry(ArrayList lr)
		{
			layers = lr;
			dirty = false;

			size = 0;
			for (PolylineLevel layer: (ArrayList<PolylineLevel>)layers)
				size += layer.pointCount() * (Integer.SIZE/8*2) + 32;
		}

		static ArrayList layersOf(LayerCacheEntry entry)
		{
			return entry.layers;
		}

		@Override
		protected void release()
		{
			layers = null;
		}

		@Override
		protected int getSize()
		{
			return size;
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
	private ArrayList layers;
}
