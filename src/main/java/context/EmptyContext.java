/*
 * Provides a context holding no elements: lookups find nothing, removing a key changes nothing,
 * folding returns the initial value untouched and adding another context returns that context.
 */
package context;

import java.io.Serializable;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class EmptyContext implements CoroutineContext, Serializable {
    /**
     * The private constructor means code outside this class reaches the instance through EMPTY.
     */
    private EmptyContext()
    {}

    public static final EmptyContext EMPTY = new EmptyContext();

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        Intrinsics.checkNotNullParameter(operation, "operation");
        // The operation is checked for null but never called, since there are no elements to fold.
        return initial;
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return null;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Adding to an empty context yields the other context unchanged.
        return context;
    }

    @Override
    public int hashCode() { return 0; }

    @Override
    public String toString() { return "EmptyCoroutineContext"; }
}
