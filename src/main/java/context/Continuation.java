package context;

import kotlin.coroutines.CoroutineContext;

/**
 * A callback that resumes with a result and exposes the context it belongs to.
 */
public interface Continuation {
    /**
     * The context of this continuation.
     */
    public CoroutineContext getContext();

    /**
     * Resumes execution with the given result.
     */
    public void resumeWith(Object result);
}
