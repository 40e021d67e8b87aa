/*
 * A list row that shows one Poi's description and icon, and optionally its distance from a given
 * position. setItem binds the Poi, and bindDistance is called after it, because the distance
 * source is taken from the bound item. recycle() and finalize both go through clearItem to drop
 * the item, its icon and the cached distance point.
 */
package app.poi;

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

public class PoiItemView extends RelativeLayout
		implements PoiListAdapter.BoundView
{
    private TextView titleView;
    private ImageView iconView;
    private TextView distanceView;

	Poi item;
    private GeoPoint distance;

	public PoiItemView(Context context)
	{
		super(context);
		init(context);
	}

	@Override
	public void recycle()
	{
		setItem(null);
	}

	/**
	 * The cached distance point is reset here so that the next item computes its own point instead
	 * of reusing this one's. The icon background is only cleared when an item was actually bound.
	 */
	protected void clearItem()
	{
		if (item != null) {
			ViewUtils.setBackgroundDrawable(iconView, null);
		}

		item = null;
        distance = null;
	}

	public void init(final Context context)
	{
		View.inflate(context, R.layout.jgview_04_poi_item_view, this);

		item = null;
		titleView = (TextView)findViewById(R.id.descripTitle);
        iconView = (ImageView)findViewById(R.id.imgIcon);
        distanceView = (TextView)findViewById(R.id.distanceLabel);
	}

    /**
     * On the first call after binding, the item's database position is cached as a GeoPoint, but
     * only when the item has GPS. The distance label is shown only when both that point and the
     * given position exist. The distanceTo result is cast to float and formatted by
     * TextManager.formatDistanceKm, then placed into distanceFormat. Otherwise the label is set to
     * GONE, so passing a null position hides it.
     */
    public void bindDistance(GeoPoint position, final String distanceFormat)
    {
        if (distanceView != null) {

            if ((distance == null) && (item != null)) {

                if (item.hasGps()) {
                    distance = item.getPositionDb().toGeoPoint();
                }
            }

            if ((position != null) && (distance != null)) {
                final float valueInKm = (float) distance.distanceTo(position);
                final TextManager tm = TextManager.getInstance();

                distanceView.setText(String.format(distanceFormat,
                        tm.formatDistanceKm(valueInKm)));

                distanceView.setVisibility(View.VISIBLE);
            } else {

                distanceView.setVisibility(View.GONE);
            }
        }
    }

	@Override
	protected void finalize() throws Throwable
	{
		clearItem();
		super.finalize();
	}

	@Override
	public Poi getItem()
	{
		return item;
	}

	/**
	 * Clearing first releases the previous item's icon and cached distance before the new item is
	 * bound. A null item leaves the view empty of item state.
	 */
	public void setItem(Poi item)
	{
		clearItem();
		this.item = item;

		if (item != null) {
			ViewUtils.setTextValue(titleView, item.getFichaDescription());
			ViewUtils.setBackgroundDrawable(iconView, this.item.getIconDrawable(4));
		}
	}
}
