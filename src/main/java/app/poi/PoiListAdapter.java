/*
 * Adapts a list of Poi objects into ListView rows in which a group header row (one per Slide)
 * precedes that group's POIs. The constructor builds the fixed Row list once. A PoiFilter then
 * works on SortableRow wrappers that remember each row's index in that list, and it publishes
 * results as a new filteredRows list that getCount, getItem and getView read. Category text, user
 * location and free-text queries are pushed into the filter. Each push re-runs Android's
 * asynchronous filtering, which can sort by distance, drop empty groups and renumber headers.
 * Created row views are kept in boundViews so unbindViews can detach and recycle them all.
 */
package app.poi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.data.Poi;
import app.data.Slide;

import app.config.PlistSettings;

import app.geo.GeoPoint;
import app.geo.MercatorPoint;

import app.params.CollectionUtils;
import app.params.TextManager;

public class PoiListAdapter extends BaseAdapter
		implements Filterable
{
	public interface OnItemClickListener
	{
		public void onItemClick(PoiListAdapter adapter, Poi item);
	}

	/**
	 * Common face of POI rows and group header rows, so the filter can treat both alike. getType
	 * returns 0 for a POI and 1 for a group, and getView and the view-type count rely on exactly
	 * these two values.
	 */
	interface Row
	{
		public boolean matchesText(String value);
		public boolean matchesAny(List<String> values);

		public void setCount(int i, int total);

		//--  0: POI, 1: grupo
		public int getType();

		public MercatorPoint getLocation();
		public boolean hasCoordinates();

		//--  Solo usado para grupos
		public void setRowCount(int i, int total);
	}

	public class PoiRow implements Row
	{
		private final Poi poi;

		PoiRow(Poi poi)
		{
			this.poi = poi;
		}

		@Override
		public boolean matchesText(String value)
		{
			return poi.matchesText(value);
		}

		@Override
		public boolean matchesAny(List<String> values)
		{
			for(String value : values) {

				if (poi.hasFilterGroup(value)) {

					return true;
				}
			}

			return false;
		}

		@Override
		public void setCount(int i, int total)
		{
			// No hace nada, solo cuenta para el slide
		}

		@Override
		public int getType()
		{
			return 0;
		}

		@Override
		public MercatorPoint getLocation()
		{
			return poi.getPositionDb();
		}

		@Override
		public boolean hasCoordinates()
		{
			return poi.hasGps();
		}

		@Override
		public void setRowCount(int i, int total)
		{

		}

		public Poi getPoi()
		{
			return poi;
		}
	}

	/**
	 * A header row never matches search text, matches any category list, and has no coordinates.
	 * Its count setters forward to the wrapped Slide.
	 */
	public class PoiGroupRow implements Row
	{
		private final Slide item;

		PoiGroupRow(Slide item)
		{
			this.item = item;
		}

		@Override
		public boolean matchesText(String value)
		{
			return false;
		}

		@Override
		public boolean matchesAny(List<String> values)
		{
			return true;
		}

		@Override
		public void setCount(int i, int total)
		{
			item.setCounters(i, total);
		}

		@Override
		public int getType()
		{
			return 1;
		}

		@Override
		public MercatorPoint getLocation()
		{
			return null;
		}

		@Override
		public boolean hasCoordinates()
		{
			return false;
		}

		@Override
		public void setRowCount(int i, int total)
		{
			item.setPosition(i, total);
		}

		public Slide getGroup()
		{
			return item;
		}
	}

	protected Context context;
	/**
	 * visibleRows is the complete row list built once. SortableRow positions index into it, so it
	 * must not be reordered or resized. filteredRows is what the ListView currently shows, and it
	 * is null when a filter produced no rows.
	 */
	private List<Row> visibleRows;
	private List<Poi> sourceItems;
    /**
     * Holds every row view this adapter created, both POI and group views, so unbindViews can
     * reach views the ListView still holds.
     */
    protected ArrayDeque boundViews;
	protected OnItemClickListener itemClickListener;
	protected View.OnClickListener rowClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v != null) {

				if (itemClickListener != null) {
					itemClickListener.onItemClick(PoiListAdapter.this, ((BoundView)v).getItem());
				}
			}
		}
	};

	protected boolean searching;
    private List<Row> filteredRows;
    private final PoiFilter filter;
	/**
	 * The text for "gps_list_distance" must be a format with one %s slot, because bindDistance
	 * passes it a single formatted distance.
	 */
	protected String distanceFormat = TextManager.getInstance().getTextOrDefault("gps_list_distance", "%s");
    /**
     * This point is mutated in place by updateLocation, not replaced, so it never becomes null
     * after construction.
     */
    protected GeoPoint userLocation = new GeoPoint(0.0, 0.0);

	public PoiListAdapter(List<Poi> pois, int demoPlano, Context context)
	{
		this.context = context;
		List<Row> rows = buildRows(pois, demoPlano);

		sourceItems = pois;
		visibleRows = rows;
		searching = false;
		filteredRows = visibleRows;
		// The filter gets its own SortableRow copy of the rows. The "startWithSearch" setting
		// decides whether query words must match at a word start.
		filter = new PoiFilter(visibleRows, PlistSettings.getInstance().getBoolean("startWithSearch", false));
        boundViews = new ArrayDeque();
	}

	/**
	 * Rows are emitted in the order of pois. A header is inserted whenever a POI's Slide for
	 * demoPlano is non-null and is not the same object as the current group. A group's counters
	 * are set when it is closed, to its 1-based group number and its POI count. Example: a(G1),
	 * b(G1), c(G2) gives rows [G1, a, b, G2, c], with G1 set to (1,2) and G2 to (2,1). A POI with
	 * a null Slide adds no header and is counted in the current group. A null list yields null.
	 */
	private List<Row> buildRows(List<Poi> pois, int demoPlano)
	{
		Slide currentGroup;

		currentGroup = null;
		if (pois != null) {

			ArrayList<Row> rows;
			int groupRow;
			int rowCount;

			groupRow = 0;
			rowCount = 0;
			rows = new ArrayList<Row>(pois.size());
			for (Poi item : pois) {

				Slide group;

				group = item.getSlide(demoPlano);
				if ((group != null) && (group != currentGroup)) {

					if (currentGroup != null) {

						currentGroup.setCounters(groupRow, rowCount);
					}
					rows.add(new PoiGroupRow(group));
					groupRow++;
					rowCount = 0;
					currentGroup = group;
				}

				rows.add(new PoiRow(item));
				rowCount++;
			}

			if (currentGroup != null) {

				currentGroup.setCounters(groupRow, rowCount);
			}

			return rows;
		}

		return null;
	}

	public void clearViews()
	{
		unbindViews();
		boundViews.clear();
	}

	/**
	 * While searching, the POIs come from the filter's category-filtered, possibly distance-sorted
	 * rows, mapped back through their stored positions. They do not come from the text-search
	 * results. Otherwise they come from the displayed filteredRows. In both cases header rows are
	 * skipped.
	 */
	public List<Poi> getPoiItems()
	{
		if (filteredRows != null) {

			ArrayList<Poi> items;

			items = new ArrayList<Poi>(visibleRows.size());
			if (searching) {

				for (SortableRow row : filter.getItemsSnapshot()) {

					Row data;

					data = visibleRows.get(SortableRow.getPosition(row));
					if (data.getType() == 0) {

						items.add(((PoiRow) data).getPoi());
					}
				}

			} else {

				for (Row data : filteredRows) {

					if (data.getType() == 0) {

						items.add(((PoiRow) data).getPoi());
					}
				}
			}

			return items;
		}

		return null;
	}

	protected int indexOfItem(Poi item)
	{
		return (sourceItems != null) ? sourceItems.indexOf(item) : -1;
	}

	interface Recyclable
	{
		public void recycle();
	}

	public interface BoundView extends Recyclable
	{
		Poi getItem();
	}

	/**
	 * Listeners are removed before recycling, so recycled views stop reporting clicks. The deque
	 * itself is left intact.
	 */
	public void unbindViews()
	{
		View button;
		for(Object o : boundViews) {

			button = (View)o;
			button.setOnClickListener(null);

			((Recyclable)button).recycle();
		}
	}

	@Override
	public int getCount()
	{
		return (filteredRows != null) ? filteredRows.size() : 0;
	}

	@Override
	public Filter getFilter()
	{
		return filter;
	}

	@Override
	public Object getItem(int position)
	{
		return (filteredRows != null) ? filteredRows.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		Row data;

		data = (Row)getItem(position);

		return data.getType();
	}

	/**
	 * The convertView casts hold because getViewTypeCount is 2 and the ListView only hands back a
	 * view made for the same type. Only POI views get the click listener, which is what lets
	 * rowClickListener cast any clicked view to BoundView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		switch(getItemViewType(position)) {

			case 0:
				PoiItemView itemView;

				itemView = (PoiItemView)convertView;
				if (itemView == null) {

					itemView = new PoiItemView(context);
					itemView.setOnClickListener(rowClickListener);
					boundViews.add(itemView);
				}

				itemView.setItem(((PoiRow)getItem(position)).getPoi());

				// A distance is shown only while searching. Outside search a null position is
				// passed, which hides the distance label.
				itemView.bindDistance(
						(searching && (userLocation != null)) ? userLocation : null,
						distanceFormat);
				convertView = itemView;
				break;

			case 1:
				PoiGroupItemView groupItemView;

				groupItemView = (PoiGroupItemView)convertView;
				if (groupItemView == null) {

					groupItemView = new PoiGroupItemView(context);
					boundViews.add(groupItemView);
				}

				groupItemView.setItem(((PoiGroupRow)getItem(position)).getGroup());

				convertView = groupItemView;
				break;

			default:
				break;
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	void setFilterText(String str)
	{
		filter.setQuery(str);
	}

	/**
	 * Leaving search mode sends a null location to the filter. That resets every distance to -1,
	 * and the next sort restores the original row order.
	 */
	void setSearchMode(boolean enable)
	{
		if (enable != searching) {

			searching = enable;
			if (!enable) filter.setLocation(null);
		}
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener)
	{
		itemClickListener = onItemClickListener;
	}

	/**
	 * Has no effect outside search mode. The position must be non-null, because its coordinates
	 * are read directly.
	 */
	void updateLocation(GeoPoint position)
	{
		if (searching) {

            userLocation.setCoordinates(position.longitude, position.latitude);
            filter.setLocation(position);
		}
	}

	/**
	 * Inputs arrive from the caller's thread under dataLock as pending values plus changed flags.
	 * performFiltering takes them, then works on allRows and visibleRows under queryLock. Here
	 * visibleRows is the filter's own category-filtered SortableRow list, which hides the adapter
	 * field of the same name.
	 */
	private class PoiFilter extends Filter
	{
		private final Object dataLock = new Object();
		private final Object queryLock = new Object();
		private ArrayList<SortableRow> allRows;
		private ArrayList<SortableRow> visibleRows;
		private boolean locationChanged = false;
		private boolean queryChanged = false;
		private CharSequence query = null;
		private GeoPoint location = null;
		private String queryText = null;
		private boolean matchWordStart;

		PoiFilter(List<Row> items, boolean matchWordStart)
		{
			super();

            this.matchWordStart = matchWordStart;

			if(items != null) {
				
				int i;
				
				i = 0;
				allRows = new ArrayList<SortableRow>(items.size());
				for (Row row : items) {

					allRows.add(new SortableRow(row, i));
					i++;
				}
			}else{
				
				allRows = new ArrayList<SortableRow>(1);
			}
			
			visibleRows = new ArrayList<SortableRow>(allRows);
		}

		/**
		 * Keeps header rows and POIs whose filter groups match any listed category. A header that
		 * directly follows another kept header overwrites it, so a group left with no POIs
		 * disappears, and a trailing header is removed at the end. Example: H1, H2(a), H3 gives
		 * H2, a. A null list keeps every row.
		 */
		private void applyFilter(List<String> textGroups)
		{
			boolean lastAdded;

			lastAdded = false;
			visibleRows.clear();
			visibleRows = CollectionUtils.ensureCapacity(visibleRows, allRows.size());
			if (textGroups != null) {

				for(SortableRow row : allRows) {

					if (lastAdded && row.isHeader()) {

						visibleRows.set(visibleRows.size() - 1, row);
						continue;
					}

					if (row.isHeader() || (SortableRow.matchesCategories(row, textGroups))) {

						visibleRows.add(row);
						lastAdded = row.isHeader();
					}
				}

				if (lastAdded) {

					visibleRows.remove(visibleRows.size() - 1);
				}

			} else {

				visibleRows.addAll(allRows);
			}

			updateSections();
		}

		/**
		 * Walks the rows and counts the non-header rows after each header. It hands the running
		 * section number and that count to the header through setSection, which only group rows
		 * act on.
		 */
		private void updateSections()
		{
			int section;
			int start;
			int count;
			int index;

			section = 0;
			start = 0;
			count = 0;
			index = 0;
			for (SortableRow row : visibleRows) {

				if (row.isHeader()) {

					if (start >= 0) {

						visibleRows.get(start).setSection(section, count);
						section++;
					}

					start = index;
					count = 0;

				} else {

					count++;
				}

				index++;
			}

			if ((start >= 0) && !visibleRows.isEmpty()) {

				visibleRows.get(start).setSection(section, count);
			}
		}

		List<SortableRow> getItemsSnapshot()
		{
			synchronized (queryLock) {

				return new ArrayList<SortableRow>(visibleRows);
			}
		}

		/**
		 * Comparison ignores case, so a change in letter case alone does not trigger filtering.
		 * filter(null) runs the query with the last stored search text.
		 */
		void setQuery(String query)
		{
			synchronized (dataLock) {

				boolean hasChanged;

				hasChanged = !(((query == null) && (queryText == null))
						|| ((query != null) && query.equalsIgnoreCase(queryText)));

				queryChanged |= hasChanged;
				if (!hasChanged) return;

				queryText = query;
			}

			filter(null);
		}

		void setLocation(GeoPoint position)
		{
			synchronized (dataLock) {

				location = position;
				locationChanged = true;
			}

			filter(null);
		}

		/**
		 * Pending inputs are copied and cleared in one step, so each location is applied once. A
		 * location update re-sorts allRows, and a query or location change rebuilds the
		 * category-filtered rows.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence cs)
		{
			GeoPoint pos;
			String cat;
			boolean locChanged;
			boolean updated;

			synchronized (dataLock) {

				cat = queryText;
				pos = location;
				location = null;
				locChanged = locationChanged;
				updated = queryChanged || locChanged;
				locationChanged = false;
				queryChanged = false;
			}

			final FilterResults result = new FilterResults();
			ArrayList<SortableRow> items;

			items = null;
			synchronized (queryLock) {

				// After sorting, rows with a known distance come first, nearest first. Headers and
				// POIs without GPS keep -1 and follow in their original order.
				if (locChanged) {

					for(SortableRow row : allRows) {

						SortableRow.updateDistance(row, pos);
					}

					Collections.sort(allRows);
				}

				if (updated) {

					applyFilter(TextManager.splitToList(cat, ","));
				}

				// A null argument, which is what setQuery and setLocation pass, reuses the last
				// non-null search text.
				if (cs != null) query = cs;

				cs = query;
				if (cs != null) {

					String[] words;
					ArrayList<String> filterWords;
					String mask;

					mask = TextManager.removeAccents(cs.toString()).trim();
					// Accents are removed from the text and it is split on spaces. Empty pieces
					// are skipped. With matchWordStart, each word is given a leading space before
					// being passed to Poi.matchesText, and a row must match every word.
					words = mask.split(" ");
					filterWords = new ArrayList<String>(words.length);
					for (String word : words) {

						if (word.trim().length() <= 0) continue;

						filterWords.add(matchWordStart ? (" " + word) : word);
					}

					SortableRow row;
					items = new ArrayList<SortableRow>();
					int group = -1;
					int groupCount;
					int groupPos;

					groupCount = 0;
					groupPos = 1;
					// When a position is set, headers fall into the second branch, where
					// matchesLocation rejects them, so the result is a flat list of POIs.
					// Otherwise each header is held until its group is counted. A header with no
					// matches is removed; the rest are numbered from 1. Example: A (2 hits), B
					// (0), C (1) gives A(1,2) and C(2,1), and B is dropped.
					for (Iterator<SortableRow> i = visibleRows.iterator(); i.hasNext(); ) {

						row = i.next();
						if (row.isHeader() && (pos == null)) {

							if (group >= 0) {

								if (groupCount == 0) {

									// Elimina la categoria si no tiene POIs
									items.remove(group);

								} else {

									final SortableRow cat0;

									cat0 = items.get(group);
									cat0.setSectionCount(groupPos, groupCount);
									groupPos++;
								}
							}

							group = items.size();
							groupCount = 0;
							items.add(row);

						} else if (SortableRow.matchesLocation(row, pos) && SortableRow.matchesTexts(row, filterWords)) {

							groupCount++;
							items.add(row);
						}
					}

					if (group >= 0) {

						if (groupCount == 0) {

							items.remove(group);

						} else {

							items.get(group).setSectionCount(groupPos, groupCount);
						}
					}

				} else {

					// With no search text, the filter's own list is used directly, without
					// copying.
					items = visibleRows;
				}
			}

			// An empty result leaves values unset, so publishResults stores null and getCount
			// returns 0.
			result.count = items.size();
			if (result.count > 0) {

				ArrayList<Row> newRows;

				newRows = new ArrayList<Row>(items.size());
				for (SortableRow row : items) {

					// Each stored position indexes the adapter's original Row list, not the
					// filter's list.
					newRows.add(PoiListAdapter.this.visibleRows.get(SortableRow.getPosition(row)));
				}

				result.values = newRows;
			}

			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence cs, FilterResults fr)
		{
			setFilteredRows(PoiListAdapter.this,
			   ((fr != null) && (fr.count > 0)) ? (List<Row>) fr.values : null);
			notifyDataSetChanged();
		}

		}

	private static void setFilteredRows(PoiListAdapter list, List<Row> rows)
	{
		list.filteredRows = rows;
	}

	private static class SortableRow implements Comparable
	{
		private float distance;
		private GeoPoint location;
		private Row row;
		private int position;

		SortableRow(Row data, int i)
		{
			super();

			position = i;
			row = data;
			location = data.hasCoordinates() ? data.getLocation().toGeoPoint() : null;
			distance = -1.0f;
		}

		@Override
		public int compareTo(Object that)
		{
			return compareByDistance((SortableRow)that);
		}

		/**
		 * A row with distance -1 sorts after any row with a known distance. Example: 2.0 against
		 * 5.0 gives -1, and 2.0 against -1 also gives -1. Ties, and two unknown distances, fall
		 * back to original position.
		 */
		public int compareByDistance(SortableRow that)
		{
			// El más cercano queda primero

			if ((distance < 0.0f) && (that.distance < 0.0f)) {

				return position - that.position;
			}

			if (distance < 0.0f) return 1;
			if ((that.distance < 0.0f) || (distance < that.distance)) return -1;
			if (distance > that.distance) return 1;

			return position - that.position;
		}

		boolean isHeader()
		{
			return row.getType() == 1;
		}

		void setSection(int section, int count)
		{
			row.setCount(section, count);
		}

		void setSectionCount(int section, int count)
		{
			row.setRowCount(section, count);
		}

		private boolean matchesText(String filter)
		{
			return row.matchesText(filter);
		}

		private boolean matchesAllTexts(List<String> filter)
		{
			for(String text : filter) {

				if (!matchesText(text)) return false;
			}

			return true;
		}

		private boolean matchesCategoryList(List<String> filter)
		{
			return row.matchesAny(filter);
		}

		private void refreshDistance(GeoPoint position)
		{
			distance = ((location != null) && (position != null))
					? (float)location.distanceTo(position) : -1.0f;
		}

		/**
		 * With a position set, only POI rows stay visible. Without one, every row does.
		 */
		private boolean isVisibleAt(GeoPoint position)
		{
			if (position == null) return true;

			return !isHeader();
		}

		static int getPosition(SortableRow row)
		{
			return row.position;
		}

		static boolean matchesTexts(SortableRow row, List<String> filter)
		{
			return row.matchesAllTexts(filter);
		}

		static boolean matchesCategories(SortableRow row, List<String> filter)
		{
			return row.matchesCategoryList(filter);
		}

		static void updateDistance(SortableRow row, GeoPoint position)
		{
			row.refreshDistance(position);
		}

		static boolean matchesLocation(SortableRow row, GeoPoint position)
		{
			return row.isVisibleAt(position);
		}
	}
}
