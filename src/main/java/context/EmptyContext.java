package context;

import checks.Preconditions;
import functions.Combiner;
import java.io.Serializable;

/**
 * Stateless singleton; the constructor is private, so EMPTY is the only instance.
 */
public final class EmptyContext implements CoroutineContext, Serializable {
    private EmptyContext()
    {}

    public static final EmptyContext EMPTY = new EmptyContext();

    @Override
    public <R> R fold(R initial, Combiner operation) {
        Preconditions.checkNotNull(operation, "operation");
        // There is nothing to combine, so the operation is checked but never called.
        return initial;
    }

    @Override
    public <E extends CoroutineContextElement> E get(CoroutineContextKey key) {
        Preconditions.checkNotNull(key, "key");
        return null;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContextKey key) {
        Preconditions.checkNotNull(key, "key");
        // Removing any key from an empty context yields the same instance.
        return this;
    }

    @Override
    public int hashCode() { return 0; }

    @Override
    public String toString() { return "EmptyCoroutineContext"; }
}
