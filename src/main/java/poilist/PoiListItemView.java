/*
 * Row view for one POI in the filtered list, showing its number, title, icon and optional
 * distance. The adapter calls bindItem on each reuse and then updateDistance, which works out and
 * caches the POI's position on first use. setItem clears that cache before switching POI, so
 * distances never come from the previous row content.
 */
package poilist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.rutando.visitaVillanueva.R;

import app.data.Poi;
import app.geo.GeoPoint;
import app.params.TextManager;
import app.params.ViewUtils;
import app.poi.PoiListAdapter;

public class PoiListItemView extends RelativeLayout implements PoiListAdapter.BoundView {
    Poi item;
    // vistas contenidas
    private TextView numberView, titleView, distanceView;
    private ImageView iconView;
    /**
     * Cached position of the current POI; filled by updateDistance and cleared whenever the item
     * changes.
     */
    private GeoPoint filter;

    public PoiListItemView(Context context) {
        super(context);
        init(context);
    }

    @Override
    public void recycle() {
        // Clears item and cached position, but the old title and icon stay on screen because
        // setItem only updates views for a non-null POI.
        this.setItem(null);
    }

    protected void clearState() {
        item = null;
        filter = null;
    }

    public void init(Context context) {
        inflate(context, R.layout.jgview_04_poi_filtered_item_view, this);
        item = null;
        numberView = (TextView) findViewById(R.id.numberLabel);
        titleView = (TextView) findViewById(R.id.descripTitle);
        distanceView = (TextView) findViewById(R.id.distanceLabel);
        // findViewById gives null for a missing id, which is why updateDistance checks
        // distanceView.
        iconView = (ImageView) findViewById(R.id.imgIcon);
    }

    public void updateDistance(GeoPoint pos, String distanceFormat) {
        if (distanceView != null) {
            // Computed once per item, and only when the POI has GPS data.
            if (filter == null && item != null && item.hasGps()) {
                filter = item.getPositionDb().toGeoPoint();
            }

            // A missing user position or a missing POI position hides the label.
            if ((pos != null) && (filter != null)) {
                distanceView.setText(String.format(distanceFormat, TextManager.getInstance().formatDistanceKm((float) filter.distanceTo(pos))));
                distanceView.setVisibility(View.VISIBLE);
            } else {
                distanceView.setVisibility(View.GONE);
            }
        }
    }

    public void bindItem(Poi poi, int number) {
        this.setItem(poi);
        // number is zero-based, so index 0 shows as 1.
        ViewUtils.setTextValue(numberView, String.valueOf(number + 1));
    }

    @Override
    protected void finalize() throws Throwable {
        clearState();
        super.finalize();
    }

    @Override
    public Poi getItem() {
        return this.item;
    }

    public void setItem(Poi item) {
        clearState();
        this.item = item;
        if (item != null) {
            ViewUtils.setTextValue(titleView, item.getFichaDescription());
            ViewUtils.setBackgroundDrawable(iconView, this.item.getIconDrawable(4));
        }
    }

}
