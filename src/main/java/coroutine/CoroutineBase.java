package coroutine;

import context.Continuation;
import functions.Combiner;
import kotlin.coroutines.CoroutineContext;

abstract class CoroutineBase {
    /**
     * Creates a coroutine that has not started yet: the first resumeWith runs block with receiver and
     * completion, and a result that is not the suspended marker is handed straight to completion.
     */
    public static Continuation createCoroutine(final Combiner block, final Object receiver, final Continuation completion) {
        return new Continuation() {
            private boolean started;

            @Override
            public CoroutineContext getContext() {
                // The coroutine runs in the context of its completion.
                return completion.getContext();
            }

            @Override
            public void resumeWith(Object result) {
                // A created coroutine starts once; resuming it again is an error, as in the stdlib.
                if (started) {
                    throw new IllegalStateException("This coroutine had already completed");
                }
                // Set before block runs, so a second resume fails even if block threw or resumed
                // from inside.
                started = true;
                Object value = block.combine(receiver, completion);
                // On the suspended marker nothing is passed to completion here. Any other result
                // goes straight to it.
                if (value != CoroutineSingletons.COROUTINE_SUSPENDED) {
                    completion.resumeWith(value);
                }
            }
        };
    }
}
