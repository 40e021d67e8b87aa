package ui.adapter;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * Supplies default hooks for BaseAdapter subclasses: zero rows, empty bindView and refresh, and
 * stable ids reported as true, which requires subclasses to return consistent ids.
 */
public abstract class ViewAdapterBase extends BaseAdapter {

    public int getRowCount() {
        return 0;
    }

    public void bindView(View rowView, int index) {
        return;
    }

    public boolean hasStableIds() {
        return true;
    }

    public void refresh() {
        return;
    }
}
