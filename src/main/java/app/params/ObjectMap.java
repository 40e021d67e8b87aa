package app.params;

import java.util.HashMap;
import java.util.Locale;

/**
 * HashMap whose String keys ignore case: they are stored and looked up lowercased, so a value put
 * as "idUser" is found as "iduser" and the other way round. Other keys are used as they are.
 */
public class ObjectMap extends HashMap {

    public ObjectMap() {
        super();
    }

    public ObjectMap(int initialCapacity) {
        super(initialCapacity);
    }

    public ObjectMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    private static Object keyOf(Object key) {
        return key instanceof String ? ((String) key).toLowerCase(Locale.ENGLISH) : key;
    }

    @Override
    public Object put(Object key, Object value) {
        // keySet and entrySet return the lowercased keys, not the ones passed to put.
        return super.put(keyOf(key), value);
    }

    @Override
    public Object get(Object key) {
        return super.get(keyOf(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(keyOf(key));
    }

    @Override
    public Object remove(Object key) {
        return super.remove(keyOf(key));
    }
}
