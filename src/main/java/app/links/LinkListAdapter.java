/*
 * Feeds a list of PoiListItem entries to a ListView as LinkItemView rows and reuses the rows the
 * list hands back. Every row it creates gets the shared click listener and is kept in boundViews,
 * so that recycle can later strip listeners and items from all of them at once. Taps go to the
 * ItemClickListener together with the row's bound item.
 */
package app.links;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

import app.data.PoiListItem;

public class LinkListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList items;
	private ArrayDeque boundViews;
	private ItemClickListener itemClickListener;
	
	public interface ItemClickListener {
		void onItemClick( LinkListAdapter linkListAdapter, PoiListItem item);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The view is a row built in getView, so the cast holds; taps are dropped while no
			// listener is set.
			if( view != null && itemClickListener != null )
				itemClickListener.onItemClick(LinkListAdapter.this, ((LinkItemView)view).getItem());
		}
	};
	
	public LinkListAdapter( ArrayList items, Context context ) {
		this.context = context;
		this.items = items;
		this.boundViews = new ArrayDeque();
	}
	
	/**
	 * Unbinds every row created so far, then forgets them.
	 */
	public void recycle() {
		unbindViews();
		boundViews.clear();
		
	}

	public void unbindViews() {
		Iterator<LinkItemView> iterator = boundViews.iterator();
		
		while(iterator.hasNext()) {
			LinkItemView item = iterator.next();
			
			item.setOnClickListener( null );
			item.setItem(null);
		}
		
	}
	
	
	public void setItemClickListener( ItemClickListener listener) {
		itemClickListener = listener;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		return items != null ? items.get(pos) : null;
	}

	@Override
	public long getItemId(int pos) {
		// Item ids are just positions, so they shift when the list changes.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// Only newly built rows get the listener and are tracked; a reused row already has both.
		LinkItemView v = (LinkItemView)convertView;

		if( v == null ) {
			v = new LinkItemView(context);
			v.setOnClickListener( clickListener );
			boundViews.add( v );
		}

		v.setItem( (PoiListItem)getItem(pos));
		return v;
	}

	static ItemClickListener getItemClickListener(LinkListAdapter adapter) {
		return adapter.itemClickListener;
	}
}
