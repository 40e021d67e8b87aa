/*
 * Gives a coroutine context element a key fixed at construction and delegates fold, get, minusKey
 * and plus to Kotlin's default element behavior, so a subclass only adds its own data.
 */
package context;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Base class for a context element that is bound to a fixed key.
 */
public abstract class ContextElement implements CoroutineContext.Element {
    private final CoroutineContext.Key<?> key;

    public ContextElement(CoroutineContext.Key<?> key) {
        // The key is checked for null here, so getKey never returns null.
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        // Returns this element when the key equals its own key, otherwise null.
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public CoroutineContext.Key<?> getKey() {
        return key;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }
}
