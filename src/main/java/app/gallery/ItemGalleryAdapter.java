/*
 * Adapts a list of BackgroundNews items to gallery cells. getView reuses a given view or makes a
 * new GalleryItemView and binds the item to it, while bindView unbinds a view by setting a null
 * item. Only items active at the current time are enabled. releaseItems releases every item's
 * banner without emptying the list.
 */
package app.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.news.BackgroundNews;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import ui.adapter.ViewAdapterBase;

public class ItemGalleryAdapter extends ViewAdapterBase {
   	private Context context;
   	private ArrayList items;

   	public ItemGalleryAdapter(ArrayList arrayListImportamt, Context context2) {
		// Copies the caller's list, so later changes to that list do not reach the adapter.
		this.items = new ArrayList(arrayListImportamt);
		this.context = context2;
	}

	@Override
	public int getCount() {
		return this.items != null ? this.items.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Assumes getTarget returns an Integer; the id is that int widened to long, for example a
		// target of 7 gives id 7.
		return (long) ((Integer) ((BackgroundNews)  this.items.get(position)).getTarget()).intValue();
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GalleryItemView galleryItemView;
		if (convertView != null) {
			// Safe to cast because there is only one view type, and every view this adapter
			// creates is a GalleryItemView.
			galleryItemView = (GalleryItemView) convertView;
		} else {
			galleryItemView = new GalleryItemView(this.context);
		}
		galleryItemView.setItem((BackgroundNews) this.items.get(position));
		return galleryItemView;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Uses a new Date on each call, so an item can become enabled or disabled between calls.
		return  ((BackgroundNews) this.items.get(position)).isActiveAt(new Date());
	}

	public void releaseItems() {
		Iterator it = this.items.iterator();
		while (it.hasNext()) {
			BackgroundNews newsImportant = (BackgroundNews) it.next();
			// Items without a banner are skipped. The items stay in the list.
			if (newsImportant.hasBanner()) {
				newsImportant.getBanner().release();
			}
		}
	}

	@Override
	public void bindView(View view, int i) {
		// Binding null makes the view release its current item and show the placeholder again.
		if (view != null) {
			((GalleryItemView)view).setItem(null);
		}
	}
}
