/*
 * Base fragment showing a titled list with a close button that records the chosen item's id and
 * then closes. onCreateView inflates the layout and bindViews wires the close button and title,
 * gets an adapter from createAdapter, hooks itemListener into it and loads the stored items. A tap
 * flows from the adapter's click listener into itemListener, through the optional filter, into a
 * result bundle under "optionId", and then to closeListener. setItems may be called before or
 * after the view exists, because the collection is kept in a field and pushed into the adapter
 * once there is one.
 */
package app.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.rutando.visitaVillanueva.R;

import java.util.Collection;

import app.config2.AdapterItemBinder;
import app.view.BaseFragment;
import app.params.ViewUtils;

public abstract class ListMenuFragment extends BaseFragment {
    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing the screen only happens when the bridge is set.
            if (ListMenuFragment.this.bridge != null) {
                ListMenuFragment.this.bridge.clearScreen();
            }
        }
    };
    private AdapterItemBinder itemListener = new AdapterItemBinder() {

        @Override
        public void bind(Adapter adapter, Object item, int position) {
            MenuItem2 menuItem = (MenuItem2) item;
            // A null filter accepts every item.
            if (ListMenuFragment.this.filter == null || ListMenuFragment.this.filter.accept(menuItem)) {
                // Each accepted tap replaces the bundle, so getResult reports only the last
                // accepted item.
                ListMenuFragment.this.resultBundle = new Bundle();
                ListMenuFragment.this.resultBundle.putInt("optionId", menuItem.getId());
                // Passing null is fine because closeListener never reads its view argument.
                ListMenuFragment.this.closeListener.onClick(null);
            }
        }
    };
    protected ListView listView = null;
    private ItemFilter filter;
    private ItemAdapter adapter = null;
    private Bundle resultBundle = null;
    private Collection items = null;

    private View bindViews(View view) {
        if (view != null) {
            ViewUtils.setOnClick(view.findViewById(R.id.btnClose), this.closeListener);
            ViewUtils.setTextValue((TextView) view.findViewById(R.id.frameTitle), getTitle());
            ListView listView = (ListView) view.findViewById(R.id.listView);
            this.listView = listView;
            if (listView != null) {
                // The adapter is created only when the layout contains the list view, so it stays
                // null otherwise and setItems just stores the collection.
                this.adapter = createAdapter(listView.getContext());
                this.adapter.setListener(this.itemListener);
                ListView listViewRef = this.listView;
                // Divider height comes from getItemSeparation, which subclasses may override.
                listViewRef.setDividerHeight(getItemSeparation(listViewRef.getContext()));
                ItemAdapter itemAdapter = this.adapter;
                if (itemAdapter != null) {
                    // Items handed to setItems before the view existed are applied here, since no
                    // adapter existed then.
                    itemAdapter.setItems(this.items);
                    this.listView.setAdapter(this.adapter);
                }
            }
        }
        return view;
    }

    @Override
    public Bundle getResult() {
        // Null until a tap is accepted.
        return this.resultBundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return bindViews(inflater.inflate(R.layout.fragment_menu, container, false));
    }

    protected int getItemSeparation(Context context) {
        return context.getResources().getDimensionPixelOffset(R.dimen.view_04_gps_menu_item_separation);
    }

    public void setItems(Collection collection) {
        // Kept so a later bindViews can pass it to a newly created adapter.
        this.items = collection;
        ItemAdapter itemAdapter = this.adapter;
        if (itemAdapter != null) {
            itemAdapter.setItems(collection);
        }
    }

    public void setFilter(ItemFilter itemFilter) {
        this.filter = itemFilter;
    }

    public abstract ItemAdapter createAdapter(Context context);

    protected abstract String getTitle();
}
