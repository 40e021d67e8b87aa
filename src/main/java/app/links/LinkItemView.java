/*
 * A list row that shows a PoiListItem's text in a title view and its drawable as the background of
 * an icon view, both inflated into the row itself. setItem first unbinds whatever item was there,
 * and clearItem drops the icon so that an unbound row holds no image.
 */
package app.links;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.rutando.visitaVillanueva.R;

import app.data.PoiListItem;
import app.params.ViewUtils;

public class LinkItemView extends RelativeLayout {
	private TextView titleView;
	private ImageView iconView;
	
	PoiListItem item;
	
	public LinkItemView(Context context) {
		super(context);
		initViews(context);
	}

	
	/**
	 * The icon is cleared only when an item was bound; the title text is left as it was.
	 */
	protected void clearItem() {
		if( item != null )
			ViewUtils.setBackgroundDrawable( iconView, null);
		
		item = null;
	}
	
	public void initViews( Context context ) {
		View.inflate(context, R.layout.jgview_04_link_item_view, this);

		item = null;
		
		titleView = (TextView)findViewById(R.id.descripTitle);
		iconView  = (ImageView)findViewById(R.id.imgIcon);
		
		ViewUtils.setSelectedAndFocus(titleView);
	}


	@Override
	protected void finalize() throws Throwable {
		clearItem();
		super.finalize();
	}


	public PoiListItem getItem() {
		return item;
	}

	public void setItem(PoiListItem item) {
		clearItem();
		this.item = item;
		
		// A null item only unbinds, so the previous title text stays on screen.
		if( item != null ) {
			ViewUtils.setTextValue(titleView, item.getText());
			ViewUtils.setBackgroundDrawable( iconView, this.item.getDrawable() );
			ViewUtils.setSelectedAndFocus(titleView);
		}
	}
	
}
