package app.panorama;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meldetec.library.extensions.augmentedreality.ARItem;

import java.util.ArrayList;
import java.util.List;

import app.data.Poi;
import app.poi.PoiItemView;

/**
 * Adaptador de la lista de items del panorama. Cada fila muestra el PDI que lleva el item como
 * tag; al pulsarla se avisa al oyente con el item.
 */
public class ItemAdapter extends BaseAdapter {
    public interface Listener {
        void onItemSelected(ItemAdapter adapter, ARItem item);
    }

    private final Context context;
    private final ArrayList<ARItem> items;
    // Todas las filas creadas, para poder reciclarlas al liberar el adaptador.
    private final ArrayList<PoiItemView> boundViews;
    private Listener listener;

    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The row's tag holds its position, set in getView.
            if (listener != null && view.getTag() != null) {
                int position = (Integer) view.getTag();
                // A row drawn for a longer list can keep a position past the end after setItems.
                // Such a tap is ignored.
                if (position < items.size()) {
                    listener.onItemSelected(ItemAdapter.this, items.get(position));
                }
            }
        }
    };

    public ItemAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<ARItem>();
        this.boundViews = new ArrayList<PoiItemView>();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Copia la lista de items; null deja la lista vacía.
     */
    public void setItems(List list) {
        items.clear();
        if (list != null) {
            for (Object item : list) {
                // Every element must be an ARItem, or the cast throws ClassCastException.
                items.add((ARItem) item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Nombres de los PDI de los items, en el orden de la lista.
     */
    public List<String> getItems() {
        ArrayList<String> names = new ArrayList<String>(items.size());
        for (ARItem item : items) {
            Poi poi = (Poi) item.getTag();
            // An item without a Poi gives "", so each name stays at its item's position.
            names.add(poi != null ? poi.getName() : "");
        }
        return names;
    }

    /**
     * Posición del item cuyo PDI tiene el nombre dado, o -1 si no está en la lista.
     */
    public int indexOf(String tag) {
        if (tag == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            Poi poi = (Poi) items.get(i).getTag();
            // When names repeat, the first match wins.
            if (poi != null && tag.equals(poi.getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Recicla las filas creadas y vacía la lista.
     */
    public void release() {
        for (PoiItemView view : boundViews) {
            view.setOnClickListener(null);
            view.recycle();
        }
        boundViews.clear();
        items.clear();
        listener = null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ARItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an item across setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PoiItemView itemView = (PoiItemView) convertView;
        if (itemView == null) {
            itemView = new PoiItemView(context);
            // The click listener is set and the row tracked only on creation. A reused row already
            // has both.
            itemView.setOnClickListener(rowClickListener);
            boundViews.add(itemView);
        }
        // Set on every bind, since a reused row may show another position. rowClickListener reads
        // it back.
        itemView.setTag(position);
        itemView.setItem((Poi) items.get(position).getTag());
        return itemView;
    }
}
