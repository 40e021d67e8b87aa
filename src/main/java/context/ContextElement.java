package context;

import checks.Preconditions;
import functions.Combiner;

/**
 * Base class for a context element that is bound to a fixed key.
 */
public abstract class ContextElement implements CoroutineContextElement {
    /**
     * The key is required and fixed at construction; getKey always returns this same object.
     */
    private final CoroutineContextKey key;

    public ContextElement(CoroutineContextKey key) {
        Preconditions.checkNotNull(key, "key");
        this.key = key;
    }

    @Override
    public <R> R fold(R initial, Combiner operation) {
        // Folding, lookup, key removal and plus all use the shared defaults, with this element as
        // the receiver.
        return (R) CoroutineContextElement.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public <E extends CoroutineContextElement> E get(CoroutineContextKey key) {
        return (E) CoroutineContextElement.DefaultImpls.get(this, key);
    }

    @Override
    public CoroutineContextKey getKey() {
        return key;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContextKey key) {
        return CoroutineContextElement.DefaultImpls.minusKey(this, key);
    }

    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContextElement.DefaultImpls.plus(this, context);
    }
}
