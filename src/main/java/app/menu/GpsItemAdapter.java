/*
 * Adapter that reuses or creates one MenuItemView per position and fills it from the MenuItem2 at
 * that position.
 */
package app.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class GpsItemAdapter extends ItemAdapter {
    GpsItemAdapter(Context context) {
        super(context);
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        // The cast assumes a recycled view always came from this adapter.
        MenuItemView itemView = (MenuItemView) view;
        if (itemView == null) {
            itemView = new MenuItemView(this.context);
            itemView.setOnClickListener(this.clickListener);
        }
        // The position stored as the tag is what ItemAdapter's shared click listener reads to find
        // the tapped item.
        itemView.setTag(i);
        itemView.setItem((MenuItem2) getItem(i));
        return itemView;
    }
}
