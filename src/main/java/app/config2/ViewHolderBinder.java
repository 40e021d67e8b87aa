package app.config2;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Interfaz funcional para vincular un elemento de datos en una posicion.
 */
public interface ViewHolderBinder {
    /**
     * Called once per item with the item's position in the list.
     */
    void bind(RecyclerView.Adapter holder, Object item, int position);
}
