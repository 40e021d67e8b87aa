/*
 * Public entry points that forward coroutine creation to CoroutineBase and return the
 * COROUTINE_SUSPENDED marker supplied by the base class.
 */
package coroutine;

import context.Continuation;
import functions.Combiner;

public abstract class CoroutineIntrinsics extends CoroutineIntrinsicsBase {
    public static Continuation createCoroutine(Combiner block, Object receiver, Continuation completion) {
        return CoroutineBase.createCoroutine(block, receiver, completion);
    }

    public static Object getSuspendedValue() {
        return CoroutineIntrinsicsBase.getSuspendedValue();
    }
}
