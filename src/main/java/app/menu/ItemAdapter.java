/*
 * Base list adapter that holds its own copy of the items and one click listener shared by all
 * rows. A row's tag must hold its position; a click reads that tag, fetches the item and passes
 * adapter, item and position to the AdapterItemBinder set with setListener. Subclasses only build
 * the row views.
 */
package app.menu;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

import app.config2.AdapterItemBinder;

abstract class ItemAdapter extends BaseAdapter {
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks are ignored until a listener is set and on views that carry no tag.
            if (ItemAdapter.this.listener != null && view.getTag() != null) {
                // The tag must be an Integer, as set by the subclass's getView.
                int position = (int) view.getTag();
                ItemAdapter adapter = ItemAdapter.this;
                adapter.listener.bind(adapter, adapter.getItem(position), position);
            }
        }
    };
    protected Context context;
    protected AdapterItemBinder listener;
    private ArrayList items;

    ItemAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList();
        this.listener = null;
    }

    /**
     * The contents are copied, so later changes to the caller's collection do not show until
     * setItems is called again; a null collection leaves the list empty.
     */
    public void setItems(Collection collection) {
        this.items.clear();
        if (collection != null) {
            this.items.addAll(collection);
        }
        notifyDataSetChanged();
    }

    public void setListener(AdapterItemBinder binder) {
        this.listener = binder;
    }

    public int getCount() {
        ArrayList list = this.items;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    public Object getItem(int i) {
        ArrayList list = this.items;
        if (list != null) {
            return list.get(i);
        }
        return null;
    }

    public long getItemId(int i) {
        ArrayList list = this.items;
        if (list != null) {
            // Every item must be a MenuItem2, or this cast throws ClassCastException.
            return ((MenuItem2) list.get(i)).getId();
        }
        return 0L;
    }
}
