package app.params;

import java.util.HashMap;

// A map in which every element is stored as its own key.
public class ElementSet<Element> extends HashMap<Element, Element> {
    /**
     * Each element maps to itself, so an equal element can be looked up.
     */
    public ElementSet(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Returns the previously stored equal element, or null if none existed.
     */
    public Element add(Element element) {
        return super.put(element, element);
    }

    public ElementSet() {
    }
}
