package context;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * A key that also matches the base key it was derived from, so a lookup by either key is accepted.
 */
public abstract class ElementKey implements CoroutineContext.Key {
    private final CoroutineContext.Key<?> unwrappedKey;
    private final Function1 safeCast;

    /**
     * @param baseKey the key this key is derived from; an {@link ElementKey} is unwrapped to its own base key
     * @param safeCast a function for performing a safe cast of the element.
     */
    public ElementKey(CoroutineContext.Key<?> baseKey, Function1 safeCast) {
        Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        Intrinsics.checkNotNullParameter(safeCast, "safeCast");
        this.safeCast = safeCast;
        // Chains collapse to the innermost base key. A key built on an ElementKey built on K
        // stores K, so matchesKey needs only one comparison.
        unwrappedKey = baseKey instanceof ElementKey ? ((ElementKey)baseKey).unwrappedKey : baseKey;
    }

    /**
     * Checks whether the given key is this key or the base key it wraps.
     */
    public final boolean matchesKey(CoroutineContext.Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Identity comparison only: equal but distinct key objects do not match.
        return key == this || unwrappedKey == key;
    }

    /**
     * Casts the given [element] to this element type through the safe-cast function.
     */
    public final CoroutineContext.Element tryCast(CoroutineContext.Element element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return (CoroutineContext.Element)safeCast.invoke(element);
    }
}
