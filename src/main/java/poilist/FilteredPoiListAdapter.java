/*
 * Supplies list rows for the filtered POI screen, building either group header rows or numbered
 * POI rows from the inherited adapter's data. New views get the inherited click listener and are
 * registered in boundViews. POI rows show a distance to the user only while the inherited
 * searching flag is set.
 */
package poilist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.data.Poi;
import app.geo.GeoPoint;
import app.poi.PoiGroupItemView;

public class FilteredPoiListAdapter extends app.poi.PoiListAdapter {
    public FilteredPoiListAdapter(List g, int m, Context c) {
        super(g, m, c);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        View view = convertView;
        // Type 1 is a group row and type 0 a POI row; any other type returns convertView
        // unchanged.
        switch (getItemViewType(position)) {
            case 1: {
                PoiGroupItemView groupView = (PoiGroupItemView) convertView;
                if (groupView == null) {
                    groupView = new PoiGroupItemView(context);
                    // Only newly created views are added to boundViews.
                    boundViews.add(groupView);
                }
                groupView.setItem(((PoiGroupRow) getItem(position)).getGroup());
                return groupView;
            }
            case 0:
                PoiListItemView itemView = (PoiListItemView) convertView;
                if (itemView == null) {
                    itemView = new PoiListItemView(context);
                    itemView.setOnClickListener(rowClickListener);
                    boundViews.add(itemView);
                }

                Poi poi = ((PoiRow) getItem(position)).getPoi();
                // bindItem shows the index plus one, so numbering starts at 1.
                itemView.bindItem(poi, indexOfItem(poi));
                GeoPoint p = null;
                // Outside a search the position stays null, which makes the row hide its distance
                // label.
                if (searching) p = userLocation;

                itemView.updateDistance(p, distanceFormat);
                view = itemView;
                break;
        }
        return view;
    }
}
