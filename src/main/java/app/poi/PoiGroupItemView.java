/*
 * A list row that shows the title of a Slide group header for PoiListAdapter. recycle() unbinds it
 * through setItem(null).
 */
package app.poi;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.rutando.visitaVillanueva.R;

import app.data.Slide;

import app.params.ViewUtils;

public class PoiGroupItemView extends RelativeLayout
		implements PoiListAdapter.Recyclable
{
    private TextView titleView;

	Slide item;

	public PoiGroupItemView(Context context)
	{
		super(context);
		init(context);
	}

	@Override
	public void recycle()
	{
		setItem(null);
	}

	protected void clearItem()
	{
		item = null;
	}

	public void init(final Context context)
	{
		View.inflate(context, R.layout.jgview_04_poi_group_item_view, this);

		item = null;
		titleView = (TextView)findViewById(R.id.descripTitle);
	}

	@Override
	protected void finalize() throws Throwable
	{
		clearItem();
		super.finalize();
	}

	public Slide getItem()
	{
		return item;
	}

	/**
	 * Only a non-null item writes its title through ViewUtils, so binding null keeps whatever
	 * title text was shown before.
	 */
	public void setItem(Slide item)
	{
		clearItem();
		this.item = item;

		if (item != null) {
			ViewUtils.setTextValue(titleView, item.getTitle());
		}
	}

}
