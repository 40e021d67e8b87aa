package ui.adapter;

/**
 * Callbacks for an index change, an item change, and an event carrying a float and three objects.
 */
public interface ChangeListener {
    void onIndexChanged(int i);

    void onItemChanged(int i, Object item);

    void onEvent(float f, Object obj, Object obj2, Object obj3);
}
