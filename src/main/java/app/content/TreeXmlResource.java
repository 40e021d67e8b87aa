/*
 * Parses a profile tree with ProfileView, using parseProfileWithPoints when a names list is set
 * and parseProfile otherwise. The cache entry holds only the tree, sized by its own byteSize.
 * onUnload clears both the tree and names.
 */
package app.content;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import app.params.ProfileView;
import app.params.ProfileView.ProfileData;
import app.content.ResourceCache.CacheEntry;

public class TreeXmlResource extends XmlResource
{
	public TreeXmlResource(LoadTarget lt, boolean d)
	{
		super(lt, d);
	}

	@Override
	protected void onUnload(boolean downloaded)
	{
		tree = null;
		names = null;
	}

	@Override
	protected CacheEntry createCacheEntry()
	{
		return (tree != null ? new TreeCacheEntry(tree) : null);
	}

	@Override
	protected void restoreFromEntry(CacheEntry entry)
	{
		// Only the tree is restored; names is left as it is.
		tree = TreeCacheEntry.treeOf((TreeCacheEntry)entry);
	}

	@Override
	public boolean parse(XmlPullParser xpp)
	{
		tree = (names != null  ? ProfileView.parseProfileWithPoints(xpp, names) :
			ProfileView.parseProfile(xpp));
		// Reports success whatever the ProfileView call returned.
		return true;
	}

	private static class TreeCacheEntry extends CacheEntry
	{
		private ProfileData tree;
		private boolean dirty;

		TreeCacheEntry(ProfileData t)
		{
			tree = t;
			dirty = false;
		}

		static ProfileData treeOf(TreeCacheEntry entry)
		{
			return entry.tree;
		}

		@Override
		protected void release()
		{
			tree = null;
		}

		@Override
		protected int getSize()
		{
			// Returns 0 after release.
			return (tree != null ? tree.byteSize() : 0);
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

	private ProfileData tree;
	private ArrayList names = null;
}
