package app.config2;

import android.widget.Adapter;

/**
 * Interfaz funcional para vincular un elemento de datos en una posicion.
 */
public interface AdapterItemBinder {
    /**
     * Called once per item with the item's position in the adapter.
     */
    void bind(Adapter adapt, Object item, int position);
}
