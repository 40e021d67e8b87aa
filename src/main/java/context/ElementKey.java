package context;

import checks.Preconditions;
import functions.Transformer;

/**
 * A key that also matches the base key it was derived from, so a lookup by either key is accepted.
 */
public abstract class ElementKey implements CoroutineContextKey {
    private final CoroutineContextKey unwrappedKey;
    private final Transformer safeCast;

    /**
     * @param baseKey the key this key is derived from; an {@link ElementKey} is unwrapped to its own base key
     * @param safeCast a function for performing a safe cast of the element.
     */
    public ElementKey(CoroutineContextKey baseKey, Transformer safeCast) {
        Preconditions.checkNotNull(baseKey, "baseKey");
        Preconditions.checkNotNull(safeCast, "safeCast");
        this.safeCast = safeCast;
        // Chains collapse to the innermost base key. A key built on an ElementKey built on K
        // stores K, so matchesKey needs only one comparison.
        unwrappedKey = baseKey instanceof ElementKey ? ((ElementKey)baseKey).unwrappedKey : baseKey;
    }

    /**
     * Checks whether the given key is this key or the base key it wraps.
     */
    public final boolean matchesKey(CoroutineContextKey key) {
        Preconditions.checkNotNull(key, "key");
        // Identity comparison only: equal but distinct key objects do not match.
        return key == this || unwrappedKey == key;
    }

    /**
     * Casts the given [element] to this element type through the safe-cast function.
     */
    public final CoroutineContextElement tryCast(CoroutineContextElement element) {
        Preconditions.checkNotNull(element, "element");
        return (CoroutineContextElement)safeCast.transform(element);
    }
}
