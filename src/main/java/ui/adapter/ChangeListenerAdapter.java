package ui.adapter;

/**
 * List adapter listener
 */

public abstract class ChangeListenerAdapter implements ChangeListener {

    /**
     * Empty defaults, so subclasses override only the callbacks they need.
     */
    public void onIndexChanged(int index) {

    }

    public void onItemChanged(int index, Object item) {

    }

    public void onEvent(float time, Object item, Object subItem, Object value) {

    }
}
